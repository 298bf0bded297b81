package unnamed;

import java.io.UnsupportedEncodingException;

import jp.obtarel.sakasho.core.endpoint.JsonStringEntity;
import jp.obtarel.sakasho.core.http2.RequestParams;

import org.json.JSONObject;

public final class AdRequest extends jp.obtarel.sakasho.core.http2.BaseHttpClient {
    public AdRequest() {
        setUserAgent("sakasho-ad-android/1.88.1");
    }

    /** POSTs the JSON to baseUrl; the callback gets the outcome. */
    public void send(final JSONObject data, final Callback callback) {
        try {
            final RequestParams params = new RequestParams();
            params.entity = new JsonStringEntity(data.toString());
            params.method = "POST";
            prepareRequest(params, new AdRequest$1(this, callback));
        } catch (UnsupportedEncodingException e) {
            callback.onFailure(new AdError(AdErrorType.BAD_REQUEST));
        }
    }

    /**
     * AdRequest$1 calls exactly one of these methods for each response it handles.
     */
    public static interface Callback {
        /** Called when client receive successfully callback from server. */
        void onSuccess();
        /** Called when the failure occurred. */
        void onFailure(AdError error);
        /** Called when some exceptions happen. */
        void onException(Throwable error);
    }
}
