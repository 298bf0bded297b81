/*
 * Implements a CookieStore held in memory as a map from host-only URI to cookie list, mirrored
 * into private SharedPreferences. The preferences hold one entry listing all map keys
 * comma-joined, plus one entry per key whose value is that key's cookies, Java-serialized through
 * SerializableCookie and written as uppercase hex. The constructor reloads everything. add
 * rewrites only the touched key (and the key list when the key is new), while remove and removeAll
 * rewrite all keys through saveCookies. Expired cookies are dropped from memory as get and
 * getCookies meet them, and that removal reaches storage only at the next write. Public methods
 * synchronize on the instance.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PersistentCookieStore implements CookieStore {
    private final SharedPreferences prefs;
    /**
     * Keys always pass through normalizeUri first; a null key is allowed and is stored under the
     * literal placeholder used in add and restoreCookies.
     */
    private Map<URI, List<HttpCookie>> cookieMap;

    public PersistentCookieStore(final Context context) {
        prefs = context.getSharedPreferences("com.obtarel.android.httpclient.cookie", Context.MODE_PRIVATE);
        cookieMap = new HashMap<URI, List<HttpCookie>>();
        restoreCookies();
    }

    public final synchronized void add(final URI uri, final HttpCookie cookie) {
        final URI normalizedUri = normalizeUri(uri);

        // Checked before storeCookie, which creates the entry, so the key list is rewritten only
        // the first time a host is seen.
        final boolean hasUri = cookieMap.get(normalizedUri) != null;

        storeCookie(normalizedUri, cookie);

        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (!hasUri) {
                final Set<URI> keys = cookieMap.keySet();
                final List<String> list = new ArrayList<String>();
                for (final URI key : keys) {
                    if (key == null) {
                        list.add("dena_uri_null");
                    } else {
                        list.add(key.toString());
                    }
                }
                editor.putString("dena_uris", TextUtils.join(",", list));
            }
            final String uriStr = normalizedUri == null ? "dena_uri_null" : normalizedUri.toString();
            editor.putString("dena_cookie_" + uriStr, serializeCookies(cookieMap.get(normalizedUri)));
            // commit writes synchronously, so add returns only after storage is updated.
            editor.commit();
        }
    }

    /**
     * Memory-only insert. An equal cookie (same name, domain and path by HttpCookie.equals) is
     * removed first, so a newer cookie replaces the old one and moves to the end of the list.
     */
    private void storeCookie(URI uri, final HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null");
        }

        uri = normalizeUri(uri);
        List<HttpCookie> cookies = cookieMap.get(uri);
        if (cookies == null) {
            cookies = new ArrayList<HttpCookie>();
            cookieMap.put(uri, cookies);
        } else {
            cookies.remove(cookie);
        }
        cookies.add(cookie);
    }

    /**
     * Collects the normalized host's own cookies first, then scans the entries whose key differs
     * from the raw uri (which can include that same normalized key) for cookies whose domain
     * attribute matches the request host. Expired cookies met in either pass are removed from
     * memory only, and result.contains keeps a cookie found by both passes from being listed
     * twice.
     */
    public final synchronized List<HttpCookie> get(final URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }

        final List<HttpCookie> result = new ArrayList<HttpCookie>();

        final List<HttpCookie> cookies = cookieMap.get(normalizeUri(uri));
        if (cookies != null) {
            final Iterator<HttpCookie> it = cookies.iterator();
            while (it.hasNext()) {
                final HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    it.remove();
                } else {
                    result.add(cookie);
                }
            }
        }

        // Check non-default URI cookies
        for (final Map.Entry<URI, List<HttpCookie>> cookieEntries : cookieMap.entrySet()) {
            if (!uri.equals(cookieEntries.getKey())) {
                final Iterator<HttpCookie> it = cookieEntries.getValue().iterator();
                while (it.hasNext()) {
                    // domainMatches returns false for a cookie without a domain attribute, so such
                    // cookies are found only under their own key.
                    final HttpCookie cookie = it.next();
                    // Domain match
                    if (HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())) {
                        if (cookie.hasExpired()) {
                            it.remove();
                        } else if (!result.contains(cookie)) {
                            result.add(cookie);
                        }
                    }
                }
            }
        }

        return Collections.unmodifiableList(result);
    }

    public final synchronized List<HttpCookie> getCookies() {
        final List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (final List<HttpCookie> cookies : cookieMap.values()) {
            final Iterator<HttpCookie> it = cookies.iterator();
            while (it.hasNext()) {
                final HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    it.remove();
                } else if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * The null key used for host-less cookies is left out of the returned list.
     */
    public final synchronized List<URI> getURIs() {
        final List<URI> result = new ArrayList<URI>(cookieMap.keySet());
        result.remove(null);
        return Collections.unmodifiableList(result);
    }

    /**
     * Storage is rewritten only when the cookie was actually removed; an unknown URI or cookie
     * returns false without writing.
     */
    public final synchronized boolean remove(final URI uri, final HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null");
        }

        boolean modified = false;

        final List<HttpCookie> cookies = cookieMap.get(normalizeUri(uri));
        if (cookies != null) {
            modified = cookies.remove(cookie);
        }
        if (modified) {
            saveCookies();
        }
        return modified;
    }

    public final synchronized boolean removeAll() {
        boolean result = !cookieMap.isEmpty();
        cookieMap.clear();
        if (result) {
            saveCookies();
        }
        return result;
    }

    /**
     * Called only by restoreCookies, so a restore saves all keys again once per restored URI.
     */
    private void storeCookies(final URI uri, final List<HttpCookie> cookies) {
        for (final HttpCookie cookie : cookies) {
            storeCookie(uri, cookie);
        }
        saveCookies();
    }

    /**
     * Reads the key list, then each key's hex entry. An exception stops the loop, but cookies
     * restored before it stay both in memory and in storage.
     */
    private void restoreCookies() {
        final String uris = prefs.getString("dena_uris", null);
        if (uris != null) {
            try {
                final String[] uriArray = TextUtils.split(uris, ",");
                for (final String uriStr : uriArray) {
                    final String cookieStr = prefs.getString("dena_cookie_" + uriStr, null);
                    if (cookieStr != null) {
                        final List<HttpCookie> cookies = deserializeCookies(cookieStr);
                        // The null placeholder is matched ignoring case and turned back into the
                        // null key.
                        final URI uri = "dena_uri_null".equalsIgnoreCase(uriStr) ? null : new URI(uriStr);
                        storeCookies(uri, cookies);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveCookies() {
        final Set<URI> keys = cookieMap.keySet();

        final SharedPreferences.Editor editor = prefs.edit();
        final List<String> list = new ArrayList<String>();
        for (final URI key : keys) {
            final String keyStr = key == null ? "dena_uri_null" : key.toString();
            list.add(keyStr);
            editor.putString("dena_cookie_" + keyStr, serializeCookies(cookieMap.get(key)));
        }
        editor.putString("dena_uris", TextUtils.join(",", list));
        editor.commit();
    }

    private static String serializeCookies(final List<HttpCookie> cookies) {
        final List<SerializableCookie> serializableCookies = new ArrayList<SerializableCookie>();
        for (final HttpCookie cookie : cookies) {
            serializableCookies.add(new SerializableCookie(cookie));
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(serializableCookies);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return toHex(bos.toByteArray());
    }

    /**
     * Each pair of hex digits becomes one byte: for example "A3" gives (10 << 4) + 3 = 163, stored
     * as byte -93. An odd-length string makes charAt throw outside the try, and restoreCookies'
     * catch absorbs it. A stream that fails to read returns whatever cookies were collected,
     * possibly none.
     */
    private static List<HttpCookie> deserializeCookies(final String cookiesStr) {

        final int len = cookiesStr.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(cookiesStr.charAt(i), 16) << 4) + Character.digit(
                    cookiesStr.charAt(i + 1), 16));
        }

        final ByteArrayInputStream bis = new ByteArrayInputStream(data);
        final List<HttpCookie> retVal = new ArrayList<HttpCookie>();
        try {
            final ObjectInputStream ois = new ObjectInputStream(bis);
            final List<SerializableCookie> cookies = (List<SerializableCookie>) ois.readObject();
            for (final SerializableCookie cookie : cookies) {
                HttpCookie realCookie = cookie.cookie;
                // The transient cookie field is null after deserialization, so the copy rebuilt by
                // SerializableCookie.readObject is used instead.
                if (cookie.restoredCookie != null) {
                    realCookie = cookie.restoredCookie;
                }
                retVal.add(realCookie);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Masks each byte to 0..255 and pads single digits, so -1 becomes "FF" and 5 becomes "05".
     * Keeping two characters per byte keeps the pair decoding in deserializeCookies aligned.
     */
    private static String toHex(final byte[] bytes) {
        final StringBuffer strbuf = new StringBuffer(bytes.length * 2);
        for (final byte b : bytes) {
            
            final int val = b & 0xff;

            if (val < 0x10) strbuf.append('0');
            strbuf.append(Integer.toHexString(val));
        }
        return strbuf.toString().toUpperCase();
    }

    /**
     * Reduces a URI to scheme http plus its host, dropping port, path, query and user info. This
     * way an https address with a port and path and a plain http address on the same host share
     * one key. A URISyntaxException leaves the URI unchanged.
     */
    private static URI normalizeUri(final URI uri) {
        if (uri == null) return null;
        try {
            return new URI("http", uri.getHost(), null, null);
        } catch (URISyntaxException e) {
            return uri;
        }
    }

}
