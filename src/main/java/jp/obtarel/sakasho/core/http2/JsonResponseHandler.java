/*
 * Parses a successful response body as JSON and reports the outcome to subclasses through
 * onResult(error, object). Objects flagged by isError become an AdError built from their error
 * fields, and other objects go to onUnexpectedObject, which by default reports INVALID_DATA.
 * Arrays are wrapped under the key "array". Bodies that do not parse, and transport failures, go
 * through onFailure, which reports SERVER_ERROR when there is a body and NETWORK_UNAVAILABLE when
 * there is none.
 */
package jp.obtarel.sakasho.core.http2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.AdError;
import unnamed.AdErrorType;

public abstract class JsonResponseHandler extends AsyncResponseHandler {
    public JsonResponseHandler() {
    }

    public abstract void onResult(AdError error, JSONObject response);
    
    /**
     * Subclasses override this to receive objects that are not errors; the JSON-RPC handler in
     * OAuthClient does so to unwrap "result".
     */
    public void onUnexpectedObject(JSONObject object) {
        new RuntimeException("Unexpectedly received an object response");
        onResult(new AdError(AdErrorType.INVALID_DATA), object);
    }

    @Override
    public final void onSuccess(String responseBody) {
        Object object = null;
        try {
        	object = parseJson(responseBody);
            // A top-level string, number, boolean or JSON null matches neither branch below, so no
            // callback is made for it.
            if(object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject)object;
                // Two error shapes are read: {"error": code, "error_msg": text} and {"Error":
                // {"Code": "404", "Message": text}}. In the second, Code is a string read as 404;
                // a non-numeric Code throws JSONException and ends in onFailure.
                if(isError(jsonObject)) {
                	if (jsonObject.has("error")) {
                        int errorCode = jsonObject.getInt("error");
                        String errorMessage = jsonObject.getString("error_msg");
                        onResult(new AdError(errorCode, errorMessage), jsonObject);
                	} else if(jsonObject.has("Error")) {
                        JSONObject errorObject = jsonObject.getJSONObject("Error");
                        int errorCode = errorObject.getInt("Code");
                        String errorMessage = errorObject.getString("Message");
                        onResult(new AdError(errorCode, errorMessage), jsonObject);
                	} else {
                		// An object flagged only by "success": false, with neither error key,
                		// reports code 0 with the whole object as its message.
                		onResult(new AdError(0, jsonObject.toString()), jsonObject);
                	}
                } else {
                	onUnexpectedObject((JSONObject)object);
                }
            } else if(object instanceof JSONArray) {
                // The array is wrapped as {"array": [...]}, so onResult still receives an object.
                JSONArray jsonArray = (JSONArray)object;

                try {
                    new RuntimeException("Unexpectedly received an object response");
                    onResult(new AdError(AdErrorType.INVALID_DATA), new JSONObject().put("array", jsonArray));
                } catch(JSONException ex) {
                    new RuntimeException("Unexpectedly received an object response");
                    onResult(new AdError(AdErrorType.INVALID_DATA), new JSONObject());
                }
            }
		} catch (JSONException ex) {
            // Parse errors and missing fields in an error object arrive here with the original
            // body, and onFailure classifies the error by that body.
            onFailure(ex, responseBody);
		}
    }

    @Override
    public void onFailure(Throwable error, String responseBody) {
        // A null body means no response was read, as when AsyncHttpRequest catches an exception,
        // so the error is NETWORK_UNAVAILABLE rather than SERVER_ERROR.
        if(null != responseBody) {
	        try {
	        	Object object = parseJson(responseBody);
	            JSONObject json = null;
	            if(object instanceof JSONObject) {
	            	json = (JSONObject)object;
	                // An error body that parses as an object is passed through, so the caller can
	                // read the server's details.
	                onResult(new AdError(AdErrorType.SERVER_ERROR), json);
	            } else {
	                onResult(new AdError(AdErrorType.SERVER_ERROR), new JSONObject());
	            }
			} catch (JSONException ex) {
	            onResult(new AdError(AdErrorType.SERVER_ERROR), new JSONObject());
			}
        } else {
        	onResult(new AdError(AdErrorType.NETWORK_UNAVAILABLE), new JSONObject());
        }
    }

    /**
     * "success" is checked first, so {"success": true, "Error": {...}} is not an error. A numeric
     * "error" is an error code; any other value that getBoolean rejects makes this return false.
     */
    private static boolean isError(JSONObject json) {
        boolean ret = false;

        try {
            if(json.has("success")) {
                ret = !json.getBoolean("success");
            } else if(json.has("error")) {
                ret = json.get("error") instanceof Number || json.getBoolean("error");
            } else if(json.has("Error")) {
                ret = true;
            }

            return ret;
        } catch (JSONException ex) {
            return false;
        }
    }
    
    /**
     * Turns a NullPointerException from the tokenizer into JSONException, so callers handle one
     * exception type; nextValue reads only the first value, and any text after it is ignored.
     */
    private static Object parseJson(String str) throws JSONException {
		try {
    		return new JSONTokener(str).nextValue();
		} catch (NullPointerException ex) {
			throw new JSONException(str);
		}
    }
}
