/*
 * Receives the response of a request resent by RetryCallback after a session refresh. Header-form
 * responses and non-401 message responses go to the original callback. A second 401 becomes a
 * SESSION_EXPIRED or UNAUTHORIZED error, built the same way RetryCallback handles a failed
 * refresh, with no further refresh or resend.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

final class UnauthorizedRetryCallback implements ResponseCallback
{
    final RetryCallback retryCallback;
    
    UnauthorizedRetryCallback(final RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }
    
    public final void onResponse(final int status, final HttpHeader[] headers, final byte[] body) {
        this.retryCallback.forwardResponse(status, headers, body);
    }
    
    public final void onResponse(int status, final String message, final byte[] body) {
        if (!RetryCallback.isUnauthorized(status)) {
            this.retryCallback.callback.onResponse(status, message, body);
            return;
        }
        final String resolveErrorCode = ErrorJsonBuilder.resolveErrorCode(message, body);
        // Only the session-expired code gets its own error; every other code on this second 401 is
        // reported as UNAUTHORIZED, with the detail JSON when it can be built.
        if (resolveErrorCode.equals(ErrorCode.SESSION_EXPIRED.code)) {
            ErrorReporter.respondWithCode(this.retryCallback.callback, ErrorCode.SESSION_EXPIRED, resolveErrorCode);
            return;
        }
        try {
            final JSONObject extractErrorDetail = ErrorJsonBuilder.extractErrorDetail(body);
            extractErrorDetail.put("message", resolveErrorCode);
            ErrorReporter.respondWithDetail(this.retryCallback.callback, ErrorCode.UNAUTHORIZED, extractErrorDetail, JsonFieldReader.extractSakashoFields(body));
        }
        catch (JSONException ex) {
            ErrorReporter.respondWithCode(this.retryCallback.callback, ErrorCode.UNAUTHORIZED, resolveErrorCode);
        }
    }
    
    public final int getResponseCode() {
        return this.retryCallback.callback.getResponseCode();
    }
}
