/*
 * Holds a numeric error code and message, set directly or copied from an AdErrorType constant;
 * toString joins them as code:message, so code 500 with message "Server error" prints 500:Server
 * error.
 */
package unnamed;

public final class AdError {

    /** Error code */
    public int code;

    /** Error message. */
    public String message;

    public AdError() {

    }

    /** Constructor. */
    public AdError(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    /** Constructor for enum type.*/
    public AdError(final AdErrorType adError) {
        this.code = adError.code;
        this.message = adError.message;
    }

    @Override
    public String toString() {
        return Integer.toString(code) + ":" + message;
    }
}
