/*
 * Posts JSON to the ad server through the shared Sakasho HTTP client and turns each reply into one
 * Callback call. A body whose success field is true gives onSuccess, false gives SERVER_ERROR, a
 * body that is not JSON or lacks a boolean success gives SERVER_UNEXPECTED_RESPONSE, and a
 * transport failure goes to onException. An encoding failure while building the entity reports
 * BAD_REQUEST without sending.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import jp.obtarel.sakasho.core.endpoint.JsonStringEntity;
import jp.obtarel.sakasho.core.http2.AsyncResponseHandler;
import jp.obtarel.sakasho.core.http2.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequest extends jp.obtarel.sakasho.core.http2.BaseHttpClient {
    public AdRequest() {
        // Every request from this client carries this agent string; 1.88.1 is also AdSdk's
        // fallback SDK version.
        setUserAgent("sakasho-ad-android/1.88.1");
    }

    /** POSTs the JSON to baseUrl; the callback gets the outcome. */
    public void send(final JSONObject data, final Callback callback) {
        try {
            final RequestParams params = new RequestParams();
            params.entity = new JsonStringEntity(data.toString());
            params.method = "POST";
            prepareRequest(params, new ResponseHandler(callback));
        } catch (UnsupportedEncodingException e) {
            callback.onFailure(new AdError(AdErrorType.BAD_REQUEST));
        }
    }

    /**
     * ResponseHandler calls exactly one of these methods for each response it handles.
     */
    public static interface Callback {
        /** Called when client receive successfully callback from server. */
        void onSuccess();
        /** Called when the failure occurred. */
        void onFailure(AdError error);
        /** Called when some exceptions happen. */
        void onException(Throwable error);
    }

    static final class ResponseHandler extends AsyncResponseHandler {

        final AdRequest.Callback callback;

        @Override
        public final void onSuccess(String s)
        {
            try
            {
                // getBoolean throws JSONException when the key is missing or not boolean:
                // {"success":true} calls onSuccess, {"success":false} gives SERVER_ERROR,
                // {"ok":true} gives SERVER_UNEXPECTED_RESPONSE.
                if(new JSONObject(s).getBoolean("success"))
                {
                    callback.onSuccess();
                    return;
                }
                callback.onFailure(new AdError(AdErrorType.SERVER_ERROR));
            }
            catch(JSONException e)
            {
                callback.onFailure(new AdError(AdErrorType.SERVER_UNEXPECTED_RESPONSE));
            }
        }

        @Override
        public final void onFailure(Throwable throwable, String s)
        {
            // The response body s is ignored; only the throwable reaches the callback.
            callback.onException(throwable);
        }

        ResponseHandler(AdRequest.Callback callback)
        {
            super();
            this.callback = callback;
        }
    }
}
