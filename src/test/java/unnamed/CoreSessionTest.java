package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

/** The session (401 refresh and resend, the session answer, login, the persisted cookie). */
@RunWith(RobolectricTestRunner.class)
public class CoreSessionTest {
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() {
        activity = NativeGame.start();
        server = NativeGame.server();
        // A dotted host, as a real server's: the JDK's CookieManager gives cookies of an undotted
        // host the domain "localhost.local", under which clearSession does not find them.
        SakashoRequest.initialize2(activity, NativeGame.GAME_ID, "G2-test/1.0", DeviceInfoJson.buildDeviceInfo(activity),
                server.baseUrl().replace("//localhost", "//127.0.0.1"), server.certificateBks(NativeGame.KEY_STORE_PASSWORD));
    }

    private Reply get(String path) {
        SakashoRequest request = new SakashoRequest();
        request.url = path;
        Reply reply = new Reply();
        request.send(new CookedResponseDelegate(reply));
        return NativeGame.await(reply);
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (GameServer.Recorded r : server.requests()) {
            paths.add(r.path);
        }
        return paths;
    }

    @Test
    public void a401RefreshesTheSessionAndResendsOnce() throws Exception {
        // The stub then answers 401 to requests without a session, so the first /core/private
        // fails and triggers the refresh.
        server.requireSession(true);
        Reply reply = get("/core/private");

        assertFalse(reply.error);
        assertEquals(200, reply.status);
        // Exactly one refresh and one resend, in that order.
        assertEquals(List.of("/core/private", "/v3/token/session", "/core/private"), paths());
        String sessionId = SakashoRequest.getSessionId();
        // The resent request carried the new session id as its cookie.
        assertEquals(sessionId, server.last().cookie("player_session_id"));
        // SessionResponseHandler kept what the session answer carried.
        assertEquals(server.sessionPlayer(server.last()), SakashoRequest.getPlayerId());
        assertEquals(NativeGame.GAME_ID, SakashoSystem.getActiveGameId());
        assertEquals(server.baseUrl() + "/web", SakashoSystem.getWebBaseUrl());
    }

    @Test
    public void aRefreshRefusedAsExpiredAnswersSessionExpired() throws Exception {
        server.requireSession(true);
        // Not 401: the JDK's HttpURLConnection keeps no body of a 401 to a streamed POST.
        server.failNext("/v3/token/session", 403, "SESSION_EXPIRED", "too old");
        Reply reply = get("/core/private");
        assertEquals(ErrorCode.SESSION_EXPIRED.status, reply.status);
        assertEquals("SESSION_EXPIRED", reply.json().getString("error_code"));
    }

    @Test
    public void aSecond401AnswersUnauthorizedWithTheServerDetail() throws Exception {
        // Two queued 401s make the resend fail too. No second refresh follows, and the answer is
        // UNAUTHORIZED with the server's code as its detail message.
        server.failNext("/core/twice", 401, "NOT_LOGGED_IN", "who");
        server.failNext("/core/twice", 401, "NOT_LOGGED_IN", "who");
        Reply reply = get("/core/twice");

        assertEquals(ErrorCode.UNAUTHORIZED.status, reply.status);
        assertEquals("UNAUTHORIZED", reply.json().getString("error_code"));
        assertEquals("NOT_LOGGED_IN", reply.json().getJSONObject("error_detail").getString("message"));
        assertEquals(List.of("/core/twice", "/v3/token/session", "/core/twice"), paths());
    }

    @Test
    public void loginClearsTheSessionAndAnswers200() throws Exception {
        // A session is held first, so its clearing can be observed.
        NativeGame.await(refresh());
        assertNotNull(SakashoRequest.getSessionId());

        Reply reply = new Reply();
        SakashoLogin.login(reply);

        assertEquals(200, reply.status);
        // Login resets the session id to null, the player id to 0 and the active game id to null.
        assertNull(SakashoRequest.getSessionId());
        assertEquals(0, SakashoRequest.getPlayerId());
        assertNull(SakashoSystem.getActiveGameId());
    }

    @Test
    public void theSessionCookieOutlivesTheClient() throws Exception {
        NativeGame.await(refresh());
        String sessionId = SakashoRequest.getSessionId();

        // A new client built from the same certificate store must find the session id in the
        // cookies PersistentCookieStore kept.
        HttpTransport restarted = HttpClientFactory.getInstance()
                .createClient(server.certificateBks(NativeGame.KEY_STORE_PASSWORD));
        restarted.init(activity);

        assertEquals(sessionId, restarted.getSessionId());
        // A request sent the usual way afterwards still carries that cookie.
        assertTrue(get("/core/after-restart").status == 200);
        assertEquals(sessionId, server.last().cookie("player_session_id"));
    }

    @Test
    public void aCookieStoredUnderOnePathIsFoundUnderAnotherOfItsHost() throws Exception {
        PersistentCookieStore store = new PersistentCookieStore(activity);
        HttpCookie cookie = new HttpCookie("pref", "1");
        // Stored under /v1/a, the cookie must be returned for /v1/b of the same host and port.
        store.add(new URI("https://127.0.0.1:8443/v1/a"), cookie);

        assertTrue(store.get(new URI("https://127.0.0.1:8443/v1/b")).contains(cookie));
    }

    private static Reply refresh() {
        Reply reply = new Reply();
        PlayerTokenApi.refreshSession(reply);
        return reply;
    }
}
