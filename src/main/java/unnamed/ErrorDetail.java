package unnamed;

/**
 * A result code with its message.
 */
public final class ErrorDetail {
    public final int response;
    public final String message;

    public ErrorDetail(final int response, final String message) {
        this.response = response;
        this.message = message;
    }
}
