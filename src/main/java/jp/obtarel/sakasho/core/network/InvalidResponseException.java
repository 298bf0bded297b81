package jp.obtarel.sakasho.core.network;

/**
 * A reply that cannot be decoded or verified (thrown by the native response cooker).
 */
public class InvalidResponseException extends Exception {
    public InvalidResponseException(final String message) {
        super(message);
    }
}
