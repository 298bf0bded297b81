/*
 * Static entry points for creating a player, starting a session, logging in through several
 * account types, and reading or writing the stored player token and device name for a game. Most
 * network flows are chains of callbacks. postJson first runs checkStatus, then posts the body with
 * device_name and player_tokens added. PlayerCreateHandler saves the returned token and device
 * name, then calls refreshSession, which logs in and posts to the session endpoint handled by
 * SessionResponseHandler. TokenResponseHandler turns two not-found errors from the status check
 * into an is_created success. Stored values live under SAKASHO_TOKEN_KEY and sakasho_random_uuid.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIs for player token and device name.
 */
public class PlayerTokenApi {
    /** 新規ではない場合の値. */
    private static final int CREATE_NEW_NO = 0;
    /** 新規の場合の値. */
    private static final int CREATE_NEW_YES = 2;

    /** コンストラクタ. */
    private PlayerTokenApi() {
    }

    /**
     * A method to check for server status.
     * @param listener コールバック
     */
    public static void checkStatus(final ResponseCallback listener) {

        // リクエストの生成
        SakashoRequest request = new SakashoRequest();
        // No httpMethod is set here, while the other requests in this class set 1 or 2. The
        // response passes through CookedResponseDelegate and then TokenResponseHandler, which may
        // rewrite not-found errors before listener sees them.
        request.url = "/v1/status";

        // リクエストの送信
        request.send(new CookedResponseDelegate(
                new TokenResponseHandler(listener)));

    }

    /**
     * Create new player.
     *
     * @param callback コールバック
     */
    public static void createPlayer(
            final ResponseCallback callback) {

        // The name is generated before the request, so the value sent as device_name is the same
        // one PlayerCreateHandler saves on success.
        final String randomUuid = SakashoSystem.newDeviceName();

        // 端末名前の作成
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("device_name", randomUuid);
            // player_tokens covers the active game; previous_game_version_info uses the same
            // builder with an empty game id, so its entries depend on what getReadableGameIds
            // returns for an empty string.
            requestBody.put("player_tokens", buildPlayerTokens(SakashoSystem.getActiveGameId()));
            requestBody.put("previous_game_version_info", buildPlayerTokens(""));
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
            return;
        }

        // 端末作成
        SakashoRequest request = new SakashoRequest();
        request.url = "/v1/token/player";
        // The builder calls return a request that is assigned back, and httpMethod and requestBody
        // are set on that returned object.
        request = request.withActiveGameId(SakashoSystem.getActiveGameId())
                .withDeviceData();
        request.httpMethod = 1;
        request.requestBody = new JsonBody(requestBody.toString());

        // sendRaw hands the unparsed response to PlayerCreateHandler, which reads player_token and
        // active_game_id itself.
        request.sendRaw(new PlayerCreateHandler(callback, randomUuid));
    }

    /**
     * 認証取得.
     * @param callback コールバック
     */
    public static void refreshSession(
            final ResponseCallback callback) {
        // A login error arrives through the String overload and goes to callback; a login success
        // posts player_tokens to the session endpoint. callback may be null here: each override
        // checks it, and getResponseCode then returns 0.
        SakashoLogin.login(new ResponseCallback() {

            @Override
            public void onResponse(final int status, final String errorCode, final byte[] data) {
                if (callback != null) {
                    callback.onResponse(status, errorCode, data);
                }
            }

            @Override
            public void onResponse(final int status, final HttpHeader[] headers, final byte[] data) {

                // JSONの組み立て
                JSONObject requestBody = new JSONObject();
                try {
                    // Only games with both a stored token and a device name appear; the session
                    // request body carries this single field.
                    requestBody.put("player_tokens", buildPlayerTokens(SakashoSystem.getActiveGameId()));
                } catch (JSONException e) {
                    ErrorReporter.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
                    return;
                }

                // セッション作成
                SakashoRequest request = new SakashoRequest();
                request.url = "/v3/token/session";
                request = request.withActiveGameId(SakashoSystem.getActiveGameId())
                        .withDeviceData();
                request.httpMethod = 1;
                // SessionResponseHandler parses the session reply and only then passes it on, so
                // callback sees success only after the player id, session id and settings are
                // stored.
                request.requestBody = new JsonBody(requestBody.toString());

                // リクエストの送信
                request.sendRaw(new SessionResponseHandler(callback));
            }

            @Override
            public int getResponseCode() {
                if (callback != null) {
                    return callback.getResponseCode();
                }
                return 0;
            }

        });

    }

    /**
     * Log in with passphrase and original Player ID.
     *
     * 特定のユーザーIDとQRコード用認証キーにより、ログインを行う.
     * @param originalPlayerId   供給元ユーザID
     * @param passphrase 認証キー
     * @param keepOtherPlayerDevices  2プレイヤー同時プレイ用動作をするかしないか
     * @param callback   コールバック
     */
    public static void loginWithPassphrase(final int originalPlayerId,
                                                   final String passphrase,
                                                   final boolean keepOtherPlayerDevices,
                                                   final ResponseCallback callback) {
        // A JSONException while building the body is reported on callback as a message and no
        // request is sent.
        try {
            JSONObject params = new JSONObject();
            params.put("passphrase", passphrase);
            params.put("original_player_id", originalPlayerId);
            params.put("keep_other_player_devices", keepOtherPlayerDevices);
            String url = "/v1/token/passphrase_with_player_id";
            // postJson runs the status check first, then adds device_name and player_tokens to
            // params before posting.
            PlayerTokenApi.postJson(params, url, callback);

        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(
                    callback, "Can't build json object: " + e.getMessage());
        }
    }

    /**
     * Log in with facebook access token.
     *
     * @param accessToken facebook user access token
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     *                               play old player
     * @param callback   コールバック
     */
    public static void loginWithFacebookToken(
            final String accessToken,
            final boolean keepOtherPlayerDevices,
            final ResponseCallback callback) {
        try {
            JSONObject params = new JSONObject();
            params.put("access_token", accessToken);
            params.put("keep_other_player_devices", keepOtherPlayerDevices);
            // Same flow as the passphrase login, with access_token taking the place of the
            // passphrase and player id.
            String url = "/v1/token/facebook";
            PlayerTokenApi.postJson(params, url, callback);

        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(
                    callback, "Can't build json object: " + e.getMessage());
        }
    }

    /**
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     *                               play old player
     * @param callback   コールバック
     */
    public static void loginWithDevice(final boolean keepOtherPlayerDevices,
                                       final ResponseCallback callback) {
        // The whole flow is handed to TwitterLinkManager with the flag and callback unchanged; no
        // request is built here.
        TwitterLinkManager.startTwitterKeepDevicesAuth(keepOtherPlayerDevices, callback);
    }

    /**
     * Twitterトークンを直接渡してユーザを作成する.
     * @param body   設定値Json
     * @param callback   コールバック
     */
    public static void loginWithTwitter(
            final JSONObject body, final ResponseCallback callback) {
        StringBuilder logBuff = new StringBuilder();
        logBuff.append("requestBody ");
        logBuff.append(body.toString());

        String url = "/v1/token/twitter";
        // postJson writes device_name and player_tokens into this same JSONObject, so the caller's
        // body is changed by the call.
        PlayerTokenApi.postJson(body, url, callback);
    }

    /**
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     *                               play old player
     * @param callback   コールバック
     */
    public static void loginWithLegacyDevice(final boolean keepOtherPlayerDevices,
                                             final ResponseCallback callback) {
        // The flow is handed to LineLinkageManager; this class only forwards the flag and
        // callback.
        LineLinkageManager.startAuthWithKeepDevices(keepOtherPlayerDevices, callback);
    }

    /**
     * LINE accountトークンを直接渡してユーザを作成する.
     * @param body 設定値Json
     * @param callback   コールバック
     */
    public static void loginWithLine(
            final JSONObject body, final ResponseCallback callback) {
        StringBuilder logBuff = new StringBuilder();
        logBuff.append("requestBody ");
        logBuff.append(body.toString());

        String url = "/v1/token/line";
        // As with loginWithTwitter, the caller's body object gains device_name and player_tokens
        // before it is posted.
        PlayerTokenApi.postJson(body, url, callback);
    }

    /**
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     *                               play old player
     * @param callback   コールバック
     */
    public static void loginWithLegacyKey(final boolean keepOtherPlayerDevices,
                                          final ResponseCallback callback) {
        // The flow is handed to LineLinkageManager's create-after-login path with the same
        // arguments.
        LineLinkageManager.startCreateAfterLine(keepOtherPlayerDevices, callback);
    }

    /**
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     *                               play old player
     * @param callback   コールバック
     */
    public static void loginWithAccountKey(
            final boolean keepOtherPlayerDevices,
            final ResponseCallback callback) {
        // The flow is handed to FacebookLinkage; the result reaches callback from there.
        FacebookLinkage.startCreatePlayerAuth(keepOtherPlayerDevices, callback);
    }

    /**
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     *                               play old player
     * @param callback   コールバック
     */
    public static void loginWithAccountKeyAlt(
            final boolean keepOtherPlayerDevices,
            final ResponseCallback callback) {
        // Same hand-off as loginWithAccountKey, using the browser variant in FacebookLinkage.
        FacebookLinkage.startCreatePlayerWithBrowser(keepOtherPlayerDevices, callback);
    }

    /**
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     *                               play old player
     * @param callback   コールバック
     */
    public static void loginWithDeviceAlt(
            final boolean keepOtherPlayerDevices,
            final ResponseCallback callback) {
        // Same hand-off as loginWithDevice, using the alternate TwitterLinkManager entry point.
        TwitterLinkManager.startTwitterKeepDevicesAuthAlt(keepOtherPlayerDevices, callback);
    }

    /**
     * Log in with the Facebook information.
     * @param body 設定値Json
     * @param callback   コールバック
     */
    public static void loginWithFacebookV2(
            final JSONObject body, final ResponseCallback callback) {
        StringBuilder logBuff = new StringBuilder();
        logBuff.append("requestBody ");
        logBuff.append(body.toString());

        String url = "/v2/token/facebook";
        // Posts to the v2 Facebook endpoint through postJson, which adds device_name and
        // player_tokens to the caller's body.
        PlayerTokenApi.postJson(body, url, callback);
    }

    /**
     * ユーザをknownAuthenticationApiを呼び出して新規作成する.
     * @param body リクエストボディ
     * @param url knownAuthenticationApi用url
     * @param callback コールバック
     */
    public static void postTokenRequest(
            final JSONObject body,
            final String url,
            final ResponseCallback callback) {
        // Public route into postJson for a url chosen by the caller; the status check and body
        // additions apply the same way.
        PlayerTokenApi.postJson(body, url, callback);
    }

    /**
     * ユーザをknownAuthenticationApiを呼び出して新規作成する.
     * @param body リクエストボディ
     * @param url knownAuthenticationApi用url
     * @param callback コールバック
     */
    private static void postJson(
            final JSONObject body,
            final String url,
            final ResponseCallback callback) {
        // バリデーション
        try {
            if (body.toString() == null) {
                throw new IllegalArgumentException("string validate error, string is null");
            }
        } catch (final IllegalArgumentException e) {

            // エラーイベントの発行
            ErrorReporter.respondWithCode(
                    callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The body is posted only from the success overload. TokenResponseHandler delivers
        // NO_PLAYER_DATA and EXISTING_PLAYER as a 200 success, and for NO_PLAYER_DATA it first
        // deletes local data, so the post still happens in those cases. Any other status error
        // reaches callback through the String overload and nothing is posted.
        checkStatus(new ResponseCallback() {

            @Override
            public void onResponse(final int status, final HttpHeader[] headers, final byte[] data) {
                StringBuilder logBuff = new StringBuilder();
                logBuff.append("createPlayerFrom() requestBody: ");
                logBuff.append(body.toString());
                String randomUuid;

                // 既存の端末名前を利用する
                if (SakashoSystem.getActiveGameStore() != null) {
                    // The stored device name is reused when there is one. A new value from
                    // SakashoSystem.newDeviceName() is used only when nothing is stored.
                    randomUuid = SakashoSystem.loadGameValue("sakasho_random_uuid");
                } else {
                    // With no active game store there is nothing to load, so a fresh name is
                    // generated below.
                    randomUuid = null;
                }

                if (randomUuid == null) {
                    randomUuid = SakashoSystem.newDeviceName();
                }

                try {
                    // These puts replace any device_name or player_tokens keys the caller already
                    // placed in body.
                    body.put("device_name", randomUuid);
                    body.put("player_tokens", buildPlayerTokens(SakashoSystem.getActiveGameId()));
                } catch (JSONException e) {
                    // A failure here ends the chain after the status check has already succeeded;
                    // no creation request is sent.
                    ErrorReporter.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
                    return;
                }

                // 作成
                SakashoRequest request = new SakashoRequest();
                request.url = url;
                request = request.withActiveGameId(SakashoSystem.getActiveGameId())
                        .withDeviceData();
                // This flow uses httpMethod 2, while createPlayer, refreshSession and
                // activateDevice use 1.
                request.httpMethod = 2;
                // The randomUuid given to PlayerCreateHandler is the value sent in this body, so
                // the saved name matches what the server received.
                request.requestBody = new JsonBody(body.toString());

                // リクエストの送信
                request.sendRaw(new PlayerCreateHandler(callback, randomUuid));
            }

            @Override
            public void onResponse(final int status, final String statusString, final byte[] body) {

                // Status errors are forwarded with their code string and body, and dropped when
                // callback is null.
                if (callback != null) {
                    callback.onResponse(status, statusString, body);
                }
            }

            @Override
            public int getResponseCode() {
                if (callback != null) {
                    return callback.getResponseCode();
                }
                return 0;
            }
        });

    }

    /**
     * このアプリから取得できるplayer tokenのデータを作成する.
     * @param activeGameId アクティブゲームID
     * @return "player_tokens" データ
     * @throws JSONException JSONの成形に失敗した
     */
    private static JSONArray buildPlayerTokens(
            final String activeGameId)
            throws JSONException {
        // Collects one entry per game id returned by SakashoSystem.getReadableGameIds(activeGameId). A game that
        // lacks either a token or a device name is skipped, so the array can be empty but never
        // holds a partial entry.
        JSONArray playerTokens = new JSONArray();

        // このアプリから取得できるplayer tokenを探してコピーする
        for (String gameId : SakashoSystem.getReadableGameIds(activeGameId)) {

            // player tokenチェック
            String playerToken = SakashoSystem.loadGameValue(gameId, "SAKASHO_TOKEN_KEY");
            String nullableDeviceName = SakashoSystem.loadGameValue(gameId, "sakasho_random_uuid");

            StringBuilder logBuff = new StringBuilder();
            logBuff.append("gameId=");
            logBuff.append(gameId);
            logBuff.append(", playerToken=");
            logBuff.append(playerToken);
            logBuff.append(", deviceName=");
            logBuff.append(nullableDeviceName);

            if (playerToken == null || nullableDeviceName == null) {
                continue;
            }

            JSONObject tokenEntry = new JSONObject();
            tokenEntry.put("game_id", gameId);
            tokenEntry.put("player_token", playerToken);
            tokenEntry.put("device_name", nullableDeviceName);

            playerTokens.put(tokenEntry);
        }

        // The result holds only complete entries, each with game_id, player_token and device_name,
        // and may be an empty array.
        return playerTokens;
    }

    /**
     * ユーザ情報のバックアップを取る.
     * @param activeGameId アクティブゲームID
     * @return true:成功 false:失敗
     */
    public static boolean backupTokens(final String activeGameId) {

        // バックアップ対象リスト
        List<String> targetList = new ArrayList<String>();
        targetList.add("SAKASHO_TOKEN_KEY");
        targetList.add("sakasho_random_uuid");

        // まず最初にすでにバックアップが取られているかチェックする
        boolean missingBackup = true;
        // missingBackup stays true only when neither key has a .backup value; a single existing
        // backup skips the copy step, so existing backups are not overwritten.
        for (String key : targetList) {
            String backupKey = key + ".backup";
            String backupValue = SakashoSystem.loadGameValue(activeGameId, backupKey);
            if (backupValue != null) {
                missingBackup = false;
            }
        }

        // トークンのバックアップを取っていない場合はオリジナルの値をバックアップに保存する
        if (missingBackup) {

            // トークンのバックアップ取得。
            boolean backupSuccess = true;
            // Both keys are copied under key + ".backup" even after one save fails; a current
            // value that is null is passed to saveGameValue as is.
            for (String key : targetList) {
                String value = SakashoSystem.loadGameValue(activeGameId, key);
                String backupKey = key + ".backup";
                if (!SakashoSystem.saveGameValue(activeGameId, backupKey, value)) {
                    backupSuccess = false;
                }
            }

            // A failed copy returns false before any isBackedUp check runs.
            if (!backupSuccess) {
                return false;
            }
        }

        // SakashoSystem.isBackedUp runs for every key even after one returns false. The result is true only
        // if all calls succeed.
        boolean initialBackupSuccess = true;
        for (String key : targetList) {
            if (!SakashoSystem.isBackedUp(activeGameId, key)) {
                initialBackupSuccess = false;
            }
        }

        // This is true when no copy was needed or every copy succeeded, and isBackedUp then
        // confirmed both keys.
        return initialBackupSuccess;
    }

    /**
     * セッションリセット.
     */
    public static void resetSession() {

        // SakashoSystem.resetLocalSession() runs before the login. Both login results are ignored, so the caller
        // learns nothing about success or failure.
        SakashoSystem.resetLocalSession();

        // ログイン
        SakashoLogin.login(new ResponseCallback() {

            @Override
            public void onResponse(final int status, final String stateMessage, final byte[] data) {
            }

            @Override
            public void onResponse(final int code,
                                   final HttpHeader[] headers,
                                   final byte[] data) {
            }

            @Override
            public int getResponseCode() {
                return 0;
            }
        });

    }

    /**
     * Fetch device name.
     *
     * @param activeGameId アクティブゲームID
     * @param callback コールバック
     */
    public static void fetchDeviceName(final String activeGameId,
                                       final ResponseCallback callback) {
        // A missing value becomes JSONObject.NULL so the key is still written, giving
        // {"device_name":null} rather than an empty object.
        Object deviceName = SakashoSystem.loadGameValue(activeGameId, "sakasho_random_uuid");
        deviceName = (deviceName == null ? JSONObject.NULL : deviceName);
        try {
            JSONObject json = new JSONObject();
            json.put("device_name", deviceName);
            // The answer is delivered synchronously through the success overload with status 200
            // and an empty header array; callback is used without a null check.
            callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[]{}, ByteUtils.toUtf8Bytes(json.toString()));
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
        }
    }

    /**
     * Fetch player token.
     *
     * @param activeGameId アクティブゲームID
     * @param callback コールバック
     */
    public static void fetchUserToken(final String activeGameId,
                                      final ResponseCallback callback) {
        // Same shape as fetchDeviceName, reading SAKASHO_TOKEN_KEY and returning it under
        // user_token.
        Object userToken = SakashoSystem.loadGameValue(activeGameId, "SAKASHO_TOKEN_KEY");
        userToken = (userToken == null ? JSONObject.NULL : userToken);
        try {
            JSONObject json = new JSONObject();
            json.put("user_token", userToken);
            callback.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[]{}, ByteUtils.toUtf8Bytes(json.toString()));
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(callback, ErrorCode.JSON_ERROR, null);
        }
    }

    /**
     * Save device name.
     *
     * @param deviceName 更新後のデバイス名
     * @param activeGameId アクティブゲームID
     */
    public static void saveDeviceName(final String deviceName,
                                      final String activeGameId) {
        // The boolean result of saveGameValue is not passed back to the caller.
        SakashoSystem.saveGameValue(activeGameId, "sakasho_random_uuid", deviceName);
    }

    /**
     * Save user token.
     *
     * @param userToken 更新後のユーザートークン
     * @param activeGameId アクティブゲームID
     */
    public static void saveUserToken(final String userToken,
                                     final String activeGameId) {
        // Writes under the same key that PlayerCreateHandler saves and buildPlayerTokens reads.
        SakashoSystem.saveGameValue(activeGameId, "SAKASHO_TOKEN_KEY", userToken);
    }

    /**
     * Activate device.
     *
     * @param callback コールバック
     */
    public static void activateDevice(final ResponseCallback callback) {
        // Logs in, posts the stored tokens to activate_device, and on success runs checkStatus
        // again. A login error goes to callback. callback must not be null, since several paths
        // below call it without a check.
        SakashoLogin.login(new ResponseCallback() {

            @Override
            public void onResponse(final int status, final String errorCode, final byte[] data) {
                callback.onResponse(status, errorCode, data);
            }

            @Override
            public void onResponse(final int status, final HttpHeader[] headers, final byte[] data) {

                // JSONの組み立て
                JSONObject requestBody = new JSONObject();
                try {
                    // The activation body carries the same player_tokens array that refreshSession
                    // sends.
                    requestBody.put("player_tokens", buildPlayerTokens(SakashoSystem.getActiveGameId()));
                } catch (JSONException e) {
                    ErrorReporter.respondWithMessage(callback, "Can't build json object: " + e.getMessage());
                    return;
                }

                SakashoRequest request = new SakashoRequest();
                request.url = "/v3/token/activate_device";
                request = request.withActiveGameId(SakashoSystem.getActiveGameId())
                        .withDeviceData();
                request.httpMethod = 1;
                request.requestBody = new JsonBody(requestBody.toString());

                // リクエストの送信
                request.sendRaw(new ResponseCallback() {

                    @Override
                    public void onResponse(final int status, final HttpHeader[] headers,
                                           final byte[] data) {
                        // After activation succeeds, checkStatus runs again; callback receives the
                        // status result as filtered by TokenResponseHandler, not the activation
                        // response body.
                        checkStatus(new ResponseCallback() {

                            @Override
                            public void onResponse(final int status, final HttpHeader[] headers,
                                                   final byte[] data) {
                                callback.onResponse(status, headers, data);
                            }

                            @Override
                            public void onResponse(final int status, final String statusString,
                                                   final byte[] statusData) {
                                if (callback != null) {
                                    callback.onResponse(status, statusString, statusData);
                                }
                            }

                            @Override
                            public int getResponseCode() {
                                if (callback != null) {
                                    return callback.getResponseCode();
                                }
                                return 0;
                            }
                        });
                    }

                    @Override
                    public void onResponse(int status, String statusString, byte[] statusData) {
                        // An activation error goes straight to callback and the second status
                        // check is skipped.
                        callback.onResponse(status, statusString, statusData);
                    }

                    @Override
                    public int getResponseCode() {
                        return callback.getResponseCode();
                    }
                });
            }

            @Override
            public int getResponseCode() {
                // The login wrapper reports 0 here instead of asking callback.
                return 0;
            }

        });

    }

    /**
     * @param originalPlayerId target player id
     * @param callback callback
     */
    public static void debugSwitchPlayer(int originalPlayerId, ResponseCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("original_player_id", originalPlayerId);
            String url = "/v1/token/debug_switch_player";
            // Goes through postJson, so the status check runs and device_name and player_tokens
            // are added before posting.
            postJson(json, url, callback);
        } catch (JSONException e) {
            ErrorReporter.respondWithMessage(callback, "Can't make JSON.");
        }
    }

    /**
     * Google sign in with an id token.
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     * play old player
     * @param userToken     id token for Google account
     * @param callback   コールバック
     */
    public static void loginWithGoogle(final boolean keepOtherPlayerDevices,
            final String userToken, final ResponseCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("id_token", userToken);
            json.put("keep_other_player_devices", keepOtherPlayerDevices);
        } catch (JSONException e) {
            // This path reports the bare exception message, without the "Can't build json object"
            // prefix used elsewhere.
            ErrorReporter.respondWithMessage(callback, e.getMessage());
            return;
        }
        String url = "/v1/token/google";
        postJson(json, url, callback);
    }

    /**
     * Google sign in.
     * @param keepOtherPlayerDevices true if the logged-in device is still used as old device to
     * play old player
     * @param callback   コールバック
     */
    public static void createPlayerWithFlag(final boolean keepOtherPlayerDevices,
            final ResponseCallback callback) {
        // A true result ends the call here. callback and keepOtherPlayerDevices are kept in static
        // fields, so a second call before sign-in finishes replaces the first caller's values.
        if (GoogleSignIn.failIfClientIdMissing(callback)) {
            return;
        }
        GoogleSignIn.callback = callback;
        GoogleSignIn.keepOtherPlayerDevices = keepOtherPlayerDevices;
        GoogleSignIn.startSignInActivity("create");
    }

    /**
     * Responds with a not supported error.
     * @param callback   コールバック
     */
    public static void failNotSupported(
            final ResponseCallback callback) {
        ErrorReporter.respondWithCode(callback, ErrorCode.NOT_SUPPORTED, null);
    }

    /**
     * failWithError.
     * @param callback callback
     */
    public static void failWithError(final ResponseCallback callback) {
        // Reports NOT_SUPPORTED just as failNotSupported does.
        ErrorReporter.respondWithCode(callback, ErrorCode.NOT_SUPPORTED, null);
    }

    /**
     * トークン用パーサ.
     */
    static final class TokenResponseHandler implements ResponseCallback {

        /** The flag if the user data has already been deleted. */
        private boolean previousDeleted;

        /** 次段デリゲート. */
        private ResponseCallback delegate;

        /**
         * コンストラクタ.
         * @param parent デリゲート
         */
        public TokenResponseHandler(final ResponseCallback parent) {
            // previousDeleted starts false and no code in this class sets it, so the local-data
            // delete below runs on each NO_PLAYER_DATA response.
            this.delegate = parent;
            this.previousDeleted = false;
        }

        @Override
        public final void onResponse(final int status, final HttpHeader[] headers, final byte[] data) {
            // With no delegate the response is dropped and nothing else happens.
            if (delegate == null) {
                return;
            }

            delegate.onResponse(status, headers, data);
        }

        @Override
        public void onResponse(final int status, final String errorCode, final byte[] data) {
            if (delegate == null) {
                return;
            }

            // resolveErrorCode picks the final code from errorCode and the body; errorJson is the
            // error detail read below for message and active_game_id.
            String resultError = ErrorJsonBuilder.resolveErrorCode(errorCode, data);
            int resultStatus = status;
            JSONObject errorJson = ErrorJsonBuilder.extractErrorDetail(data);

            // not found系の場合
            if (resultError.equals(ErrorCode.NOT_FOUND.code)) {
                // The not-found message is compared against the code strings. For example, a
                // message equal to NO_PLAYER_DATA.code yields that code and its status, and any
                // message that matches none of the three becomes OTHER_NOT_FOUND.
                String errorMessageValue = JsonFieldReader.optStringOr(errorJson, "message", null);

                // not found メッセージからエラー種別を判断する
                if (ErrorCode.NO_PLAYER_DATA.code.equals(errorMessageValue)) {
                    resultError = ErrorCode.NO_PLAYER_DATA.code;
                    resultStatus = ErrorCode.NO_PLAYER_DATA.status;
                } else if (ErrorCode.EXISTING_PLAYER.code.equals(errorMessageValue)) {
                    resultError = ErrorCode.EXISTING_PLAYER.code;
                    resultStatus = ErrorCode.EXISTING_PLAYER.status;
                } else if (ErrorCode.SPECIFIC_NOT_FOUND.code.equals(errorMessageValue)) {
                    resultError = ErrorCode.SPECIFIC_NOT_FOUND.code;
                    resultStatus = ErrorCode.SPECIFIC_NOT_FOUND.status;
                } else {
                    resultError = ErrorCode.OTHER_NOT_FOUND.code;
                    resultStatus = ErrorCode.OTHER_NOT_FOUND.status;
                }

            }

            // These two outcomes are turned into a success: NO_PLAYER_DATA gives is_created 2
            // after clearing local data, and EXISTING_PLAYER gives 0 with no deletion.
            if (resultError.equals(ErrorCode.NO_PLAYER_DATA.code)
                    || resultError.equals(ErrorCode.EXISTING_PLAYER.code)) {
                int createNew = CREATE_NEW_NO;
                if (resultError.equals(ErrorCode.NO_PLAYER_DATA.code)) {
                    createNew = CREATE_NEW_YES;

                    String activeGameIdKey = "active_game_id";
                    String activeGameId = JsonFieldReader.optStringOr(
                            errorJson, activeGameIdKey, null);
                    // Without active_game_id there is no game whose data can be deleted, so
                    // INVALID_RESPONSE is reported with the raw body.
                    if (activeGameId == null) {
                        ErrorReporter.respondWithCode(delegate,
                                ErrorCode.INVALID_RESPONSE,
                                "Illegal JSON response: "
                                + ByteUtils.toUtf8String(data));
                        return;
                    }

                    // Remove all local data.
                    if (!this.previousDeleted) {
                        // If the delete fails, the error is reported and no is_created result is
                        // sent.
                        if (!SakashoSystem.deletePlayerValues(activeGameId)) {
                            ErrorReporter.respondWithMessage(
                                    delegate,
                                    "Unable to delete previous user's data");
                            return;
                        }
                    }
                }
                this.respondWithCreatedFlag(data, createNew);
                return;
            }

            // Every other error, including SPECIFIC_NOT_FOUND and OTHER_NOT_FOUND, passes on with
            // its possibly rewritten status and code.
            this.delegate.onResponse(resultStatus, resultError, data);
        }

        @Override
        public int getResponseCode() {
            if (this.delegate != null) {
                return this.delegate.getResponseCode();
            }
            return 0;
        }

        /**
         * Parses the error body, keeps only keys starting with SAKASHO_, adds is_created and sends
         * the result as a 200 success with no headers. For example, {"message":"x","SAKASHO_A":1}
         * with resultType 2 becomes {"SAKASHO_A":1,"is_created":2}.
         */
        private void respondWithCreatedFlag(
                final byte[] data,
                final int resultType) {
            String responseBody = ByteUtils.toUtf8String(data);
            try {
                JSONObject playerJson = new JSONObject(responseBody);
                JSONArray jsonNames = playerJson.names();
                // Keys are removed while looping, which works because names() returned a separate
                // array before any removal.
                for (int i = 0; i < jsonNames.length(); i++) {
                    String key = jsonNames.getString(i);
                    if (!key.startsWith("SAKASHO_")) {
                        playerJson.remove(key);
                    }
                }

                playerJson.put("is_created", resultType);

                delegate.onResponse(HttpURLConnection.HTTP_OK, new HttpHeader[]{}, ByteUtils.toUtf8Bytes(playerJson.toString()));
            } catch (JSONException e) {
                ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_RESPONSE,
                        "Can't create JSON: " + responseBody);
            }
        }
    }

    /**
     * プレイヤー用パーサ.
     */
    static final class PlayerCreateHandler implements ResponseCallback {

        /** プレイヤー作成レスポンスの中で、ユーザに返して良いフィールドの集合. */
        private static final Set<String> PUBLIC_FIELDS = Collections.unmodifiableSet(
                new HashSet<String>(
                        Arrays.asList(
                                "player_id",
                                "player_account_status")));

        /** 次段デリゲート. */
        private ResponseCallback delegate;

        /** 設定するデバイス名. */
        private String deviceName;

        /**
         * コンストラクタ.
         * @param parent デリゲート
         * @param deviceName 設定するデバイス名
         */
        public PlayerCreateHandler(final ResponseCallback parent,
                final String deviceName) {
            this.delegate = parent;
            this.deviceName = deviceName;
        }

        @Override
        public final void onResponse(final int status, final HttpHeader[] headers, final byte[] body) {
            String responseBody = ByteUtils.toUtf8String(body);

            String playerToken;
            String activeGameId;
            try {
                JSONObject playerJson = new JSONObject(responseBody);
                // Both player_token and active_game_id must be present as strings; otherwise
                // INVALID_RESPONSE is reported with the raw body and nothing is stored.
                playerToken = playerJson.getString("player_token");
                activeGameId = playerJson.getString("active_game_id");
            } catch (JSONException e) {
                ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_RESPONSE,
                        "Can't parse response JSON: " + responseBody);
                return;
            }

            // ユーザ情報を削除
            SakashoSystem.setActiveGameId(activeGameId);
            // Old values for the server's active game are deleted before the new ones are written;
            // if deletion fails, nothing new is saved.
            if (!SakashoSystem.deletePlayerValues(activeGameId)) {
                ErrorReporter.respondWithMessage(
                        delegate, "Can't clear old player values");
                return;
            }

            // ユーザ情報を保存
            if (!SakashoSystem.saveGameValue("SAKASHO_TOKEN_KEY",
                         playerToken)
                        || !SakashoSystem.saveGameValue("sakasho_random_uuid",
                                deviceName)) {

                // ユーザ情報の保存に失敗した場合はユーザ情報をすべて無効化する
                SakashoSystem.removeGameValue("SAKASHO_TOKEN_KEY");
                // Both keys are cleared even when one save succeeded, so neither value is kept
                // without the other.
                SakashoSystem.removeGameValue("sakasho_random_uuid");

                ErrorReporter.respondWithMessage(
                        delegate, "Can't store player token or device name: "
                                  + playerToken + ", " + deviceName);
                return;
            }

            // 認証情報を作成する
            refreshSession(new ResponseCallback() {

                // After the session is created, only player_id and player_account_status from the
                // session response reach the delegate; retainAllowedKeys drops every other field.
                @Override
                public void onResponse(final int status, final HttpHeader[] headers,
                                       final byte[] responseBody) {
                    if (delegate == null) {
                        return;
                    }
                    String responseBodyString = ByteUtils.toUtf8String(responseBody);

                    try {
                        JSONObject bodyJson = JsonFieldReader.retainAllowedKeys(
                                new JSONObject(responseBodyString),
                                PUBLIC_FIELDS);
                        delegate.onResponse(status, headers, ByteUtils.toUtf8Bytes(bodyJson.toString()));
                    } catch (JSONException e) {
                        // A session reply that is not valid JSON is reported as a message
                        // including the raw text.
                        ErrorReporter.respondWithMessage(delegate,
                                "Can't parse response json: " + responseBodyString);
                    }
                }

                @Override
                public void onResponse(final int status, final String errorCode, final byte[] data) {
                    if (delegate != null) {
                        delegate.onResponse(status, errorCode, data);
                    }
                }

                @Override
                public int getResponseCode() {
                    if (delegate != null) {
                        return delegate.getResponseCode();
                    }
                    return 0;
                }
            });
        }

        /**
         * A creation error goes to the delegate unchanged; no values are saved and no session is
         * started.
         */
        @Override
        public void onResponse(final int status, final String errorCode, final byte[] data) {
            if (delegate != null) {
                delegate.onResponse(status, errorCode, data);
            }
        }

        @Override
        public int getResponseCode() {
            if (delegate != null) {
                return delegate.getResponseCode();
            }
            return 0;
        }
    }
}
