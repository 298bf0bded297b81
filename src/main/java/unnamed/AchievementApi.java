/*
 * Builds and sends achievement requests: reads and posts of repeated achievements keyed by
 * strings, and a post of achievements for one or more players together with saved player data.
 * Each method first validates its arrays or strings. It reports a rejection to the callback as
 * INVALID_ARGUMENT and returns without sending. Otherwise it builds the URL path, adds a JSON body
 * where one is needed, and passes the request to SakashoRequest.send wrapped in a
 * CookedResponseDelegate, so results reach the caller only through the callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementApi
{
    /**
     * Private constructor, because every member is static.
     */
    private AchievementApi() {
    }
    
    public static void getRepeatedAchievements(final String[] keys, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyStrings(keys);
        }
        catch (IllegalArgumentException ex) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The keys become one comma-joined path segment, each URL-encoded by
        // UrlParams.joinUrlEncoded. No httpMethod is set, so the request keeps SakashoRequest's
        // default.
        final String encodedKeys = UrlParams.joinUrlEncoded(keys, ",");
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = "/v1/repeated_achievements/" + encodedKeys;
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void postRepeatedAchievements(final String[] keys, final ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyStrings(keys);
        }
        catch (IllegalArgumentException ex) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The keys travel in a body of the form {"keys": [...]} in array order, not in the URL.
        // The request is sent with httpMethod 1.
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < keys.length; ++i) {
                jsonArray.put(keys[i]);
            }
            jsonObject.put("keys", jsonArray);
        }
        catch (JSONException ex2) {
            ErrorReporter.respondWithMessage(responseCallback, "Can't make JSON.");
            return;
        }
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = "/v1/repeated_achievements";
        sakashoRequest.httpMethod = 1;
        sakashoRequest.requestBody = new CookedRequestBody(jsonObject.toString());
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
    
    public static void postAchievements(final String[] keys, final String[] playerIds, final String savedData, final boolean asReceived, final boolean overwrite, final ResponseCallback responseCallback) {
        final JSONObject savedDataJson;
        try {
            ArgumentValidator.requireNonEmptyStrings(keys);
            ArgumentValidator.requireNonEmptyStrings(playerIds);
            ArgumentValidator.requireNonEmptyString(savedData);
            // savedData must parse as a JSON object. A parse failure gets the same
            // INVALID_ARGUMENT report as an empty or missing argument, and nothing is sent.
            savedDataJson = new JSONObject(savedData);
        }
        catch (IllegalArgumentException ex) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        catch (JSONException ex2) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final StringBuilder path = new StringBuilder().append("/v2/player/").append(UrlParams.joinUrlEncoded(playerIds, ",")).append('/').append("achievements");
        final JSONObject jsonObject = new JSONObject();
        final int httpMethod;
        try {
            final JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < keys.length; ++i) {
                jsonArray.put(keys[i]);
            }
            jsonObject.put("keys", jsonArray);
            // The parsed savedData is nested as an object under player_saved_data, not as a
            // string. as_received carries the flag unchanged.
            jsonObject.put("player_saved_data", savedDataJson);
            jsonObject.put("as_received", asReceived);
            // overwrite picks between httpMethod 2 and 4, the same pair deleteInventories uses.
            httpMethod = overwrite ? 2 : 4;
        }
        catch (JSONException ex3) {
            ErrorReporter.respondWithMessage(responseCallback, "Can't make JSON.");
            return;
        }
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = path.toString();
        sakashoRequest.httpMethod = httpMethod;
        sakashoRequest.requestBody = new CookedRequestBody(jsonObject.toString());
        sakashoRequest.send(new CookedResponseDelegate(responseCallback));
    }
}
