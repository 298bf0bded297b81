package unnamed;

/**
 * A billing setup or SKU detail query that failed; the error has already been reported.
 */
public class SkuQueryException extends Exception {

    public SkuQueryException(String message) {
        super(message);
    }
}
