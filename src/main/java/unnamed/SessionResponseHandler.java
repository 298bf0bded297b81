/*
 * Processes a successful session response. It parses the player id, active game id, settings and
 * server time; stores them in request, login and system state; clears every cached response; then
 * forwards the unchanged response to the delegate. A parse failure or a missing session id is
 * reported as INVALID_RESPONSE and stops the chain. Error responses and getResponseCode pass
 * straight through, with 0 when there is no delegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * セッション用パーサ.
 */
final class SessionResponseHandler implements ResponseCallback {

    /** デリゲート. */
    private final ResponseCallback delegate;

    /**
     * コンストラクタ.
     * @param parent デリゲート
     */
    SessionResponseHandler(final ResponseCallback parent) {
        this.delegate = parent;
    }

    @Override
    public void onResponse(final int status, final HttpHeader[] headers, final byte[] data) {
        String body = ByteUtils.toUtf8String(data);

        int playerId;
        String activeGameId;
        JSONObject setting;
        int currentTime;

        try {
            JSONObject sessionJson = new JSONObject(body);
            playerId = sessionJson.getInt("player_id");
            activeGameId = sessionJson.getString("active_game_id");
            setting = sessionJson.getJSONObject("setting");
            // setActiveGameId sits inside the try, so it takes effect even if reading
            // SAKASHO_CURRENT_DATE_TIME then fails.
            SakashoSystem.setActiveGameId(activeGameId);
            currentTime = sessionJson.getInt("SAKASHO_CURRENT_DATE_TIME");
        } catch (JSONException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_RESPONSE,
                    "Can't parse response JSON: " + body);
            return;
        }

        // player idをセットする。
        SakashoRequest.setPlayerId(playerId);

        // セッションIDを取得する
        String sessionId = SakashoRequest.getSessionId();
        // The session id comes from SakashoRequest after the player id is set there, not from this
        // response body.
        if (sessionId == null) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_RESPONSE,
                    "Can't get session id");
            return;
        }

        StringBuilder logBuff2 = new StringBuilder();
        logBuff2.append("player_session_id=\"");
        logBuff2.append(sessionId);
        logBuff2.append("\"");
        SakashoLogin.updateSessionId(sessionId);
        // Cached responses from the previous session are dropped next, so no cached reply outlives
        // the new session.
        SakashoSystem.setServerTime(currentTime);

        // キャッシュを全て削除する
        SocialAccountManager.INSTANCE.clearAll();

        try {
            // A settings error is ignored, so the delegate still receives the response.
            SakashoSystem.setSetting(setting);
        } catch (JSONException e) {
        }

        if (delegate != null) {
            delegate.onResponse(status, headers, data);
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
}
