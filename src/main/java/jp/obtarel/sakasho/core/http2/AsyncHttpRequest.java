package jp.obtarel.sakasho.core.http2;

import java.io.IOException;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Internal class that executes an HttpUriRequest in an asynchronous manner.
 * 
 * The run() method makes the request, retrying as long as the client's
 * HttpRequestRetryHandler allows it. Start, result, failure and finish are
 * reported to the response handler; when there is no response handler,
 * nothing is reported.
 * 
 * @see AsyncResponseHandler
 * @see HttpRequestRetryHandler
 */
public final class AsyncHttpRequest implements Runnable {
    private int retryCount;
    private final AbstractHttpClient client;
    private final HttpContext context;
    private final HttpUriRequest request;
    private final AsyncResponseHandler responseHandler;
    private final RequestParams requestParams;

    public AsyncHttpRequest(AbstractHttpClient client, HttpContext context, HttpUriRequest request,
            AsyncResponseHandler responseHandler, RequestParams requestParams) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.responseHandler = responseHandler;
        this.requestParams = requestParams;
    }

    @Override
    public final void run() {
        try {
            // The start message (code 2) goes out before the first attempt, and handleMessage2
            // gives it no callback.
            if (responseHandler != null) {
                AsyncResponseHandler handler = this.responseHandler;
                this.responseHandler.postMessage(handler.obtainMessage(2, (Object)null));
            }

            // Make request
            boolean cont = true;
            IOException
            cause = null;
            HttpRequestRetryHandler retryHandler = this.client.getHttpRequestRetryHandler();
            
            // Each IOException asks the client's retry handler with an incremented count. Once it
            // declines, the next pass throws a ConnectException wrapping the last cause, and the
            // outer catch reports it as a failure.
            do {
                if(!cont) {
                    ConnectException connectException = new ConnectException();
                    connectException.initCause(cause);
                    throw connectException;
                }
                try {
                    if (this.request == null || this.context == null) {
                        throw new RuntimeException("Unhandeld state while making request in AsyncHttpRequest");
                    }
                    HttpResponse response = this.client.execute(this.request, this.context);
                    if (this.responseHandler != null) {
                        this.responseHandler.handleResponse(response);
                    }
                    // Any response ends the loop whatever its status; handleResponse decides
                    // between success and failure.
                    break;
                } catch (IOException ioException) {
                    cause = ioException;
                    // retryCount is a field, so the count carries over if run() is called again on
                    // the same instance.
                    cont = retryHandler.retryRequest(cause, ++this.retryCount, this.context);
                } catch (NullPointerException npe) {
                    // An NPE thrown by the client is treated as an I/O failure so that it can be retried
                    cause = new IOException("NPE in HttpClient" + npe.getMessage());
                    cont = retryHandler.retryRequest(cause, ++this.retryCount, this.context);
                }
           } while (true);

        } catch (Exception ex) {
            if (this.responseHandler != null) {
                // Only this path passes requestParams with the failure; failures raised in
                // handleResponse carry null.
                this.responseHandler.sendFailureMessage((Throwable) ex, (String)null, this.requestParams);
            }
            return;
        } finally {
            // Finish is sent after both success and failure, including after the return in the
            // catch.
            if (responseHandler != null) {
                responseHandler.sendFinishMessage();
            }
        }
    }
}
