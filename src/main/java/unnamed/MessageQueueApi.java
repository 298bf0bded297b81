/*
 * Creates, sends, deletes and updates message queues. Message and player data arrive as JSON
 * strings and are parsed first, so they are embedded as nested objects. A parse failure maps to
 * INVALID_MESSAGE or INVALID_PLAYER_DATA on the callback, and nothing is sent. The send and update
 * paths name sender or owner players, each URL-encoded and joined by commas, and go through
 * withCdrfToken before the method and body are set. Queue ids are written in decimal and joined by
 * commas.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageQueueApi {
    /**
     * A null target list becomes empty, so the body then carries "player_ids": [].
     */
    public static void createMessageQueue(int[] targetPlayerIds, String message, Integer actionCode, String displayExpirationTime, boolean enableDeleteBeforeDisplay, ResponseCallback responseCallback) {
        if (targetPlayerIds == null) {
            targetPlayerIds = new int[0];
        }
        JSONObject body = new JSONObject();
        JSONArray playerIds = new JSONArray();
        JSONObject messageObject;
        try {
            // The message must parse as a JSON object. A string such as "[]" fails with
            // INVALID_MESSAGE.
            messageObject = new JSONObject(message);
        } catch (JSONException e2) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_MESSAGE, null);
            return;
        }
        try {
            for (int playerId : targetPlayerIds) {
                playerIds.put(playerId);
            }
            body.put("player_ids", playerIds);
            body.put("message", messageObject);
            // "label" is written only when actionCode is non-null; otherwise the key is absent.
            if (actionCode != null) {
                body.put("label", actionCode.intValue());
            }
            // org.json's put with a null value leaves the key out, so a null displayExpirationTime
            // sends no "expired_at".
            body.put("expired_at", displayExpirationTime);
            body.put("server_delete_flag", enableDeleteBeforeDisplay);
        } catch (JSONException e3) {
            ErrorReporter.respondWithMessage(responseCallback, "Can't build json object: " + e3.getMessage());
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/message_queues";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Sends a message from sender players to the targets. The body matches createMessageQueue's,
     * plus the parsed sender data under "player_save_data". The path is
     * "/v1/player/{senders}/message_queues/send?dont_delete=true".
     */
    public static void sendMessage(int[] targetPlayerIds, String message, Integer actionCode, String displayExpirationTime, boolean enableDeleteBeforeDisplay, String[] senderPlayerIds, String senderPlayerDataJson, String cdrfToken, ResponseCallback responseCallback) {
        if (targetPlayerIds == null) {
            targetPlayerIds = new int[0];
        }
        try {
            ArgumentValidator.requireNonEmptyStrings(senderPlayerIds);
        } catch (IllegalArgumentException e5) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        JSONObject body = new JSONObject();
        JSONArray playerIds = new JSONArray();
        JSONObject messageObject;
        try {
            messageObject = new JSONObject(message);
        } catch (JSONException e4) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_MESSAGE, null);
            return;
        }
        JSONObject playerDataObject;
        try {
            // Sender data must also parse as a JSON object; otherwise the callback gets
            // INVALID_PLAYER_DATA.
            playerDataObject = new JSONObject(senderPlayerDataJson);
        } catch (JSONException e3) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_PLAYER_DATA, null);
            return;
        }
        try {
            for (int playerId : targetPlayerIds) {
                playerIds.put(playerId);
            }
            body.put("player_ids", playerIds);
            body.put("message", messageObject);
            if (actionCode != null) {
                body.put("label", actionCode.intValue());
            }
            body.put("expired_at", displayExpirationTime);
            body.put("server_delete_flag", enableDeleteBeforeDisplay);
            body.put("player_save_data", playerDataObject);
        } catch (JSONException e2) {
            ErrorReporter.respondWithMessage(responseCallback, "Can't build json object: " + e2.getMessage());
            return;
        }
        StringBuilder path = new StringBuilder();
        path.append("/v1/player");
        // The first id is preceded by "/" and later ones by ",". Two senders give "/v1/player/"
        // followed by both encoded ids joined by a comma.
        for (int i = 0; i < senderPlayerIds.length; i++) {
            if (i == 0) {
                path.append("/");
                path.append(UrlParams.urlEncode(senderPlayerIds[i]));
            } else {
                path.append(",");
                path.append(UrlParams.urlEncode(senderPlayerIds[i]));
            }
        }
        path.append("/").append("message_queues").append("/send").append("?").append("dont_delete=true");
        SakashoRequest request = new SakashoRequest();
        request.url = path.toString();
        // The method and body are set on the object withCdrfToken returns, and that object is the
        // one sent.
        SakashoRequest tokenRequest = request.withCdrfToken(cdrfToken);
        tokenRequest.httpMethod = 2;
        tokenRequest.requestBody = new CookedRequestBody(body.toString());
        tokenRequest.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Deletes queues by id with method code 3 and no body. Ids {4, 9} give
     * "/v1/message_queues/4,9".
     */
    public static void deleteMessageQueues(int[] messageQueueIds, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyInts(messageQueueIds);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        path.append("/v1/message_queues");
        for (int i = 0; i < messageQueueIds.length; i++) {
            if (i == 0) {
                path.append("/");
                path.append(messageQueueIds[i]);
            } else {
                path.append(",");
                path.append(messageQueueIds[i]);
            }
        }
        SakashoRequest request = new SakashoRequest();
        request.url = path.toString();
        request.httpMethod = 3;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Updates queues owned by the given players. The path combines both lists as
     * "/v1/player/{owners}/message_queues/{ids}?dont_delete=true", with owners URL-encoded and
     * queue ids in decimal. The parsed requestJson, serialized again, is the whole body.
     */
    public static void updateMessageQueue(int[] messageQueueIds, String[] ownerIds, String requestJson, String cdrfToken, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.requireNonEmptyInts(messageQueueIds);
            ArgumentValidator.requireNonEmptyStrings(ownerIds);
        } catch (IllegalArgumentException e3) {
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        JSONObject updateObject;
        try {
            updateObject = new JSONObject(requestJson);
        } catch (JSONException e2) {
            // A malformed requestJson is reported as INVALID_PLAYER_DATA, the same code
            // sendMessage uses for sender data.
            ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_PLAYER_DATA, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        path.append("/v1/player");
        for (int i = 0; i < ownerIds.length; i++) {
            if (i == 0) {
                path.append("/");
                path.append(UrlParams.urlEncode(ownerIds[i]));
            } else {
                path.append(",");
                path.append(UrlParams.urlEncode(ownerIds[i]));
            }
        }
        path.append("/").append("message_queues");
        for (int i = 0; i < messageQueueIds.length; i++) {
            if (i == 0) {
                path.append("/");
                path.append(messageQueueIds[i]);
            } else {
                path.append(",");
                path.append(messageQueueIds[i]);
            }
        }
        path.append("?").append("dont_delete=true");
        SakashoRequest request = new SakashoRequest();
        request.url = path.toString();
        SakashoRequest tokenRequest = request.withCdrfToken(cdrfToken);
        tokenRequest.httpMethod = 2;
        tokenRequest.requestBody = new CookedRequestBody(updateObject.toString());
        tokenRequest.send(new CookedResponseDelegate(responseCallback));
    }
}
