package unnamed;

/**
 * Holds one response. The header and body arrays are stored as given, not copied.
 */
public final class ResponseData {

    public ResponseData(int statusCode, Header2[] headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    int statusCode;
    byte[] body;
    Header2[] headers;
}
