/*
 * Builds and sends multiplayer and raid boss requests to /v1/vgr/multiplay paths through
 * SakashoRequest. Each static method first validates its arguments; on failure it reports
 * INVALID_ARGUMENT through the ResponseCallback and returns without sending anything. The post
 * methods build a JSONObject body, copying arrays element by element, while getRaidBoss puts
 * everything into the URL. Every send wraps the callback in a CookedResponseDelegate, so the
 * methods return void and results reach the caller only through that callback.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MultiplayApi {

	/**
	 * Sends one raid boss attack; remainingDamage and playerCount go under damage and
	 * attack_player_count, and isCompleted both picks the method code and is sent as replace.
	 */
	public static void postRaidBossAttack(final String entityId, final int remainingDamage, final int playerCount, final String effectDatas, final String[] namespacesForResponse, final String[] namespacesForSave, final String playerData, final String multiplayData, final boolean isCompleted, final ResponseCallback responseCallback) {
		try {
			// entityId, effectDatas, playerData and multiplayData must be non-empty strings, and
			// both namespace arrays must pass requireNonEmptyStrings; remainingDamage and
			// playerCount are not checked, so zero or negative values are sent as given.
			ArgumentValidator.requireNonEmptyString(entityId);
			ArgumentValidator.requireNonEmptyString(effectDatas);
			ArgumentValidator.requireNonEmptyStrings(namespacesForResponse);
			ArgumentValidator.requireNonEmptyStrings(namespacesForSave);
			ArgumentValidator.requireNonEmptyString(playerData);
			ArgumentValidator.requireNonEmptyString(multiplayData);
		} catch (IllegalArgumentException e) {
			ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/vgr/multiplay/raidbosses");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("entity_id", entityId);
			jsonObject.put("damage", remainingDamage);
			jsonObject.put("attack_player_count", playerCount);
			jsonObject.put("effect_datas", effectDatas);
			// Arrays are copied in order, so duplicates are kept; effectDatas, playerData and
			// multiplayData stay plain strings rather than parsed JSON.
			JSONArray namespacesForResponseArray = new JSONArray();
			for (int i = 0; i < namespacesForResponse.length; i++) {
				namespacesForResponseArray.put(namespacesForResponse[i]);
			}
			jsonObject.put("namespaces_for_response", namespacesForResponseArray);
			JSONArray namespacesForSaveArray = new JSONArray();
			for (int i = 0; i < namespacesForSave.length; i++) {
				namespacesForSaveArray.put(namespacesForSave[i]);
			}
			jsonObject.put("namespaces_for_save", namespacesForSaveArray);
			jsonObject.put("player_data", playerData);
			jsonObject.put("multiplay_data", multiplayData);
			jsonObject.put("replace", isCompleted);
		} catch (JSONException e) {
			ErrorReporter.respondWithMessage(responseCallback, "Can't make JSON.");
			return;
		}
		SakashoRequest request = new SakashoRequest();
		request.url = urlBuilder.toString();
		// A true isCompleted selects method code 2 and a false one selects 4; postMultiplayResult
		// uses the same mapping.
		request.httpMethod = (isCompleted) ? 2 : 4;
		request.requestBody = new CookedRequestBody(jsonObject.toString());
		request.send(new CookedResponseDelegate(responseCallback));
	}

	/**
	 * Posts the unique keys and guest player ids as two JSON arrays to /v1/vgr/multiplay with
	 * method code 1.
	 */
	public static void postMultiplayRegistration(final String[] uniqueKeys, final int[] guestPlayerIds, final ResponseCallback responseCallback) {
		try {
			ArgumentValidator.requireNonEmptyStrings(uniqueKeys);
			// Guest ids are checked only by requireNonNullInts, so their values, including zero or
			// duplicates, pass through unchanged.
			ArgumentValidator.requireNonNullInts(guestPlayerIds);
		} catch (IllegalArgumentException e) {
			ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/vgr/multiplay");
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray uniqueKeysArray = new JSONArray();
			for (int i = 0; i < uniqueKeys.length; i++) {
				uniqueKeysArray.put(uniqueKeys[i]);
			}
			jsonObject.put("unique_keys", uniqueKeysArray);
			JSONArray guestPlayerIdsArray = new JSONArray();
			for (int i = 0; i < guestPlayerIds.length; i++) {
				guestPlayerIdsArray.put(guestPlayerIds[i]);
			}
			jsonObject.put("guest_player_ids", guestPlayerIdsArray);
		} catch (JSONException e) {
			ErrorReporter.respondWithMessage(responseCallback, "Can't make JSON.");
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.url = urlBuilder.toString();
		request.httpMethod = 1;
		request.requestBody = new CookedRequestBody(jsonObject.toString());
		request.send(new CookedResponseDelegate(responseCallback));
	}

	public static void postMultiplayResult(final String[] names, final String playerSavedData, final boolean isCompleted, final String clientResult, final ResponseCallback responseCallback) {
		try {
			// Only names is validated here; the two JSON strings are checked later by parsing
			// them.
			ArgumentValidator.requireNonEmptyStrings(names);
		} catch (IllegalArgumentException e) {
			ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/vgr/multiplay");
		// playerSavedData and clientResult must each parse as a JSON object, or INVALID_JSON is
		// reported and nothing is sent; the parsed objects are nested in the body, unlike the
		// string fields of postRaidBossAttack.
		JSONObject playerSavedDataObject = null;
		try {
			playerSavedDataObject = new JSONObject(playerSavedData);
		} catch (JSONException e) {
			ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_JSON, null);
			return;
		}
		JSONObject clientResultObject = null;
		try {
			clientResultObject = new JSONObject(clientResult);
		} catch (JSONException e) {
			ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_JSON, null);
			return;
		}
		
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray namesArray = new JSONArray();
			for (int i = 0; i < names.length; i++) {
				namesArray.put(names[i]);
			}
			jsonObject.put("names", namesArray);
			jsonObject.put("player_saved_data", playerSavedDataObject);
			jsonObject.put("client_result", clientResultObject);
		} catch (JSONException e) {
			ErrorReporter.respondWithMessage(responseCallback, "Can't make JSON.");
			return;
		}
		
		SakashoRequest request = new SakashoRequest();
		request.url = urlBuilder.toString();
		// This uses the same mapping as postRaidBossAttack, but here the flag itself is not placed
		// in the body.
		request.httpMethod = (isCompleted) ? 2 : 4;
		request.requestBody = new CookedRequestBody(jsonObject.toString());
		request.send(new CookedResponseDelegate(responseCallback));
	}

	public static void getRaidBoss(final String[] entityIds, final String[] namespaces, final ResponseCallback responseCallback) {
		try {
			ArgumentValidator.requireNonEmptyStrings(entityIds);
			// Namespaces only need non-null entries, while entity ids must be non-empty.
			ArgumentValidator.requireNonNullStrings(namespaces);
		} catch (IllegalArgumentException e) {
			ErrorReporter.respondWithCode(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		// Both lists are joined with commas through UrlParams.joinUrlEncoded and carried in the
		// path and query, since this request has no body.
		String encodedEntityIds = UrlParams.joinUrlEncoded(entityIds, ",");
		String encodedNamespaces = UrlParams.joinUrlEncoded(namespaces, ",");
		
		SakashoRequest request = new SakashoRequest();
		request.url = "/v1/vgr/multiplay/raidbosses/" + encodedEntityIds + "?namespaces=" + encodedNamespaces;
		// Method code 0 is used, and no requestBody is set.
		request.httpMethod = 0;
		request.send(new CookedResponseDelegate(responseCallback));
	}
}
