/*
 * Checked exception that carries a message plus a separate detail string.
 */
package unnamed;

public final class BillingException extends Exception {

    public BillingException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    String detail;
}
