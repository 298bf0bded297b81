/*
 * Bridges low-level listener callbacks to a ResponseCallback. Both onResponse and onFailure first
 * ask whether the callback's call id, taken from getResponseCode, has been canceled, and if so
 * they answer with CALL_CANCELED instead of the real result. A successful response is forwarded
 * with two extra headers carrying the request signature and request id. A failed one goes through
 * the error overload of onResponse, after status 0 and 502 are both rewritten to the NETWORK_ERROR
 * status, code and placeholder body. With a null callback, neither method forwards anything.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseAdapter implements ResponseListener {
    /**
     * May be null, in which case all forwarding is skipped.
     */
    private ResponseCallback callback;
    /**
     * requestId and signature are read only to be appended as response headers in onResponse.
     */
    private int requestId;
    private String signature;

    public HttpResponseAdapter(ResponseCallback callback, int requestId, String signature) {
        this.callback = callback;
        this.requestId = requestId;
        this.signature = signature;
    }

    @Override
    public final void onResponse(int httpStatus, HttpHeader[] headers, byte[] responseBody) {
        new StringBuilder("onSuccess called: httpStatus=").append(httpStatus).append(", headers=")
                .append(Arrays.toString(headers));

        if (callback != null) {
            // 成功系レスポンスのCall-IDチェック
            if (SakashoSystem.isCallCanceled(this.callback.getResponseCode())) {
                // The detail object is {"call_id": n}, where n is getResponseCode(); if the put
                // fails the object stays empty and the cancel is still reported.
                JSONObject headerJson = new JSONObject();
                try {
                    headerJson.put("call_id", this.callback.getResponseCode());
                } catch (JSONException e2) {
                    new StringBuilder("Can't happen! Can't construct JSON: key=call_id, value=")
                            .append(this.callback.getResponseCode());
                }
                ErrorReporter.respondWithDetail(this.callback, ErrorCode.CALL_CANCELED, headerJson, null);
                return;
            }
            // The headers are copied into a list because the array has a fixed size; headers must
            // be non-null here or the loop throws.
            List<HttpHeader> headerList = new ArrayList<HttpHeader>();
            for (HttpHeader header : headers) {
                headerList.add(header);
            }
            // These are appended after the server headers, so three received headers reach the
            // callback as five, with signature and request id last.
            headerList.add(new HttpHeader( "X-Sakasho-Request-Signature", signature));
            headerList.add(new HttpHeader( "X-Sakasho-Request-Reqid", String.valueOf(requestId)));

            HttpHeader[] finalHeaders = headerList.toArray(new HttpHeader[headerList.size()]);

            this.callback.onResponse(httpStatus, finalHeaders, responseBody);
        }
    }

    @Override
    public final void onFailure(int httpStatus, HttpHeader[] headers, byte[] responseBody, Throwable error) {
        String bodyStr = null;
        if (responseBody != null) {
            try {
                bodyStr = new String(responseBody, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        new StringBuilder("onFailure called: httpStatus=").append(httpStatus)
                .append(", headers=").append(Arrays.toString(headers))
                .append(", responseBody=").append(bodyStr);

        String errorMessage = null;

        // Status 0 means no HTTP status was received. It and 502 collapse into the same
        // NETWORK_ERROR status and code, so the callback cannot tell them apart. Any other status
        // keeps its value and its original body, with a null error message.
        if (httpStatus == 0) {
            ErrorCode errCode = ErrorCode.NETWORK_ERROR;
            httpStatus = errCode.status;
            errorMessage = errCode.code;
            responseBody = ByteUtils.ERROR_BODY;
        } else if (httpStatus == HttpURLConnection.HTTP_BAD_GATEWAY) {
            SakashoSystem.isDebugLogEnabled();
            ErrorCode errCode = ErrorCode.NETWORK_ERROR;
            httpStatus = errCode.status;
            errorMessage = errCode.code;
            responseBody = ByteUtils.ERROR_BODY;
        }

        if (callback != null) {
            // エラー系レスポンスのCall-IDチェック
            if (SakashoSystem.isCallCanceled(this.callback.getResponseCode())) {
                JSONObject headerJson = new JSONObject();
                try {
                    headerJson.put("call_id", this.callback.getResponseCode());
                } catch (JSONException e) {
                    new StringBuilder("Can't happen! Can't construct JSON: key=call_id, value=")
                            .append(this.callback.getResponseCode());
                }
                ErrorReporter.respondWithDetail(this.callback, ErrorCode.CALL_CANCELED, headerJson, null);
                return;
            }

            this.callback.onResponse(httpStatus, errorMessage, responseBody);
        }
    }
}
