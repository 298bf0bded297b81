package unnamed;

/**
 * Interface for request body.
 */
public interface RequestBody {
    /**
     * getBody gives the bytes to send; getContentType gives the Content-Type header value.
     */
    byte[] getBody();
    byte[] getBodyCopy();
    String getContentType();
}
