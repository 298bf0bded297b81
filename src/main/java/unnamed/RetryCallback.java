/*
 * Wraps a caller's callback together with the request that produced the response, so that an
 * expired session can be recovered. Header-form responses pass straight through. A message-form
 * response with HTTP 401 triggers PlayerTokenApi.refreshSession; after a successful refresh, the
 * same request is sent again through sendRaw with an UnauthorizedRetryCallback. That callback
 * reports a second 401 instead of refreshing again, so each original request is retried at most
 * once.
 */
package unnamed;

import java.net.HttpURLConnection;

import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RetryCallback implements ResponseCallback
{
    private static final String TAG;
    
    static {
        TAG = "ag";
    }
    
    ResponseCallback callback;
    private SakashoRequest request;
    private int retryCount;
    
    public RetryCallback(final ResponseCallback callback, final SakashoRequest request, final int retryCount) {
        this.callback = callback;
        this.request = request;
        this.retryCount = retryCount;
    }

    public final void onResponse(final int status, final HttpHeader[] headers, final byte[] body) {
        this.forwardResponse(status, headers, body);
    }
    
    public final void onResponse(final int status, final String message, final byte[] body) {
        // On 401, refresh the session and resend the request
        if (isUnauthorized(status)) {
            // The refresh result decides the outcome: only a header-form response counts as
            // success, and only then is the request resent.
            PlayerTokenApi.refreshSession(new ResponseCallback() {
                @Override
                public final void onResponse(final int status, final HttpHeader[] headers, final byte[] body) {
                    RetryCallback.this.request.sendRaw(new UnauthorizedRetryCallback(RetryCallback.this));
                }
                
                @Override
                public final void onResponse(final int status, final String message, final byte[] body) {
                    final String resolveErrorCode = ErrorJsonBuilder.resolveErrorCode(message, body);
                    // A refresh that fails with the session-expired code is reported as
                    // SESSION_EXPIRED; any other failure becomes UNAUTHORIZED.
                    if (resolveErrorCode.equals(ErrorCode.SESSION_EXPIRED.code)) {
                        ErrorReporter.respondWithCode(RetryCallback.this.callback, ErrorCode.SESSION_EXPIRED, resolveErrorCode);
                        return;
                    }
                    try {
                        // The error detail gets its message field set to the resolved code. If
                        // that JSON step fails, the caller still gets UNAUTHORIZED with just the
                        // code.
                        final JSONObject extractErrorDetail = ErrorJsonBuilder.extractErrorDetail(body);
                        extractErrorDetail.put("message", resolveErrorCode);
                        ErrorReporter.respondWithDetail(RetryCallback.this.callback, ErrorCode.UNAUTHORIZED, extractErrorDetail, JsonFieldReader.extractSakashoFields(body));
                    }
                    catch (JSONException ex) {
                        ErrorReporter.respondWithCode(RetryCallback.this.callback, ErrorCode.UNAUTHORIZED, resolveErrorCode);
                    }
                }
                
                @Override
                public final int getResponseCode() {
                    return RetryCallback.this.callback.getResponseCode();
                }
            });
            return;
        }
        // Any status other than 401 goes to the caller unchanged.
        this.callback.onResponse(status, message, body);
    }
    
    public final int getResponseCode() {
        return this.callback.getResponseCode();
    }
    
    /**
     * Package-private so that UnauthorizedRetryCallback can deliver header-form responses of the
     * retried request to the original callback.
     */
    final void forwardResponse(final int status, final HttpHeader[] headers, final byte[] body) {
        this.callback.onResponse(status, headers, body);
    }
    
    static boolean isUnauthorized(final int status) {
        return status == HttpURLConnection.HTTP_UNAUTHORIZED;
    }
}
