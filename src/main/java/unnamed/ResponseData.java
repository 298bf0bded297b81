/*
 * Holds one response's status code, headers and body exactly as passed in, arrays not copied.
 */
package unnamed;

public final class ResponseData {

    public ResponseData(int statusCode, HttpHeader[] headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    int statusCode;
    byte[] body;
    HttpHeader[] headers;
}
