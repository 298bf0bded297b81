/*
 * Maps each error the ad server can report to a numeric code and a short message. Most codes
 * follow HTTP status numbers; the 44x ones are API-specific.
 */
package unnamed;

/**
 * The ad server's error kinds with their codes.
 */
public enum AdErrorType {
    BAD_REQUEST(400, "Bad request"),
    UNAUTHORIZED(401, "Unauthorized"),
    PERMISSION_DENIED(403, "Permission denied"),
    MISSING_DATA(404, "Missing data"),
    INVALID_DATA(422, "Invalid data"),
    COMMON_APIINVALID_SESSION(440, "Invalid session"),
    COMMON_APIMETHOD_MISSING_ARGUMENT(441, "Missing argument"),
    COMMON_APIMETHOD_INVALID_ARGUMENT(442, "Invalid argument"),
    COMMON_APIMETHOD_NOT_IMPLEMENTED(501, "Method not implemented"),
    COMMON_APIMETHOD_NOT_SUPPORTED(405, "Method not supported"),
    /**
     * The only negative code, so it never clashes with an HTTP status a server returns.
     */
    NETWORK_UNAVAILABLE(-1, "Network unavailable"),
    SERVER_DOWN(503, "Server down"),
    SERVER_ERROR(500, "Server error"),
    SERVER_UNEXPECTED_RESPONSE(502, "Unexpected response");

    public final int code;
    public final String message;

    AdErrorType(final int code, final String message) {
        this.code = code;
        this.message = message;
    }
}
