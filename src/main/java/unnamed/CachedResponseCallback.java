/*
 * Wraps another ResponseCallback so that header-form responses carrying the cached-response marker
 * header are completed before delivery. For such a response it sends a second request for
 * /v1/common_response.json. When that succeeds, it copies every top-level field of the common body
 * into the cached body and passes the merged JSON on. Unmarked responses, message-form responses
 * and response-code queries go straight to the wrapped callback.
 */
package unnamed;

import java.util.Iterator;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedResponseCallback implements ResponseCallback
{
    private ResponseCallback next;
    
    public CachedResponseCallback(final ResponseCallback next) {
        this.next = next;
    }
    
    public final void onResponse(final int status, final HttpHeader[] headers, final byte[] body) {
        boolean cached = false;
        // The header name must match exactly, case included. The first match ends the scan.
        for (int length = headers.length, i = 0; i < length; ++i) {
            if ("X-Sakasho-Cached-Response".equals(headers[i].name)) {
                cached = true;
                break;
            }
        }
        if (!cached) {
            this.next.onResponse(status, headers, body);
            return;
        }
        // Fetch the common response and merge its fields into the cached body
        final ResponseCallback responseCallback = new ResponseCallback() {
            @Override
            public final void onResponse(final int commonStatus, final HttpHeader[] commonHeaders, final byte[] commonBody) {
                // Fields from the common body overwrite same-named fields in the cached body. For
                // example, cached {"a":1,"b":2} with common {"b":3,"c":4} yields
                // {"a":1,"b":3,"c":4}.
                try {
                    final String cachedText = ByteUtils.toUtf8String(body);
                    final JSONObject jsonObject = new JSONObject(cachedText);
                    final JSONObject jsonObject2 = new JSONObject(ByteUtils.toUtf8String(commonBody));
                    final Iterator<String> keys = jsonObject2.keys();
                    while (keys.hasNext()) {
                        final String key = keys.next();
                        jsonObject.put(key, jsonObject2.get(key));
                    }
                    final String string = jsonObject.toString();
                    // The status and headers passed on are those of the original cached response,
                    // not those of the common-response request.
                    CachedResponseCallback.this.next.onResponse(status, headers, ByteUtils.toUtf8Bytes(string));
                    return;
                }
                catch (JSONException ex) {
                    // If either body fails to parse, the caller gets RESPONSE_PARSE_ERROR instead
                    // of the unmerged cached body.
                    ErrorReporter.respondWithCode(CachedResponseCallback.this.next, ErrorCode.RESPONSE_PARSE_ERROR, "Can't parse response JSON");
                    return;
                }
            }
            @Override
            public final void onResponse(final int status, final String message, final byte[] body) {
                CachedResponseCallback.this.next.onResponse(status, message, body);
            }
            @Override
            public final int getResponseCode() {
                return CachedResponseCallback.this.next.getResponseCode();
            }
        };
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = "/v1/common_response.json";
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public final void onResponse(final int status, final String message, final byte[] body) {
        this.next.onResponse(status, message, body);
    }
    
    public final int getResponseCode() {
        return this.next.getResponseCode();
    }
}
