/*
 * Declares a nested callback interface for code that receives a parsed JSON object and may throw
 * JSONException while reading it.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONコールバックホルダー
 */
public class JsonCallbackHolder {
    private static final String TAG = "cy";

    private JsonCallbackHolder() {
    }

    public static interface JsonCallback {
        public void onJsonResult(final JSONObject jsonObj) throws JSONException;
    }
}
