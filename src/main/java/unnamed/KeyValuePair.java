/*
 * Holds a key and its value as two final references. OAuthSigner uses it for request and OAuth
 * parameters.
 */
package unnamed;

import java.io.Serializable;

/**
 * A key and its value.
 */
public final class KeyValuePair<K, V> implements Serializable {
    public final K first;
    public final V second;

    public KeyValuePair(final K first, final V second) {
        this.first = first;
        this.second = second;
    }
}
