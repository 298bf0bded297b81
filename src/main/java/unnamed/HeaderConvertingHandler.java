/*
 * Passes each library callback to the wrapped ResponseListener, converting headers on the way.
 * Success becomes onResponse, and failure keeps its status, body and error.
 */
package unnamed;

import jp.obtarel.sakasho.http.client.HttpResponseHandler;

import org.apache.http.Header;

/**
 * Adapts the library response callbacks to ResponseListener, turning each header into an HttpHeader
 * name-value pair.
 */
public final class HeaderConvertingHandler extends HttpResponseHandler {
    private ResponseListener listener;

    public HeaderConvertingHandler(ResponseListener response) {
        this.listener = response;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] body) {
        this.listener.onResponse(statusCode, convertHeaders(headers), body);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
        this.listener.onFailure(statusCode, convertHeaders(headers), body, error);
    }

    /**
     * Null headers stay null rather than becoming an empty array. Otherwise order and count are
     * kept, so two headers give a two-element array.
     */
    private static HttpHeader[] convertHeaders(Header[] headers) {
        if (headers == null) {
            return null;
        }
        HttpHeader[] result = new HttpHeader[headers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new HttpHeader(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }
}
