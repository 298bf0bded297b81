/*
 * Checks that a request still makes the full round trip when the HttpClientFactory singleton is
 * replaced by reflection with LegacyHttpClientFactory. setUp injects that factory before
 * NativeGame.start, and tearDown clears it again. The test first opens a session, then sends a
 * JSON request and checks what the server recorded: the game id header, the content type and the
 * session cookie. It ends by checking that a login drops the session id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

/** The Apache transport of API 21 and below, chosen here by hand (the host runs API 35). */
@RunWith(RobolectricTestRunner.class)
public class LegacyTransportTest {
    private Field instance;

    @Before
    public void setUp() throws Exception {
        // The singleton lives in a private static field, so it is reached by reflection; it is set
        // before NativeGame.start so every request made by the game goes through the legacy
        // factory.
        instance = HttpClientFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new LegacyHttpClientFactory());
        NativeGame.start();
    }

    @After
    public void tearDown() throws Exception {
        // The static field outlives this test, so nulling it keeps the legacy factory from leaking
        // into later tests in the same JVM.
        instance.set(null, null);
    }

    @Test
    public void aRequestMakesTheRoundTripAndItsSessionCookieClears() throws Exception {
        Reply session = new Reply();
        // A session must exist first, because the cookie check at the end compares against this
        // session id.
        PlayerTokenApi.refreshSession(session);
        NativeGame.await(session);
        String sessionId = SakashoRequest.getSessionId();
        assertNotNull(sessionId);

        SakashoRequest request = new SakashoRequest();
        request.url = "/core/legacy";
        request.httpMethod = 1;
        request.requestBody = new JsonBody("{\"a\":1}");
        Reply reply = new Reply();
        request.send(new CookedResponseDelegate(reply));
        NativeGame.await(reply);

        GameServer.Recorded got = NativeGame.server().last("/core/legacy");
        assertEquals(200, reply.status);
        assertEquals(1, reply.json().getJSONObject("body").getInt("a"));
        assertEquals(NativeGame.GAME_ID, got.header("X-Sakasho-Gameid"));
        assertEquals("application/json", got.header("Content-Type"));
        assertEquals(sessionId, got.cookie("player_session_id"));

        // A login with a fresh Reply must leave no session id behind, so the cookie cannot reach
        // the next player.
        SakashoLogin.login(new Reply());
        assertNull(SakashoRequest.getSessionId());
    }
}
