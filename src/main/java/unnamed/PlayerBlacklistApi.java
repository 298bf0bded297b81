/*
 * Reads and edits the player blacklist. The three getters build a path or query from ints and send
 * a bodyless request. Adding and removing both go through sendBlacklistRequest and differ only in
 * path and method code. There the ids must pass validation, number at most 1000, and are sent as
 * {"player_ids": [...]}.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerBlacklistApi {
    private PlayerBlacklistApi() {
    }

    /**
     * Both ints are appended as given, so page 2 with 50 items gives
     * "/v1/player_blacklist?page=2&ipp=50".
     */
    public static void getBlacklist(int page, int itemsPerPage, ResponseCallback responseCallback) {
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/player_blacklist?page=" + page + "&ipp=" + itemsPerPage;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void getBlacklistPlayer(int playerId, ResponseCallback responseCallback) {
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/player_blacklist/" + playerId;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void checkBlacklisted(int playerId, ResponseCallback responseCallback) {
        SakashoRequest request = new SakashoRequest();
        // Player 12 gives "/v1/player_blacklist/blacklist/12/blacklisted".
        request.url = "/v1/player_blacklist/blacklist/" + playerId + "/" + "blacklisted";
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void addToBlacklist(int[] playerIds, ResponseCallback responseCallback) {
        sendBlacklistRequest(playerIds, "/v1/player_blacklist", 1, responseCallback);
    }

    public static void removeFromBlacklist(int[] playerIds, ResponseCallback responseCallback) {
        sendBlacklistRequest(playerIds, "/v1/player_blacklist/remove", 2, responseCallback);
    }

    /**
     * Shared by add ("/v1/player_blacklist", method code 1) and remove
     * ("/v1/player_blacklist/remove", method code 2). The body has the same shape for both.
     */
    private static void sendBlacklistRequest(int[] playerIds, String apiPath, int httpMethod, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyInts(playerIds);
        } catch (IllegalArgumentException e2) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // 1000 ids is the limit. A 1001st fails with INVALID_ARGUMENT, the same code as a rejected
        // array.
        if (playerIds.length > 1000) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        JSONArray playerIdsArray = new JSONArray();
        for (int playerId : playerIds) {
            playerIdsArray.put(playerId);
        }
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("player_ids", playerIdsArray);
        } catch (JSONException e) {
            // A JSON failure here is reported with the JSON_ERROR code rather than as a message.
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.JSON_ERROR, null);
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = apiPath;
        request.requestBody = new CookedRequestBody(requestBody.toString());
        request.httpMethod = httpMethod;
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
