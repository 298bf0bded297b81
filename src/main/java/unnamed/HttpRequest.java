/*
 * Holds what one call needs: the parsed URL, method, optional headers and body, and the listener.
 * openConnection and RequestTask read these package-visible fields directly.
 */
package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpRequest {
    HttpHeader[] headers;
    byte[] body;
    URL url;
    ResponseListener listener;
    String method;

    /**
     * When a body is given, a malformed URL throws an unchecked exception straight to the caller
     * instead of reaching the listener.
     */
    public HttpRequest(String url, HttpHeader[] headers, byte[] body, String method, ResponseListener responseHandler) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        this.headers = headers;
        this.body = body;
        this.method = method;
        this.listener = responseHandler;
    }

    public HttpRequest(String url, HttpHeader[] headers, String method, ResponseListener listener) {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            // Here a malformed URL is ignored and url stays null, so opening fails later and
            // the listener gets status 0.
        }
        this.headers = headers;
        this.method = method;
        this.listener = listener;
    }
}
