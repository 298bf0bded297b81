package unnamed;

/**
 * A data class for storing cache data in {@link SocialAccountManager}.
 */
public final class CacheEntry {

    /** HTTP response status code. */
    public int responseCode;

    /** HTTP header in the response. */
    public HttpHeader[] headers;

    /** HTTP response body in a binary form. */
    public byte[] body;

    /**
     * Cache expiry time.
     * The time is milliseconds since the epoch time.
     * Please note that <code>System.currentTimeMillis()</code> is used to
     * get the epoch time.
     */
    long expiresAt;

    /**
     * Constructor.
     * @param aResponseCode HTTP response status code
     * @param aHeaders HTTP headers
     * @param data HTTP response body
     * @param aExpiresAt Cache expiry time.
     */
    public CacheEntry(final int aResponseCode,
                      final HttpHeader[] aHeaders,
                      final byte[] data,
                      final long aExpiresAt) {
        // Arrays are stored by reference. SocialAccountManager copies body itself, but headers is
        // shared.
        this.responseCode = aResponseCode;
        this.headers = aHeaders;
        this.body = data;
        // Package-private and compared against System.currentTimeMillis(). An entry counts as
        // expired once expiresAt <= now.
        this.expiresAt = aExpiresAt;
    }
}
