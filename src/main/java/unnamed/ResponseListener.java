/*
 * Callbacks for a request's outcome; a status of 0 in onFailure means no status was obtained.
 */
package unnamed;

public interface ResponseListener {
    void onFailure(int statusCode, HttpHeader[] headers, byte[] body, Throwable error);

    void onResponse(int statusCode, HttpHeader[] headers, byte[] body);
}
