package unnamed;

/**
 * Holds a single key and secret pair; each call to setCredentials replaces both values together.
 */
public final class AuthConfig {

  AuthConfig() {
    super();
  }

  /**
   * key is the consumer_key.
   * secret is the consumer_secret.
   */
  public TextFields credentials = new TextFields();

  /**
   * Set consumer key and secret.
   * @param consumerKey consumer key
   * @param consumerSecret consumer secret
   */
  public void setCredentials(final String consumerKey, final String consumerSecret) {
    this.credentials.key = consumerKey;
    this.credentials.secret = consumerSecret;
  }
}
