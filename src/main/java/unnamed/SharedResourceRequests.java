/*
 * Sends shared-resource requests: looking up unique keys for a player and posting a message to a
 * shared resource. Both methods validate their required strings with ArgumentValidator and, on
 * failure, answer INVALID_ARGUMENT without sending. getUniqueKeys puts URL-encoded names in the
 * path, while sendSharedMessage puts the raw names in a JSON body alongside parsed player data.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザ間共有リソース系のAPI.
 */
public final class SharedResourceRequests {
    /**
     * UniqueKeys Request API.
     * shared_resources/unique_keys/{player_id}/{resourceNames}を呼び出してshared_resourcesの検索を行う.
     *
     * @param player_id      対象のID.
     * @param resourceNames  検索するリソースデータ名.
     * @param callback       コールバック関数.
     */
    public static void getUniqueKeys(final int player_id, final String resourceNames[],
                                     final ResponseCallback callback) {
        try {
            // カンマ区切りで複数設定可能な項目が未設定の場合は不正
            ArgumentValidator.requireNonEmptyStrings(resourceNames);
        } catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URLを作成する.
        final String pid = "/" + String.valueOf(player_id);
        final String escapedresourceNames = UrlParams.joinUrlEncoded(resourceNames, ",");

        // リクエストを行う.
        final SakashoRequest request = new SakashoRequest();
        request.url = "/v1/shared_resources/unique_keys" + pid + "/" + escapedresourceNames;
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * SendSharedMessage Request API
     * /v1/shared_resources/{shared_resource_id}/messages
     * にmessageを送る.
     *
     * @param id                    共有リソースID.
     * @param messagePrefix         送信するmessage値.
     * @param resourceNames         送信先リソースデータ名.
     * @param playerSavedData       player_saved_dataの指定.
     * @param useFcm                リクエスト方式の切り替え.
     * @param callback              コールバック関数.
     */
    public static void sendSharedMessage(
            final int id,
            final String messagePrefix,
            final String [] resourceNames,
            final String playerSavedData,
            final boolean useFcm,
            final ResponseCallback callback) {
        try {
            ArgumentValidator.requireNonEmptyString(messagePrefix);
            ArgumentValidator.requireNonEmptyStrings(resourceNames);
        } catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // id is not range-checked; id 6 gives "/v1/shared_resources/6/messages".
        final StringBuilder url = new StringBuilder()
                .append("/v1/shared_resources")
                .append("/" + String.valueOf(id))
                .append("/messages");

        final JSONObject playerSavedDataJson;
        try {
            // playerSavedData must be JSON object text, and anything else is reported as
            // INVALID_JSON, a different code from the argument checks above. The parsed value is
            // embedded as a nested object rather than a string.
            playerSavedDataJson = new JSONObject(playerSavedData);
        } catch (final JSONException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_JSON, null);
            return;
        }

        final JSONObject json = new JSONObject();
        try {
            json.put("message_value", messagePrefix);

            // JSONArrayでサーバに投げる
            final JSONArray resourceNamesJsonArray = new JSONArray();
            // Names go into the body unencoded and in order, unlike the comma-joined path form
            // that getUniqueKeys uses.
            for (int i = 0; i < resourceNames.length; ++i) {
                resourceNamesJsonArray.put(resourceNames[i]);
            }
            json.put("names", resourceNamesJsonArray);
            json.put("player_saved_data", playerSavedDataJson);
        } catch (final JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        // リクエストを行う.
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url.toString();
        // useFcm only picks the httpMethod value, 2 when true and 4 otherwise; the URL and body
        // are the same either way.
        sakashoRequest.httpMethod = useFcm ? 2 : 4;
        sakashoRequest.requestBody = new CookedRequestBody(json.toString());
        sakashoRequest.send(new CookedResponseDelegate(callback));
    }
}
