// Stand-in game server routes of the request core (session, common response, NG words, web-view
// tokens, log upload), answered from the request and the stand-in's own state; not the real server.
package stubs.server;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.GameServer.Reply;

public final class CoreRoutes {

    private CoreRoutes() {
    }

    /** The posted player_tokens entry of the game (else the first one); null when none is posted. */
    static String postedToken(GameServer.Recorded r, String gameId) throws org.json.JSONException {
        String token = null;
        JSONArray tokens = r.json() instanceof JSONObject ? ((JSONObject) r.json()).optJSONArray("player_tokens") : null;
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            JSONObject entry = tokens.getJSONObject(i);
            if (token == null || entry.optString("game_id").equals(gameId)) {
                token = entry.optString("player_token", null);
            }
        }
        return token;
    }

    public static void install(final GameServer s) {
        // A session for the player of the token sent for the active game (a new player when none).
        s.route("POST", "/v3/token/session", r -> {
            String gameId = TokenRoutes.gameId(r);
            String token = postedToken(r, gameId);
            int playerId = s.playerIdFor(token != null ? token : s.randomToken());
            // Web views open pages under this server's /web unless a test set another base.
            JSONObject setting = s.setting();
            if (!setting.has("web_base_url")) {
                setting.put("web_base_url", s.baseUrl() + "/web");
            }
            JSONObject body = new JSONObject().put("player_id", playerId).put("active_game_id", gameId)
                    .put("setting", setting).put("SAKASHO_CURRENT_DATE_TIME", now())
                    .put("player_account_status", 0);
            return Reply.json(200, body).header("Set-Cookie", "player_session_id=" + s.newSession(playerId) + "; Path=/");
        });
        s.route("GET", "/v1/common_response\\.json", r -> {
            JSONObject body = new JSONObject().put("SAKASHO_CURRENT_DATE_TIME", now());
            if (s.sessionPlayer(r) >= 0) {
                body.put("player_id", s.sessionPlayer(r));
            }
            return Reply.json(200, body);
        });
        s.route("GET", "/v1/ng_words", r ->
                Reply.json(200, new JSONObject().put("ng_words", new JSONArray(s.ngWords())).put("ng_tokens", new JSONArray())));
        // Each target: valid when its text holds none of the NG words, with the words it holds.
        s.route("POST", "/v1/ng_word_validation", r -> {
            JSONObject targets = r.json() instanceof JSONObject ? ((JSONObject) r.json()).optJSONObject("targets") : null;
            if (targets == null) {
                return Reply.error(400, "INVALID_ARGUMENT", "targets missing");
            }
            JSONObject results = new JSONObject();
            for (Iterator<String> keys = targets.keys(); keys.hasNext();) {
                String key = keys.next();
                JSONArray found = new JSONArray();
                for (String word : s.ngWords()) {
                    if (targets.optString(key).contains(word)) {
                        found.put(word);
                    }
                }
                results.put(key, new JSONObject().put("valid", found.length() == 0).put("ng_words", found));
            }
            return Reply.json(200, new JSONObject().put("results", results));
        });
        s.route("POST", "/v1/sss_token/temporary_token", r ->
                Reply.json(200, new JSONObject().put("sss_temporary_token", s.randomToken())));
        s.route("POST", "/v1/sss_token/game_temporary_token", r ->
                Reply.json(200, new JSONObject().put("game_temporary_token", s.randomToken())));
        s.route("POST", "/v1/hadoop_log/multi", r -> Reply.json(200, new JSONObject()));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
