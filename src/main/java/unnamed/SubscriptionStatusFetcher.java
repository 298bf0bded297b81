/*
 * Holds the callback and the stored response for one subscription-status request.
 */
package unnamed;

public class SubscriptionStatusFetcher extends StatefulTask {

    public SubscriptionStatusFetcher(ResponseCallback callback) {
        this.callback = callback;
    }

    static final String TAG = "cr";

    ResponseCallback callback;
    ResponseData response;
}
