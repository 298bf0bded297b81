/*
 * Makes an HttpCookie storable with Java serialization by writing its attributes by hand. Both
 * fields are transient, so writeObject emits name, value, comment, domain, path, port list, max
 * age, version, secure and discard. readObject reads them back in the same order into a new cookie
 * kept in restoredCookie, because the final cookie field cannot be assigned during
 * deserialization. Reordering either method breaks data already stored.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public final class SerializableCookie implements Serializable {

    final transient HttpCookie cookie;
    transient HttpCookie restoredCookie;

    public SerializableCookie(final HttpCookie cookie) {
        this.cookie = cookie;
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getPath());
        out.writeObject(cookie.getPortlist());
        out.writeLong(cookie.getMaxAge());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.getSecure());
        out.writeBoolean(cookie.getDiscard());
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        restoredCookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
        restoredCookie.setComment((String) in.readObject());
        restoredCookie.setDomain((String) in.readObject());
        restoredCookie.setPath((String) in.readObject());
        restoredCookie.setPortlist((String) in.readObject());
        restoredCookie.setMaxAge(in.readLong());
        restoredCookie.setVersion(in.readInt());
        restoredCookie.setSecure(in.readBoolean());
        restoredCookie.setDiscard(in.readBoolean());
    }
}
