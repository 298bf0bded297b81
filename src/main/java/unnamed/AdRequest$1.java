package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.http2.AsyncResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps each server outcome to exactly one AdRequest.Callback method.
 */
public final class AdRequest$1 extends AsyncResponseHandler {

    final AdRequest this$0;
    final AdRequest.Callback val$callback;

    @Override
    public final void onSuccess(String s)
    {
        try
        {
            // Only a body whose "success" is true counts as success. A false value gives
            // SERVER_ERROR. Unparsable JSON, or a missing or non-boolean "success", gives
            // SERVER_UNEXPECTED_RESPONSE.
            if(new JSONObject(s).getBoolean("success"))
            {
                val$callback.onSuccess();
                return;
            }
            val$callback.onFailure(new AdError(AdErrorType.SERVER_ERROR));
        }
        catch(JSONException e)
        {
            "fail to parse the response to JSON Object from the server response: ".concat(String.valueOf(s));
            SakashoSystem.isDebugLogEnabled();
            val$callback.onFailure(new AdError(AdErrorType.SERVER_UNEXPECTED_RESPONSE, (byte) 0));
        }
    }

    @Override
    public final void onFailure(Throwable throwable, String s)
    {
        "onFailure called with responseBody: ".concat(String.valueOf(s));
        SakashoSystem.isDebugLogEnabled();
        // The throwable is passed on as is, and the body is not parsed.
        val$callback.onException(throwable);
    }

    public AdRequest$1(AdRequest adrequest, AdRequest.Callback callback)
    {
        super();
        this$0 = adrequest;
        val$callback = callback;
    }
}
