/*
 * Sends three stationary raid boss requests: a help call, a received report and an attack. Each
 * method first validates its string arrays and reports INVALID_ARGUMENT on rejection. It then
 * parses any JSON-string arguments, reporting INVALID_JSON, and builds the body, reporting "Can't
 * make JSON." if that fails. Finally it sends a SakashoRequest whose response goes straight to the
 * callback. The help call uses method code 1; the other two use 2 when hasEncryption is true and 4
 * otherwise.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StationaryRaidbossApi {
    /**
     * A negative friendPlayerCount leaves out the optional player_count key, e.g. -1 sends only
     * entity_id and namespaces, while 0 is sent.
     */
    public static void requestStationaryEntityHelp(
        int eventEntityId,
        int friendPlayerCount,
        String[] namespacesForSave,
        ResponseCallback callback) {

        try {
            // Rejection surfaces as IllegalArgumentException, reported before anything is built.
            ArgumentValidator.requireNonNullStrings(namespacesForSave);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String url = "/v2/stationary_raidboss/entity/help";

        JSONObject body = new JSONObject();

        try {
            body.put("entity_id", eventEntityId);
            if (friendPlayerCount >= 0) {
                // optional
                body.put("player_count", friendPlayerCount);
            }

            JSONArray namespacesArr = new JSONArray();
            // Namespaces keep their given order in the JSON array.
            for (int i = 0; i < namespacesForSave.length; i++) {
                namespacesArr.put(namespacesForSave[i]);
            }
            body.put("namespaces", namespacesArr);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.url = url;
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Reports received items; the names go in the body under "names" alongside the parsed save
     * data.
     */
    public static void postStationaryEntityReceived(
        int eventEntityId,
        String[] names,
        String playerSavedData,
        boolean hasEncryption,
        ResponseCallback callback) {

        try {
            // Uses the non-empty check, unlike the non-null check used for the help call's
            // namespaces.
            ArgumentValidator.requireNonEmptyStrings(names);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String url = "/v1/stationary_raidboss/entity/received";

        JSONObject playerSaveData = null;
        try {
            // The text must be a JSON object, e.g. "[1]" or malformed text gives INVALID_JSON
            // before any body is built.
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
            body.put("names", namespacesArr);

            body.put("player_saved_data", playerSaveData);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.url = url;
        // The same data goes to the same URL; only the method code depends on hasEncryption.
        request.httpMethod = hasEncryption ? 2 : 4;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Attack request; both JSON-string arguments are nested as objects in the body.
     */
    public static void postStationaryEntity(
        int eventEntityId,
        int damage,
        int attackPlayerCount,
        int effectId,
        int numberOfTimes,
        int durationSeconds,
        String[] namespacesForResponse,
        String[] namespacesForSave,
        String playerSavedData,
        String attackDataForEncryptedAPI,
        boolean hasEncryption,
        ResponseCallback callback) {

        try {
            ArgumentValidator.requireNonNullStrings(namespacesForResponse);
            ArgumentValidator.requireNonEmptyStrings(namespacesForSave);
        } catch (IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();

        // Negative damage is rejected, so damage 0 is the smallest value sent.
        if (damage < 0) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        path.append("/v1/stationary_raidboss/entity");

        JSONObject playerSaveData = null;
        JSONObject attackDataForEncryptedAPIJsonObj = null;
        // Both strings are parsed in one try, so a failure in either gives the same INVALID_JSON
        // with no hint of which.
        try {
            playerSaveData = new JSONObject(playerSavedData);
            attackDataForEncryptedAPIJsonObj = new JSONObject(attackDataForEncryptedAPI);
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

            // The parsed attack data is nested as an object under attack_data, next to
            // player_saved_data.
            body.put("attack_data", attackDataForEncryptedAPIJsonObj);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.url = path.toString();
        // Method code 2 with hasEncryption, otherwise 4.
        request.httpMethod = hasEncryption ? 2 : 4;
        request.requestBody = new CookedRequestBody(body.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
