package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies for the raid boss endpoints. Every validation or JSON failure is reported
 * through the callback, and the method returns without sending a request.
 */
public final class RaidbossEntityApi {
    /**
    * Posts an attack on a raid boss entity.
    *
    * @param eventEntityId Target raid boss ID
    * @param damage Damage dealt to the raid boss; must not be negative
    * @param attackPlayerCount How many players attack raid boss
    * @param namespacesForResponse Namespaces for response
    * @param namespacesForSave Namespaces for save
    * @param playerSavedData Player saved data as a JSON string
    * @param callback Result of battle
    */
    public static void postEntity(int eventEntityId, int damage, int attackPlayerCount, int effectId, int numberOfTimes, int durationSeconds, String[] namespacesForResponse, String[] namespacesForSave, String playerSavedData, boolean hasEncryption, ResponseCallback callback) {
        try {
            ArgumentValidator.requireNonNullStrings(namespacesForResponse);
            ArgumentValidator.requireNonEmptyStrings(namespacesForSave);
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException from either validator becomes INVALID_ARGUMENT.
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        // Negative damage is rejected before any player data is parsed.
        if (damage < 0) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        path.append("/v1/raidboss/entity");
        JSONObject playerSaveData = null;
        try {
            // playerSavedData must parse as a JSON object. Malformed text is reported as
            // INVALID_JSON.
            playerSaveData = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_JSON, null);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("entity_id", eventEntityId);
            if (damage >= 0) {
                body.put("damage", damage);
            }
            body.put("attack_player_count", attackPlayerCount);
            body.put("effect_id", effectId);
            body.put("number_of_times", numberOfTimes);
            body.put("duration_seconds", durationSeconds);
            JSONArray namespacesForResponseArr = new JSONArray();
            for (int i = 0; i < namespacesForResponse.length; i++) {
                namespacesForResponseArr.put(namespacesForResponse[i]);
            }
            body.put("namespaces_for_response", namespacesForResponseArr);
            JSONArray namespacesForSaveArr = new JSONArray();
            for (int i = 0; i < namespacesForSave.length; i++) {
                namespacesForSaveArr.put(namespacesForSave[i]);
            }
            body.put("namespaces_for_save", namespacesForSaveArr);
            body.put("player_saved_data", playerSaveData);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = path.toString();
        // hasEncryption only picks the request method; the body is the same either way.
        request.httpMethod = hasEncryption ? 2 : 4;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
    * Posts to the received endpoint of a raid boss entity.
    *
    * @param eventEntityId Target raid boss ID
    * @param names Names sent with the request
    * @param playerSavedData Player saved data as a JSON string
    * @param callback Result of processing
    */
    public static void postEntityReceived(int eventEntityId, String[] names, String playerSavedData, boolean hasEncryption, ResponseCallback callback) {
        try {
            ArgumentValidator.requireNonEmptyStrings(names);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String url = "/v1/raidboss/entity/received";
        JSONObject playerSaveData = null;
        try {
            playerSaveData = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_JSON, null);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("entity_id", eventEntityId);
            JSONArray namespacesArr = new JSONArray();
            for (int i = 0; i < names.length; i++) {
                namespacesArr.put(names[i]);
            }
            // The array is sent under "names", not under a namespaces key.
            body.put("names", namespacesArr);
            body.put("player_saved_data", playerSaveData);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = url;
        request.httpMethod = hasEncryption ? 2 : 4;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
    * It is used for call help to defeat raid boss
    *
    * @param eventEntityId Target raid boss ID
    * @param friendPlayerCount Friend player count; omitted when negative
    * @param otherPlayerCount Other player count; omitted when negative
    * @param namespacesForSave Namespaces for response
    * @param namespaceKeyForHelp Search key
    * @param namespacePrefixId Start of the search range
    * @param namespacePostfixId End of the search range
    * @param callback Result of processing
    */
    public static void requestEntityHelp(int eventEntityId, int friendPlayerCount, int otherPlayerCount, String[] namespacesForSave, String namespaceKeyForHelp, int namespacePrefixId, int namespacePostfixId, ResponseCallback callback) {
        try {
            ArgumentValidator.requireNonNullStrings(namespacesForSave);
            ArgumentValidator.requireNonEmptyString(namespaceKeyForHelp);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String url = "/v2/raidboss/entity/help";
        JSONObject body = new JSONObject();
        try {
            body.put("entity_id", eventEntityId);
            // Negative counts are left out of the body. For example, -1 omits friend_player_count,
            // while 0 is sent.
            if (friendPlayerCount >= 0) {
                body.put("friend_player_count", friendPlayerCount);
            }
            if (otherPlayerCount >= 0) {
                body.put("other_player_count", otherPlayerCount);
            }
            JSONArray namespacesArr = new JSONArray();
            for (int i = 0; i < namespacesForSave.length; i++) {
                namespacesArr.put(namespacesForSave[i]);
            }
            // namespacesForSave goes out under the plain key "namespaces".
            body.put("namespaces", namespacesArr);
            body.put("search_key", namespaceKeyForHelp);
            // The prefix and postfix IDs become the lower and upper bounds of the search range.
            body.put("search_number_from", namespacePrefixId);
            body.put("search_number_to", namespacePostfixId);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }
        SakashoRequest request = new SakashoRequest();
        request.url = url;
        // This endpoint always uses method 1 and has no hasEncryption choice.
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
