package unnamed;

import java.io.Serializable;
import java.net.HttpCookie;

public final class SerializableCookie implements Serializable {

    final transient HttpCookie cookie;
    transient HttpCookie restoredCookie;

    public SerializableCookie(final HttpCookie cookie) {
        this.cookie = cookie;
    }
}
