package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

@RunWith(RobolectricTestRunner.class)
public class PlayerTokenTest {
    private static final String GAME = NativeGame.GAME_ID;
    private GameServer server;

    @Before
    public void setUp() {
        Activity activity = NativeGame.start();
        server = NativeGame.server();
        // A dotted host, as CoreSessionTest: logging in really drops the session cookie.
        SakashoRequest.initialize2(activity, GAME, "G2-test/1.0", DeviceInfoJson.buildDeviceInfo(activity),
                server.baseUrl().replace("//localhost", "//127.0.0.1"), server.certificateBks(NativeGame.KEY_STORE_PASSWORD));
    }

    /**
     * Takes the API as a consumer of its callback, so a method reference or a lambda with bound
     * arguments can be passed.
     */
    private static Reply call(java.util.function.Consumer<ResponseCallback> api) {
        Reply reply = new Reply();
        api.accept(reply);
        return NativeGame.await(reply);
    }

    private static String stored(String gameId, String key) {
        Reply reply = new Reply();
        if (key.equals("user_token")) {
            PlayerTokenApi.fetchUserToken(gameId, reply);
        } else {
            PlayerTokenApi.fetchDeviceName(gameId, reply);
        }
        // The reply is read without awaiting, so this relies on the fetch answering before it
        // returns; a JSON null becomes Java null so tests can compare against null.
        return reply.json().isNull(key) ? null : reply.json().optString(key);
    }

    @Test
    public void statusWithoutPlayerDataClearsThePreviousUserAndAnswersCreated() throws Exception {
        PlayerTokenApi.saveUserToken("previous-token", GAME);
        // The backup is taken before the status check, so the check below can show that the stored
        // token goes while its backup stays.
        assertTrue(PlayerTokenApi.backupTokens(GAME));
        Reply reply = call(PlayerTokenApi::checkStatus);

        assertFalse(reply.error);
        assertEquals(200, reply.status);
        // With no player data on the server, the answer is success with is_created 2, and the
        // previous user's token is cleared.
        assertEquals(2, reply.json().getInt("is_created"));
        assertTrue(reply.json().has("SAKASHO_CURRENT_DATE_TIME"));
        assertFalse(reply.json().has("error_code"));
        assertEquals(null, stored(GAME, "user_token"));
        assertEquals("previous-token", SakashoSystem.loadGameValue(GAME, "SAKASHO_TOKEN_KEY.backup"));
    }

    @Test
    public void anExistingPlayerAnswersNotCreatedAndKeepsTheStore() throws Exception {
        PlayerTokenApi.saveUserToken("kept-token", GAME);
        // A 404 whose message is EXISTING_PLAYER is turned into a 200 answer with is_created 0,
        // and the stored token is left alone.
        server.failNext("/v1/status", 404, "NOT_FOUND", "EXISTING_PLAYER");
        Reply reply = call(PlayerTokenApi::checkStatus);

        assertEquals(200, reply.status);
        assertEquals(0, reply.json().getInt("is_created"));
        assertEquals("kept-token", stored(GAME, "user_token"));
    }

    @Test
    public void otherNotFoundKindsStayErrors() throws Exception {
        // The failures are used in the order they were queued, one per call: the first call gets
        // SPECIFIC_NOT_FOUND, the second the unknown message and the third NO_PLAYER_DATA.
        server.failNext("/v1/status", 404, "NOT_FOUND", "SPECIFIC_NOT_FOUND");
        server.failNext("/v1/status", 404, "NOT_FOUND", "something else");
        server.failNext("/v1/status", 404, "NOT_FOUND", "NO_PLAYER_DATA");
        Reply specific = call(PlayerTokenApi::checkStatus);
        Reply other = call(PlayerTokenApi::checkStatus);
        Reply noGameId = call(PlayerTokenApi::checkStatus);

        assertEquals(ErrorCode.SPECIFIC_NOT_FOUND.status, specific.status);
        assertEquals("SPECIFIC_NOT_FOUND", specific.message);
        assertEquals(ErrorCode.OTHER_NOT_FOUND.status, other.status);
        // A 404 NO_PLAYER_DATA here ends up as INVALID_RESPONSE, not as a not-found code.
        assertEquals(ErrorCode.INVALID_RESPONSE.status, noGameId.status);
    }

    @Test
    public void createPlayerStoresTokenAndDeviceNameAndOpensASession() throws Exception {
        PlayerTokenApi.saveUserToken("sibling-token", "sibling-game");
        PlayerTokenApi.saveDeviceName("sibling-device", "sibling-game");
        Reply reply = call(PlayerTokenApi::createPlayer);

        JSONObject sent = (JSONObject) server.last("/v1/token/player").json();
        JSONArray tokens = sent.getJSONArray("player_tokens");
        // Tokens stored for other games go along in player_tokens; the sibling game's entry is the
        // last one.
        assertEquals("sibling-game", tokens.getJSONObject(tokens.length() - 1).getString("game_id"));
        assertFalse(reply.error);
        assertTrue(reply.json().has("player_account_status"));
        assertFalse(reply.json().has("setting"));
        assertEquals(sent.getString("device_name"), stored(GAME, "device_name"));
        // The stored token maps on the server to the player id that was answered, so the right
        // token was saved.
        assertEquals(reply.json().getInt("player_id"), server.playerIdFor(stored(GAME, "user_token")));
        assertNotNull(server.last("/v3/token/session"));
        assertEquals(200, call(PlayerTokenApi::checkStatus).status);
    }

    @Test
    public void passphraseLoginChecksStatusThenTakesOverThePlayer() throws Exception {
        int original = call(PlayerTokenApi::createPlayer).json().getInt("player_id");
        String device = stored(GAME, "device_name");
        PlayerTokenApi.saveUserToken("token-of-another-player", GAME);
        // Clearing the log makes requests().get(0) the first request of the login, which must be
        // the status check.
        server.clear();
        Reply reply = call(cb -> PlayerTokenApi.loginWithPassphrase(original, "secret", true, cb));

        assertEquals("/v1/status", server.requests().get(0).path);
        GameServer.Recorded put = server.last("/v1/token/passphrase_with_player_id");
        assertEquals("PUT", put.method);
        JSONObject sent = (JSONObject) put.json();
        assertEquals(device, sent.getString("device_name"));
        assertTrue(sent.getBoolean("keep_other_player_devices"));
        // The token stored locally, even though it belongs to another player, is sent along so the
        // server can take over from it.
        assertEquals("token-of-another-player", sent.getJSONArray("player_tokens").getJSONObject(0).getString("player_token"));
        assertEquals(original, reply.json().getInt("player_id"));
        assertEquals(original, server.playerIdFor(stored(GAME, "user_token")));
    }

    @Test
    public void credentialLoginsOnANewDevicePutToTheirPaths() throws Exception {
        Reply facebook = call(cb -> PlayerTokenApi.loginWithFacebookToken("fb-access", false, cb));
        Reply again = call(cb -> PlayerTokenApi.loginWithFacebookToken("fb-access", false, cb));
        // 99999 is an id the server does not know, so the switch must answer an error.
        Reply unknown = call(cb -> PlayerTokenApi.debugSwitchPlayer(99999, cb));

        assertEquals("PUT", server.last("/v1/token/facebook").method);
        assertEquals(facebook.json().getInt("player_id"), again.json().getInt("player_id"));
        assertTrue(unknown.error);
        assertEquals("/v1/token/debug_switch_player", server.last().path);
    }

    @Test
    public void sessionsRefreshResetAndActivate() throws Exception {
        int player = call(PlayerTokenApi::createPlayer).json().getInt("player_id");
        server.setting("web_base_url", "https://web.example");
        Reply refreshed = call(PlayerTokenApi::refreshSession);
        assertEquals(player, refreshed.json().getInt("player_id"));
        // A refresh copies the server's web_base_url setting into SakashoSystem; resetSession then
        // sets it to the empty string.
        assertEquals("https://web.example", SakashoSystem.getWebBaseUrl());

        PlayerTokenApi.resetSession();
        assertEquals("", SakashoSystem.getWebBaseUrl());

        String token = stored(GAME, "user_token");
        Reply activated = call(PlayerTokenApi::activateDevice);
        JSONObject sent = (JSONObject) server.last("/v3/token/activate_device").json();
        assertEquals(GAME, sent.getJSONArray("player_tokens").getJSONObject(0).getString("game_id"));
        // Activation ends with a status check and leaves the stored token unchanged.
        assertEquals("/v1/status", server.last().path);
        assertFalse(activated.error);
        assertEquals(200, activated.status);
        assertEquals(player, activated.json().getInt("player_id"));
        assertEquals(token, stored(GAME, "user_token"));
    }

    @Test
    public void theLocalStoreKeepsEachGamesValuesAndItsFirstBackup() throws Exception {
        PlayerTokenApi.saveUserToken("token-a", "game-a");
        PlayerTokenApi.saveDeviceName("device-a", "game-a");
        PlayerTokenApi.saveUserToken("token-b", "game-b");

        assertEquals("token-a", stored("game-a", "user_token"));
        assertEquals("device-a", stored("game-a", "device_name"));
        assertEquals(null, stored("game-b", "device_name"));
        assertTrue(PlayerTokenApi.backupTokens("game-a"));
        PlayerTokenApi.saveUserToken("token-a2", "game-a");
        // The second backup still returns true, yet the backup keeps the first token, token-a, and
        // not token-a2.
        assertTrue(PlayerTokenApi.backupTokens("game-a"));
        assertEquals("token-a", SakashoSystem.loadGameValue("game-a", "SAKASHO_TOKEN_KEY.backup"));
        // Backups are kept per game, so game-b, which was never backed up, has none.
        assertEquals(null, SakashoSystem.loadGameValue("game-b", "SAKASHO_TOKEN_KEY.backup"));
    }

    @Test
    public void refusalsAnswerNotSupported() throws Exception {
        Reply reply = new Reply();
        // The refusal answers straight away with a NOT_SUPPORTED error body and is not awaited.
        PlayerTokenApi.failNotSupported(reply);
        assertEquals(ErrorCode.NOT_SUPPORTED.status, reply.status);
        assertEquals("NOT_SUPPORTED", reply.json().getString("error_code"));
    }
}
