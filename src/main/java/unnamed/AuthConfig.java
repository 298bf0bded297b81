package unnamed;

/**
 * Holds a single key and secret pair; each call to setCredentials replaces both values together.
 */
public final class AuthConfig {

  AuthConfig() {
    super();
  }

  /**
   * The first component is consumer_key.
   * The second component is consumer_secret.
   */
  public TextFields credentials = new TextFields();

  /**
   * Set consumer key and secret.
   * @param consumerKey consumer key
   * @param consumerSecret consumer secret
   */
  public void setCredentials(final String consumerKey, final String consumerSecret) {
    this.credentials.first = consumerKey;
    this.credentials.second = consumerSecret;
  }
}
