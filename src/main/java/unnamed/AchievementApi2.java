/*
 * Sends achievement requests: reading achievements by key, unlocking them, and saving them for
 * given players. Each public method checks its inputs first; on failure it reports
 * ErrorCode.INVALID_ARGUMENT through ErrorReporter and sends nothing. Otherwise it fills a fresh
 * SakashoRequest with a URL and, where needed, a JSON body. The response reaches the caller's
 * ResponseCallback through a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementApi2 {
    private AchievementApi2() {
    }

    /**
     * Reads every key in one request. UrlParams.joinUrlEncoded joins the keys with commas into a
     * single path segment after "/v1/achievements/".
     */
    public static void getAchievements(String[] achievementKeys, ResponseCallback responseCallback) {
        try {
            // A rejected array surfaces as IllegalArgumentException. The catch turns it into a
            // callback error so nothing escapes to the caller.
            ArgumentValidator.requireNonEmptyStrings(achievementKeys);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/achievements/" + UrlParams.joinUrlEncoded(achievementKeys, ",");
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Unlike getAchievements, the keys travel in the body as {"keys": [...]}, in array order, and
     * the request uses method code 1.
     */
    public static void unlockAchievements(String[] achievementKeys, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyStrings(achievementKeys);
        } catch (IllegalArgumentException e2) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray keysArray = new JSONArray();
            for (String str : achievementKeys) {
                keysArray.put(str);
            }
            body.put("keys", keysArray);
        } catch (JSONException e) {
            // A failure to build the JSON is reported as a plain message, not as an error code.
            ErrorReporter.respondWithMessage(responseCallback, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/achievements";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * The overwrite flag picks method code 2 when true and 4 when false. The URL and body are the
     * same in both cases.
     */
    public static void saveAchievements(String[] achievementKeys, String[] playerIds, String playerSavedDataJson, boolean asReceived, boolean overwrite, ResponseCallback responseCallback) {
        JSONObject playerSavedData;
        try {
            ArgumentValidator.requireNonEmptyStrings(achievementKeys);
            ArgumentValidator.requireNonEmptyStrings(playerIds);
            // The saved data must be a non-empty string that also parses as a JSON object. A parse
            // failure gets the same INVALID_ARGUMENT code as a failed validation.
            ArgumentValidator.requireNonEmptyString(playerSavedDataJson);
            playerSavedData = new JSONObject(playerSavedDataJson);
        } catch (IllegalArgumentException e3) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (JSONException e2) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The path becomes "/v1/player/{ids}/achievements?dont_delete=true", where {ids} is the
        // comma-joined, encoded player list.
        StringBuilder pathBuilder = new StringBuilder().append("/v1/player/");
        pathBuilder.append(UrlParams.joinUrlEncoded(playerIds, ",")).append('/');
        pathBuilder.append("achievements").append("?dont_delete=true");
        JSONObject body = new JSONObject();
        int method;
        try {
            JSONArray keysArray = new JSONArray();
            for (String str : achievementKeys) {
                keysArray.put(str);
            }
            body.put("keys", keysArray);
            // The saved data is embedded as the object parsed above, so it appears as nested JSON
            // rather than as a quoted string.
            body.put("player_saved_data", playerSavedData);
            body.put("as_received", asReceived);
            method = overwrite ? 2 : 4;
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(responseCallback, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = pathBuilder.toString();
        request.httpMethod = method;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
