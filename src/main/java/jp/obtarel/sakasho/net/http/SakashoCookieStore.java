/*
 * Holds cookies in an in-memory BasicCookieStore and mirrors them into one SharedPreferences entry
 * as a Base64 string of a Java-serialised list, which the constructor reads back. Each changing
 * call updates memory first and then rewrites the whole list under the instance lock.
 */
package jp.obtarel.sakasho.net.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Cookie store kept in its own SharedPreferences file. Adding a cookie replaces one of the same
 * name, domain and path, and an expired cookie is dropped, as in BasicCookieStore.
 */
public class SakashoCookieStore implements CookieStore {

    private static final String KEY_COOKIES = "cookies";

    private final BasicCookieStore store = new BasicCookieStore();

    private final SharedPreferences prefs;

    public SakashoCookieStore(Context context) {
        prefs = context.getSharedPreferences("jp.obtarel.sakasho.net.http.cookie", Context.MODE_PRIVATE);
        // Null on first use, before any save.
        String saved = prefs.getString(KEY_COOKIES, null);
        if (saved != null) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)));
                // A non-list object or a non-Cookie element throws, is caught below, and keeps
                // only the cookies added before it.
                for (Object cookie : (List<?>) in.readObject()) {
                    store.addCookie((Cookie) cookie);
                }
            } catch (Exception e) {
                // Unreadable saved cookies are dropped; the store starts empty.
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        store.addCookie(cookie);
        // Rewrites the full list on every add, so the cost grows with the number of stored
        // cookies.
        save();
    }

    @Override
    public List<Cookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        boolean removed = store.clearExpired(date);
        // Saves only when something was dropped, which avoids a write on every expiry sweep.
        if (removed) {
            save();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        store.clear();
        save();
    }

    private void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Copied into an ArrayList, the List type the constructor casts back to.
            out.writeObject(new ArrayList<Cookie>(store.getCookies()));
            out.close();
        } catch (IOException e) {
            // A cookie that cannot be serialised is kept in memory only.
            e.printStackTrace();
            // Returning leaves the last successfully saved text in the preferences.
            return;
        }
        // commit writes synchronously on the calling thread.
        prefs.edit().putString(KEY_COOKIES, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
    }
}
