/*
 * Holds four mutable string fields. The no-argument constructor sets each one to an empty string,
 * and the copy constructor copies all four references from another instance.
 */
package unnamed;

/**
 * テキスト4個保持.
 */
public final class TextFields {
    public String key;
    public String secret;
    public String token;
    public String tokenSecret;

    public TextFields() {
        this.key = "";
        this.secret = "";
        this.token = "";
        this.tokenSecret = "";
    }

    /**
     * A null source throws NullPointerException on the first field read.
     */
    public TextFields(final TextFields credentials) {
        this.key = credentials.key;
        this.secret = credentials.secret;
        this.token = credentials.token;
        this.tokenSecret = credentials.tokenSecret;
    }
}
