/*
 * Runs one HTTP request on a worker thread and reports each stage to the callback: onStart, then
 * the client executes the request and onResponse receives the result. When an attempt fails with
 * an IOException, the client's retry handler decides whether to try again, and onRetry is called
 * before each new attempt. When retries run out, the last exception goes to onFailure, and
 * onFinish follows. The cancelled flag is checked before each of these steps; the first check that
 * sees it set delivers onCancel once and skips the remaining callbacks.
 */
package jp.obtarel.sakasho.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * The HTTP request to run.
 * It retries failed attempts and reports progress to the callback.
 */
public final class RequestRunner implements Runnable {

    private final HttpUriRequest request;

    private final HttpContext context;

    private final AbstractHttpClient client;

    private final ResponseCallback callback;

    /**
     * Counts failed attempts, starting at 0; it is pre-incremented before each retry handler call,
     * so the first failure is reported as attempt 1.
     */
    private int retryCount;

    private boolean cancelled = false;

    private boolean cancelNotified = false;

    /**
     * Set only by a run that reaches onFinish; once it is true, notifyCancel no longer delivers
     * onCancel.
     */
    boolean finished = false;

    /**
     * Creates a new HTTP request to handle
     * @param client The client responsible for making the request
     * @param context Context for the request execution
     * @param request The current HTTP request to send.
     * @param callback The response handler
     */
    public RequestRunner(AbstractHttpClient client, HttpContext context, HttpUriRequest request, ResponseCallback callback) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A run cancelled before it starts produces no callbacks except possibly onCancel.
        if (isCancelled()) {
            return;
        }

        if (callback != null) {
            callback.onStart();
        }
        // Cancellation may be set while onStart runs, so it is checked again before any network
        // work.
        if (isCancelled()) {
            return;
        }

        try {
            IOException exception = null;
            final HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();
            boolean retry = true;
            // Each pass makes one attempt; success, or an attempt skipped because of cancellation,
            // leaves through the break with retry still true, while a failure sets retry from the
            // handler's answer.
            while (retry) {
                try {
                    if (!isCancelled()) {
                        // A URI with no scheme, such as a bare path, cannot be executed, so it is
                        // rejected as a MalformedURLException; that is an IOException and goes
                        // through the same retry decision as other I/O failures.
                        if (request.getURI().getScheme() == null) {
                            throw new MalformedURLException("No valid URI scheme was provided");
                        }
                        HttpResponse response = client.execute(request, context);
                        if (!isCancelled() && callback != null) {
                            callback.onResponse(response);
                        }
                    }
                    break;
                } catch (UnknownHostException e) {
                    exception = new IOException("UnknownHostException exception: " + e.getMessage());
                    // An UnknownHostException is retried only if retryCount is already above zero,
                    // meaning an earlier attempt failed differently; as a first failure, the &&
                    // short-circuits, so the handler is not consulted, retryCount stays 0, and the
                    // loop ends.
                    retry = (retryCount > 0 && retryHandler.retryRequest(exception,
                            ++retryCount, context));
                } catch (NullPointerException e) {
                    // A NullPointerException thrown inside the client is wrapped as an IOException
                    // so the retry handler can judge it like any I/O failure.
                    exception = new IOException("NPE in HttpClient: " + e.getMessage());
                    retry = retryHandler.retryRequest(exception, ++retryCount, context);
                } catch (IOException e) {
                    // A failure after cancellation ends the run with no onFailure or onFinish;
                    // calling isCancelled here is also what delivers onCancel.
                    if (isCancelled()) {
                        // Eating exception, as the request was cancelled
                        return;
                    }
                    exception = e;
                    retry = retryHandler.retryRequest(exception, ++retryCount, context);
                }
                // onRetry gets the running attempt count, e.g. 1 after the first failure and 2
                // after the second.
                if (retry && (callback != null)) {
                    callback.onRetry(retryCount);
                }
            }
            // Leaving the loop without a break means no further retry is allowed
            if (!retry) {
                // The exception thrown here is the one from the last attempt, so onFailure reports
                // that cause and not an earlier one.
                throw exception;
            }
        } catch (IOException e) {
            if (!isCancelled() && callback != null) {
                // No response exists at this point, so the first three arguments are 0, null and
                // null.
                callback.onFailure(0, null, null, e);
            }
        } catch (Exception e) {
            // Any other exception, including a RuntimeException from onResponse or from the
            // client, is reduced to an IOException carrying only its message, so the callback
            // still gets onFailure.
            String errorMessage = "Unhandled exception: " + e.getMessage();
            IOException ioException = new IOException(errorMessage);
            if (!isCancelled() && callback != null) {
                callback.onFailure(0, null, null, ioException);
            }
        }
        if (isCancelled()) {
            return;
        }
        if (callback != null) {
            callback.onFinish();
        }
        finished = true;
    }

    /**
     * Reading the flag also triggers the cancel notification, so every cancellation check doubles
     * as the point where onCancel can be delivered.
     */
    private boolean isCancelled() {
        if (cancelled) {
            notifyCancel();
        }
        return cancelled;
    }

    /**
     * Being synchronized, and with the cancelNotified flag, this delivers onCancel at most once,
     * and never after the run has finished.
     */
    private synchronized void notifyCancel() {
        if (finished || !cancelled || cancelNotified) {
            return;
        }
        cancelNotified = true;
        if (callback != null) {
            callback.onCancel();
        }
    }
}
