/*
 * Sends HTTP requests with HttpURLConnection and keeps cookies in a persistent store installed as
 * the process-wide CookieHandler. The get, post, put and delete methods wrap their arguments in an
 * HttpRequest and pass it to execute. execute asks openConnection for a configured connection,
 * then runs a RequestTask in the background to send the body and notify the listener. init must
 * run before any cookie method, because it creates the static store and manager. getSessionId
 * reads the player_session_id cookie and clearSession expires it.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class CookieHttpClient implements HttpTransport {
    /**
     * Static, so every instance shares the store made by the latest init call.
     */
    private static CookieStore cookieStore;
    private static CookieManager cookieManager;
    private Map<String, SchemeSpec> schemes;
    /**
     * Client-wide headers from setUserAgent and addHeader go on every later request, and a name
     * added twice sends both values.
     */
    private List<HttpHeader> headers = new ArrayList<>();

    @Override
    public void init(Context context) {
        this.cookieStore = new PersistentCookieStore(context);
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the sending server.
        // Installing the manager as the default lets every HttpURLConnection send and store
        // cookies through it.
        this.cookieManager = new CookieManager(this.cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(this.cookieManager);
    }

    private static HttpHeader[] toHeaderArray(Map<String, String> params) {
        List headers = new ArrayList();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            headers.add(new HttpHeader((String) entry.getKey(), (String) entry.getValue()));
        }

        return (HttpHeader[]) headers.toArray(new HttpHeader[0]);
    }

    public CookieHttpClient(Map<String, SchemeSpec> map) {
        this.schemes = map;
    }

    @Override
    public final void setUserAgent(String userAgent) {
        addHeader("User-Agent", userAgent);
    }

    @Override
    public final void addHeader(String name, String value) {
        this.headers.add(new HttpHeader(name, value));
    }

    @Override
    public final void clearSession() {

        List<HttpCookie> arrayList = this.cookieStore.getCookies();

        // Only the first player_session_id cookie is replaced, because the loop breaks after it.
        for (int i = 0; i < arrayList.size(); i++) {
            HttpCookie cookie = arrayList.get(i);
            if ("player_session_id".equals(cookie.getName())) {
                // Overwrite the session cookie with an expired, empty one
                HttpCookie cookie2 = new HttpCookie("player_session_id", "");
                cookie2.setDomain(cookie.getDomain());
                cookie2.setPath(cookie.getPath());
                cookie2.setMaxAge(0L);
                try {
                    // The URI is built from the cookie's domain and path, so the store can match
                    // the replacement to the old cookie.
                    String scheme = cookie2.getSecure() ? "https://" : "http://";
                    StringBuilder uri = new StringBuilder();
                    uri.append(scheme);
                    uri.append(cookie2.getDomain());
                    uri.append(cookie2.getPath());

                    String strUri = uri.toString();

                    this.cookieStore.add(new URI(strUri), cookie2);
                } catch (URISyntaxException e) {
                }
                break;
            }
        }

        // The in-memory session id and player id are reset whether or not a cookie was found.
        SakashoLogin.updateSessionId("");
        SakashoRequest.setPlayerId(0);
    }

    @Override
    public final String getSessionId() {
        List<HttpCookie> arrayList = this.cookieStore.getCookies();
        int size = arrayList.size();

        for (int i = 0; i < size; i++) {
            HttpCookie cookie = arrayList.get(i);
            if ("player_session_id".equals(cookie.getName())) {

                try {
                    // Returns the first matching value, URL-decoded, so a stored a%2Bb becomes
                    // a+b. Returns null when no such cookie exists. Every Java platform supports
                    // UTF-8, so the catch only rethrows.
                    return URLDecoder.decode(cookie.getValue(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException("Can't happen!", e);
                }
            }
        }

        return null;
    }

    @Override
    public final void get(String url, Map<String, String> headers, ResponseListener handler) {
        execute(new HttpRequest(url, toHeaderArray(headers), "GET", handler), url, null);
    }

    @Override
    public final void post(String url, Map<String, String> headers, RequestBody body, ResponseListener handler) {
        execute(new HttpRequest(url, toHeaderArray(headers), body.getBody(), "POST", handler), url, body.getContentType());
    }

    @Override
    public final void put(String url, Map<String, String> headers, RequestBody body, ResponseListener handler) {
        execute(new HttpRequest(url, toHeaderArray(headers), body.getBody(), "PUT", handler), url, body.getContentType());
    }

    @Override
    public final void delete(String url, Map<String, String> headers, ResponseListener handler) {
        execute(new HttpRequest(url, toHeaderArray(headers), "DELETE", handler), url, null);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void execute(HttpRequest requestParams, String url, String contentType) {
        StringBuilder str = new StringBuilder("requestParams=");
        str.append(requestParams);
        str.append(", url=").append(url);
        str.append(", contentType=").append(contentType);

        HttpURLConnection conn = openConnection(requestParams, contentType);

        // A null connection means the URL was neither http nor https, or setup threw. The listener
        // then gets a status-0 failure at once, on the calling thread, with the request headers.
        if (conn != null) {
            RequestTask job = new RequestTask(conn, requestParams);

            // From API 11 on, AsyncTask.execute runs tasks one at a time, so the thread pool
            // executor lets requests run in parallel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                job.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                job.execute(new Void[0]);
            }
        } else {
            requestParams.listener.onFailure(0, requestParams.headers, null, null);
        }
    }

    private HttpURLConnection openConnection(HttpRequest requestParams, String contentType) {
        HttpURLConnection request;

        try {
            String method = requestParams.method;
            URL url = requestParams.url;

            // https connections get the socket factory of the TLS context held in the https scheme
            // entry, so its keys and trust manager apply.
            if (url.getProtocol().equals("https")) {
                HttpsURLConnection https = (HttpsURLConnection) requestParams.url.openConnection();
                https.setSSLSocketFactory(this.schemes.get("https").target.sslContext.getSocketFactory());
                request = https;
            } else {
                if (url.getProtocol().equals("http")) {
                    request = (HttpURLConnection) requestParams.url.openConnection();
                } else {
                    return null;
                }
            }

            // Connect timeout is 10000 ms, that is 10 seconds.
            request.setConnectTimeout(10000);
            request.setRequestMethod(requestParams.method);
            request.setInstanceFollowRedirects(true);

            if (contentType != null) {
                request.setRequestProperty("Content-Type", contentType);
            }

            for (HttpHeader header : this.headers) {
                request.addRequestProperty(header.name, header.value);
            }

            // Order matters: client-wide headers were added first. setRequestProperty then
            // replaces any earlier value of the same name, including the Content-Type set above.
            HttpHeader[] headers = requestParams.headers;
            if (headers != null) {
                for (HttpHeader header : headers) {
                    request.setRequestProperty(header.name, header.value);
                }
            }

            if (method == "POST" || method == "PUT") {
                byte[] body = requestParams.body;
                // Only a non-empty body turns on output. Chunk length 0 lets the connection pick
                // its default chunk size, so the length need not be known. RequestTask checks this
                // same flag before writing.
                if (body != null && body.length != 0) {
                    request.setDoOutput(true);
                    request.setChunkedStreamingMode(0);
                }
            }

            return request;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public final Object getCookieStore() {
        // Null until init has run.
        return (Object) cookieStore;
    }
}
