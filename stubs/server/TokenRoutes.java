// Stand-in game server routes for player tokens and sign-ins (not the real server): server status,
// device-bound player creation, logins that take over a player by credentials, device activation,
// the Facebook/Twitter/LINE authenticate URLs with their temporary tokens, and account linkages.
// A credential seen for the first time makes a new player; one linked to a player logs into it.
package stubs.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import stubs.server.GameServer.Recorded;
import stubs.server.GameServer.Reply;

public final class TokenRoutes {
    /** Scheme of the app's deep links that authenticate URLs lead back to (the test's or start command's). */
    public static volatile String callbackScheme = "app";

    private TokenRoutes() {
    }

    public static void install(final GameServer s) {
        final Map<Integer, String> playerTokens = new HashMap<>(); // player id -> token
        final Map<String, Integer> accounts = new HashMap<>(); // "service:identity" -> player id
        final Map<String, String[]> temporary = new HashMap<>(); // temporary token -> {service, oauth_token}

        s.route("GET", "/v1/status", r -> {
            if (s.sessionPlayer(r) >= 0) {
                return Reply.json(200, new JSONObject().put("player_id", s.sessionPlayer(r)).put("SAKASHO_CURRENT_DATE_TIME", now()));
            }
            return Reply.json(404, new JSONObject().put("error_code", "NOT_FOUND").put("SAKASHO_CURRENT_DATE_TIME", now())
                    .put("error_detail", new JSONObject().put("message", "NO_PLAYER_DATA").put("active_game_id", gameId(r))));
        });
        s.route("POST", "/v1/token/player", r -> {
            synchronized (playerTokens) {
                String token = s.randomToken();
                playerTokens.put(s.playerIdFor(token), token);
                return tokenReply(r, token);
            }
        });
        // Takes over the player of original_player_id (the stand-in keeps no passphrases: any non-empty one).
        GameServer.Handler byPlayerId = r -> {
            JSONObject body = body(r);
            String token;
            synchronized (playerTokens) {
                token = playerTokens.get(body.optInt("original_player_id", -1));
            }
            if (token == null || (r.path.contains("passphrase") && body.optString("passphrase").isEmpty())) {
                return Reply.error(404, "NOT_FOUND", "no player with that id and passphrase");
            }
            return tokenReply(r, token);
        };
        s.route("PUT", "/v1/token/passphrase_with_player_id", byPlayerId);
        s.route("PUT", "/v1/token/debug_switch_player", byPlayerId);
        // Social and Google logins: the account's linked player, else a new player for the account.
        s.route("PUT", "/v\\d/token/(facebook|twitter|line|google)", r -> {
            String account = account(r, temporary);
            if (account == null) {
                return Reply.error(404, "NOT_FOUND", "unknown or used temporary_token");
            }
            synchronized (playerTokens) {
                Integer player = accounts.get(account);
                String token = player != null ? playerTokens.get(player) : null;
                if (token == null) {
                    token = s.randomToken();
                    player = s.playerIdFor(token);
                    playerTokens.put(player, token);
                    accounts.put(account, player);
                }
                return tokenReply(r, token);
            }
        });
        // Activation opens a session for the player of the posted token, as /v3/token/session does.
        s.route("POST", "/v3/token/activate_device", r -> {
            String token = CoreRoutes.postedToken(r, gameId(r));
            if (token == null) {
                return Reply.error(404, "NOT_FOUND", "no player_token posted");
            }
            return Reply.json(200, new JSONObject())
                    .header("Set-Cookie", "player_session_id=" + s.newSession(s.playerIdFor(token)) + "; Path=/");
        });

        // Authenticate URLs: a temporary token and the link the browser would end on after sign-in.
        s.route("GET", "/v\\d/(facebook|twitter|line)_linkage/authenticate_url", r -> {
            String service = service(r);
            String temporaryToken = s.randomToken();
            String oauthToken = service.equals("twitter") ? s.randomToken() : null;
            synchronized (temporary) {
                temporary.put(temporaryToken, new String[] {service, oauthToken});
            }
            String path = "1".equals(r.param("request_type")) ? "/create_player" : "/linkage";
            String url = callbackScheme + "://" + service + "_callback" + path
                    + (service.equals("facebook") ? "?h=" + s.randomToken() : "");
            return Reply.json(200, new JSONObject().put("temporary_token", temporaryToken)
                    .put("authenticate_url", url).putOpt("oauth_token", oauthToken));
        });
        // Linkages of the session's player: link (POST), status (GET, cacheable), unlink (DELETE).
        s.route(null, "/v\\d/(facebook|twitter|line)_linkage", r -> {
            int player = s.sessionPlayer(r);
            if (player < 0) {
                return Reply.error(401, "UNAUTHORIZED", "no valid player_session_id");
            }
            synchronized (playerTokens) {
                String prefix = service(r) + ":";
                if (r.method.equals("GET")) {
                    return Reply.json(200, new JSONObject().put("is_linked", accounts.entrySet().stream()
                            .anyMatch(e -> e.getKey().startsWith(prefix) && e.getValue() == player)))
                            .header("Cache-Control", "max-age=60");
                }
                String account = r.method.equals("POST") ? account(r, temporary) : null;
                if (r.method.equals("POST") && account == null) {
                    return Reply.error(404, "NOT_FOUND", "unknown or used temporary_token");
                }
                if (account != null && accounts.containsKey(account) && accounts.get(account) != player
                        && !body(r).optBoolean("is_overwritable")) {
                    return Reply.error(409, "CONFLICT", "account linked to another player");
                }
                accounts.entrySet().removeIf(e -> e.getKey().startsWith(prefix) && e.getValue() == player);
                if (account != null) {
                    accounts.put(account, player);
                }
                return Reply.json(200, new JSONObject());
            }
        });
    }

    /** "service:identity" of the credential in the request; null for an unknown or used temporary token. */
    private static String account(Recorded r, Map<String, String[]> temporary) {
        JSONObject body = body(r);
        String service = service(r);
        if (body.has("access_token") || body.has("id_token")) {
            return service + ":" + body.optString("access_token", body.optString("id_token"));
        }
        String[] issued;
        synchronized (temporary) {
            issued = temporary.remove(body.optString("temporary_token"));
        }
        if (issued == null || !issued[0].equals(service)
                || (issued[1] != null && !issued[1].equals(body.optString("oauth_token")))) {
            return null;
        }
        // Facebook's redirect hash names the account; Twitter and LINE sign in a new stand-in account.
        return service + ":" + (body.has("code_hash") ? body.optString("code_hash") : body.optString("temporary_token"));
    }

    private static String service(Recorded r) {
        return r.path.replaceFirst("^/v\\d/(token/)?([a-z]+).*$", "$2");
    }

    private static JSONObject body(Recorded r) {
        return r.json() instanceof JSONObject ? (JSONObject) r.json() : new JSONObject();
    }

    static String gameId(Recorded r) {
        return r.header("X-Sakasho-Active-Gameid") != null ? r.header("X-Sakasho-Active-Gameid") : r.header("X-Sakasho-Gameid");
    }

    private static Reply tokenReply(Recorded r, String token) throws Exception {
        return Reply.json(200, new JSONObject().put("player_token", token).put("active_game_id", gameId(r)));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
