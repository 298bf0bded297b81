/*
 * Updates the friend limit of one or more players, sending the new limit together with player
 * saved data in one request. The call validates the ids, builds the path, parses the saved data
 * and builds the body in that order. The first failure is reported to the callback and nothing is
 * sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class FriendLimitApi {
    /**
     * putMethod selects method code 2 when true and 4 when false. The URL and body are identical
     * either way.
     */
    public static void updateFriendLimit(String[] playerIds, String playerSavedDataJson, boolean putMethod, int friendLimit, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyStrings(playerIds);
        } catch (IllegalArgumentException e3) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The path becomes "/v1/player/{ids}/friends/limit?dont_delete=true", with {ids} the
        // comma-joined, encoded player ids.
        StringBuilder pathBuilder = new StringBuilder().append("/v1/player/").append(UrlParams.joinUrlEncoded(playerIds, ",")).append("/friends/limit").append("?").append("dont_delete=true");
        JSONObject playerData;
        try {
            // Unlike the id check, a parse failure here is reported as INVALID_JSON_DATA.
            playerData = new JSONObject(playerSavedDataJson);
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_JSON_DATA, null);
            return;
        }
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("friend_limit", friendLimit);
            requestBody.put("player_saved_data", playerData);
        } catch (JSONException e2) {
            // The JSON exception's own message is passed through to the callback.
            ErrorReporter.respondWithMessage(responseCallback, e2.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = pathBuilder.toString();
        request.httpMethod = putMethod ? 2 : 4;
        request.requestBody = new CookedRequestBody(requestBody.toString());
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
