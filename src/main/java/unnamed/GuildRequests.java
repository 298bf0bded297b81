/*
 * Sends guild requests: reordering members, reading named guild data and saving bulk guild data.
 * Each method first checks its required arrays or strings with ArgumentValidator and reports a
 * failure as INVALID_ARGUMENT without sending. Names that go into a URL are URL-encoded one by one
 * and joined with commas, while JSON bodies carry values as given. Requests go out through
 * SakashoRequest with the callback wrapped in a CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Guild系のAPI.
 */
public final class GuildRequests {
    /**
     * guild/member/orderを呼び出し、ギルドメンバーの並び順を変更する.
     *
     * @param memberPlayerIds  並び替えるメンバーのプレイヤーID.
     * @param index            並び替え先の位置.
     * @param callback         コールバック関数.
     */
    public static void updateMemberOrder(
            final int []memberPlayerIds,
            final int index,
            final ResponseCallback callback) {
        // Only emptiness is checked; duplicate or negative ids and any index value are passed to
        // the server unchanged.
        try {
            // 未設定または空の配列は不正
            ArgumentValidator.requireNonEmptyInts(memberPlayerIds);
        } catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }


        // URLを作成する.
        final StringBuilder url = new StringBuilder()
                .append("/v1/guild/member/order");

        // 入力された値を使用してリクエストのbodyを作成する.
        final JSONObject json;
        // For ids {5, 8} and index 0 the body is {"member_player_ids":[5,8],"index":0}, keeping
        // the array order.
        json = new JSONObject();
        try {
            final JSONArray array = new JSONArray();
            for (int i = 0; i < memberPlayerIds.length; i++) {
                array.put(memberPlayerIds[i]);
            }
            json.put("member_player_ids", array);
            json.put("index", index);

        } catch (final JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        // リクエストを行う.
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url.toString();
        // Reordering uses httpMethod 2, as the bulk save below does.
        sakashoRequest.httpMethod = 2;
        sakashoRequest.requestBody = new CookedRequestBody(json.toString());
        sakashoRequest.send(new CookedResponseDelegate(callback));
    }

    /**
     * GetGuildData Request API.
     * guild/{guild_id}/data/{dataNames}を呼び出してguildデータを取得する.
     *
     * @param guild_id  ギルドID.
     * @param dataNames 取得するギルドデータの名前.
     * @param callback  コールバック関数.
     */
    public static void getGuildData(final int guild_id, final String dataNames[],
                                    final ResponseCallback callback) {
        try {
            // カンマ区切りで複数設定可能な項目が未設定の場合は不正
            ArgumentValidator.requireNonEmptyStrings(dataNames);
        } catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URLを作成する.
        final String pid = "/" + String.valueOf(guild_id);
        // Each name is encoded before joining, so a comma inside a name becomes %2C and cannot be
        // read as a separator; {"a", "b c"} with guild 7 gives "/v1/guild/7/data/a,b+c".
        final String escapedDataNames = UrlParams.joinUrlEncoded(dataNames, ",");

        // リクエストを行う.
        final SakashoRequest request = new SakashoRequest();
        request.url = "/v1/guild" + pid + "/data/" + escapedDataNames;
        request.httpMethod = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * guild/me/bulk_data/"dataName"を呼び出し、自身の所属するギルドのギルドデータを設定する.
     *
     * @param dataNames        保存するギルドデータの名前.
     * @param data             ギルドデータ本体.
     * @param callback         コールバック関数.
     */
    public static void saveGuildBulkData(
            final String[] dataNames,
            final String data,
            final ResponseCallback callback) {
        try {
            // カンマ区切りで複数設定可能な項目・dataのいずれが未設定の場合も不正
            ArgumentValidator.requireNonEmptyStrings(dataNames);
            // data must be a non-empty string. It is stored as a JSON string value under
            // guild_data and is not parsed as JSON.
            ArgumentValidator.requireNonEmptyString(data);
        } catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URLを作成する.
        final StringBuilder url = new StringBuilder()
                .append("/v1/guild/me/bulk_data")
                .append("/")
                .append(UrlParams.joinUrlEncoded(dataNames, ","));

        // 入力された値を使用してリクエストのbodyを作成する.
        final JSONObject json;
        json = new JSONObject();
        try {
            json.put("guild_data", data);
        } catch (final JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        // リクエストを行う.
        final SakashoRequest sakashoRequest = new SakashoRequest();
        sakashoRequest.url = url.toString();
        sakashoRequest.httpMethod = 2;
        sakashoRequest.requestBody = new CookedRequestBody(json.toString());
        sakashoRequest.send(new CookedResponseDelegate(callback));
    }
}
