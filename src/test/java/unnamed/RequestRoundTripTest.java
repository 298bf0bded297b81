/*
 * Checks that PlayerApi.getPlayers sends a GET to /v1/player/ with the ids joined by commas, turns
 * the true flag into with_token=1, adds the game id header and delivers the answer on the main
 * thread. An empty id list is answered with INVALID_ARGUMENT without any request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

@RunWith(RobolectricTestRunner.class)
public class RequestRoundTripTest {
    private GameServer server;

    @Before
    public void setUp() {
        NativeGame.start();
        server = NativeGame.server();
    }

    @Test
    public void getPlayersMakesTheRoundTripThroughTheStandInServer() throws Exception {
        Reply reply = new Reply();
        // Ids 12 and 34 become the path segment "12,34"; the server echoes that path back in its
        // answer.
        PlayerApi.getPlayers(new String[] {"12", "34"}, true, reply);
        NativeGame.await(reply);

        GameServer.Recorded received = server.last("/v1/player/");
        assertEquals("GET", received.method);
        assertEquals("/v1/player/12,34", received.path);
        assertEquals("1", received.param("with_token"));
        assertEquals(NativeGame.GAME_ID, received.header("X-Sakasho-Gameid"));
        assertFalse(reply.error);
        assertEquals(200, reply.status);
        assertTrue(reply.onMainThread);
        assertEquals("/v1/player/12,34", reply.json().getString("path"));
    }

    @Test
    public void anEmptyIdListAnswersInvalidArgumentWithoutARequest() throws Exception {
        Reply reply = new Reply();
        // Validation answers synchronously, so there is nothing to await and the server log stays
        // empty.
        PlayerApi.getPlayers(new String[0], false, reply);

        assertTrue(reply.error);
        assertEquals(ErrorCode.INVALID_ARGUMENT.status, reply.status);
        assertEquals("INVALID_ARGUMENT", reply.json().getString("error_code"));
        // An empty log shows that the argument check runs before any network call.
        assertTrue(server.requests().isEmpty());
    }
}
