package unnamed;

/**
 * A result or error: a response code (0 is success; the store's codes are positive, the billing
 * helper's own are negative) and its message.
 */
public class ErrorDetail {
    public final int response;
    public final String message;

    public ErrorDetail(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }
}
