/*
 * Builds the daily achievement requests: fetching by unique keys, delivering keys, and saving
 * player data against assessment IDs. Each method first validates its inputs. A failed check
 * reports INVALID_ARGUMENT through the callback and returns without sending. Otherwise the method
 * fills a fresh request with a path, a numeric method code and, for delivery and save, a JSON
 * body. It then sends the request with the callback wrapped in a response delegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日替わりミッション基本API
 */
public final class DailyAchievementApi {
    /**
     * 日替わりミッションを取得します
     *
     * @param uniqueKeys ユニークキーのリスト
     * @param callback   レスポンス処理
     */
    public static void fetchAchievements(String[] uniqueKeys, unnamed.ResponseCallback callback) {
        try {
            // Any IllegalArgumentException from this check becomes an INVALID_ARGUMENT callback,
            // and no request is made.
            unnamed.ArgumentValidator.requireNonEmptyStrings(uniqueKeys);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The keys are joined with commas into one path segment after encoding, so the whole key
        // list travels in the URL rather than in a body.
        String encodedKeys = unnamed.UrlParams.joinUrlEncoded(uniqueKeys, ",");

        SakashoRequest sr = new SakashoRequest();
        sr.url = "/v1/daily_achievements/" + encodedKeys;
        // Method code 0 with no request body, the same code used by the payment history and
        // purchased-count lookups.
        sr.httpMethod = 0;
        sr.send(new CookedResponseDelegate(callback));
    }

    /**
     * 日替わりミッションのデリバリを行います
     * @param uniqueKeys ユニークキーのリスト
     * @param callback レスポンス処理
     */
    public static void postAchievements(String[] uniqueKeys, unnamed.ResponseCallback callback) {
        try {
            unnamed.ArgumentValidator.requireNonEmptyStrings(uniqueKeys);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Unlike fetchAchievements, the path carries no key segment; the keys go in the JSON body
        // instead.
        StringBuilder url = new StringBuilder("/v1/daily_achievements");

        JSONObject body = new JSONObject();
        try {
            JSONArray keysArray = new JSONArray();
            // Array order is kept, so the body reads {"unique_keys":[k0,k1,...]} in the caller's
            // order.
            for (int i = 0; i < uniqueKeys.length; i++) {
                keysArray.put(uniqueKeys[i]);
            }
            body.put("unique_keys", keysArray);
        } catch (JSONException e) {
            // A JSON build failure is reported as a plain message rather than an error code.
            unnamed.ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        SakashoRequest sr = new SakashoRequest();
        sr.url = url.toString();
        sr.httpMethod = 1;
        sr.requestBody = new CookedRequestBody(body.toString());
        sr.send(new CookedResponseDelegate(callback));
    }

    /**
     * プレイヤーの日替わりミッション情報を保存します
     *
     * @param uniqueKeys      ユニークキーのリスト
     * @param assessmentIds   URL に含める ID のリスト
     * @param playerSavedData プレイヤーセーブデータ（JSON 文字列）
     * @param asReceived      as_received として送信するフラグ
     * @param markAsSaved     true の場合はメソッド 2、false の場合はメソッド 4 でリクエストします。
     * @param callback        レスポンス処理
     */
    public static void savePlayerAchievements(
            String[] uniqueKeys, String[] assessmentIds,
            String playerSavedData, boolean asReceived, boolean markAsSaved, unnamed.ResponseCallback callback) {

        // Declared outside the try so the parsed save data is still in scope when the body is
        // built below.
        JSONObject dataObject;
        try {
            unnamed.ArgumentValidator.requireNonEmptyStrings(uniqueKeys);
            unnamed.ArgumentValidator.requireNonEmptyStrings(assessmentIds);
            unnamed.ArgumentValidator.requireNonEmptyString(playerSavedData);

            // The saved data must parse as a JSON object; malformed text or a top-level array
            // throws JSONException, which gets the same INVALID_ARGUMENT answer as a failed check.
            dataObject = new JSONObject(playerSavedData);
        } catch (IllegalArgumentException e) {
            unnamed.ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (JSONException e) {
            unnamed.ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Assessment IDs go into the path, while unique keys go into the body.
        String encodedIds = unnamed.UrlParams.joinUrlEncoded(assessmentIds, ",");

        StringBuilder url = new StringBuilder("/v1/player");
        url.append("/").append(encodedIds);
        url.append("/daily_achievements");
        // For IDs x and y the URL becomes /v1/player/x,y/daily_achievements?dont_delete=true.
        url.append("?dont_delete=true");

        JSONObject body = new JSONObject();
        // Set in both branches below, and the catch returns, so it is definitely assigned before
        // use.
        int httpMethod;
        try {
            JSONArray keysArray = new JSONArray();
            for (int i = 0; i < uniqueKeys.length; i++) {
                keysArray.put(uniqueKeys[i]);
            }
            body.put("unique_keys", keysArray);
            // The save data is nested as a parsed object, not as the original string.
            body.put("player_saved_data", dataObject);
            body.put("as_received", asReceived);
            if (markAsSaved) {
                httpMethod = 2;
            } else {
                httpMethod = 4;
            }
        } catch (JSONException e) {
            unnamed.ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        SakashoRequest sr = new SakashoRequest();
        sr.url = url.toString();
        sr.httpMethod = httpMethod;
        sr.requestBody = new CookedRequestBody(body.toString());
        sr.send(new CookedResponseDelegate(callback));
    }
}
