package unnamed;

/**
 * The ad SDK's configuration could not be read.
 */
public final class ConfigException extends Exception {

    public ConfigException(final String message) {
        super(message);
    }

    public ConfigException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
