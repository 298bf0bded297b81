package unnamed;

/**
 * A purchase flow that could not be launched or did not end in a purchase.
 */
public class PurchaseFlowException extends Exception {

    public PurchaseFlowException(String message) {
        super(message);
    }
}
