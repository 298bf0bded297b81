/*
 * Sends HTTP requests and manages session state such as the session id and cookies. Each call's
 * outcome goes to its ResponseListener, so no result is returned.
 */
package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * Request methods report only through the given listener; GET and DELETE take no body.
 */
public interface HttpTransport {
    void addHeader(String name, String value);

    void clearSession();

    void delete(String url, Map<String, String> headers, ResponseListener listener);

    Object getCookieStore();

    String getSessionId();

    void get(String url, Map<String, String> headers, ResponseListener listener);

    void init(Context context);

    /**
     * POST and PUT are the only calls that carry a RequestBody.
     */
    void post(String url, Map<String, String> headers, RequestBody body, ResponseListener listener);

    void put(String url, Map<String, String> headers, RequestBody body, ResponseListener listener);

    void setUserAgent(String userAgent);
}
