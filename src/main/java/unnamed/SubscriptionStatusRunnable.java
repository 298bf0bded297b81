/*
 * Sends one request for subscription statuses and passes the result to the owner's callback. run
 * marks the owner as waiting and sends the request. After awaitResponse and markReady it checks
 * the outcome that the response callback recorded with finish. Errors are forwarded to the
 * callback from inside that response callback, while a success is relayed afterwards from run.
 */
package unnamed;

import java.net.HttpURLConnection;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class SubscriptionStatusRunnable implements Runnable {

    public SubscriptionStatusRunnable(SubscriptionStatusFetcher owner, String basePath) {
        this.owner = owner;
        this.basePath = basePath;
    }

    @Override
    public void run() {

        StringBuilder requestPathBuilder = new StringBuilder();
        // The path is basePath followed by /subscription_statuses, with no query string.
        requestPathBuilder.append(basePath).append("/").append("subscription_statuses");
        final String requestPath = requestPathBuilder.toString();

        String.format(
                "START Sakasho request. requestPath: %s, this: %s",
                requestPath,
                owner
        );

        owner.startWaiting();
        final ResponseCallback callback = owner.callback;
        SakashoRequest request = new SakashoRequest();
        request.url = requestPath;
        request.httpMethod = 1;
        request.send(
                new CookedResponseDelegate(
                        new ResponseCallback() {
                            @Override
                            public void onResponse(int statusCode, HttpHeader[] headers, byte[] body) {
                                // Stored on the owner so run can relay the body after the wait.
                                owner.response = new ResponseData(statusCode, headers, body);
                                owner.finish(true);
                            }

                            @Override
                            public void onResponse(int responseCode, String errorCode, byte[] body) {
                                String.format("Sakasho request onError. errorCode: %s, this: %s", errorCode, this);
                                if (callback != null) {
                                    callback.onResponse(responseCode, errorCode, body);
                                }
                                owner.finish(false);
                            }

                            @Override
                            public int getResponseCode() {
                                return callback != null ? callback.getResponseCode() : 0;
                            }
                        }
                )
        );
        owner.awaitResponse();
        owner.markReady();

        String.format("END Sakasho request. this: %s", owner);

        // The error path has already notified the callback, so nothing more is sent.
        if (!owner.state.getResult()) {
            return;
        }

        if (owner.callback != null) {
            // Only the body is passed on; the status becomes 200 and the headers are dropped.
            owner.callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[0], owner.response.body);
        }
    }

    final SubscriptionStatusFetcher owner;
    final String basePath;

}
