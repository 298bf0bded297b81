/*
 * Turns an ErrorCode plus an optional message, or a detail and extra object, into error JSON via
 * ErrorJsonBuilder. It delivers that JSON as UTF-8 bytes to the callback's onResponse, with the
 * code's status and a null string argument. With a null callback both reporters return silently,
 * and respondWithMessage always reports GENERIC_ERROR.
 */
package unnamed;

import org.json.JSONObject;

/**
 * エラー情報の提供.
 * <p>
 * エラーを表すJSONを作成し、コールバックへ伝える.
 */

public final class ErrorReporter {
    public static void respondWithMessage(final ResponseCallback callback,
            final String message) {
        respondWithCode(callback, ErrorCode.GENERIC_ERROR, message);
    }

    public static void respondWithCode(final ResponseCallback callback,
            final ErrorCode errorCode,
            final String message) {
        if (callback == null)
            return;

        callback.onResponse(errorCode.status, (String) null,
                ByteUtils.toUtf8Bytes(ErrorJsonBuilder.buildErrorWithMessage(errorCode.code, message)));
    }

    public static void respondWithDetail(final ResponseCallback callback,
            final ErrorCode errorCode,
            final JSONObject detail,
            final JSONObject extra) {
        if (callback == null)
            return;

        callback.onResponse(errorCode.status, (String) null,
                ByteUtils.toUtf8Bytes(ErrorJsonBuilder.buildErrorJson(errorCode.code, detail, extra)));
    }
}
