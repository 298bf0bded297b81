/*
 * Checks that web-view endpoints answer a JSON carrying a temporary token and a url_with_token.
 * That URL is built from the server's web base, the endpoint path with its query, and the token.
 * Empty or unsupported arguments must be refused before any request goes out. Each test runs an
 * endpoint against a Reply, waits on it with NativeGame.await and reads its JSON. setUp starts the
 * game, refreshes and awaits a session, and derives the web base from the stub server's base URL.
 * Other tests make the token request fail to show a fallback, and save a localisation and read it
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

/** Token URLs for web views and the localisation they carry. */
@RunWith(RobolectricTestRunner.class)
public class CoreEndpointsTest {
    /**
     * Stub server started by NativeGame; tests read its base URL and recorded requests from it and
     * queue failures on it.
     */
    private GameServer server;
    /**
     * Prefix every token URL must start with: the server's base URL plus /web.
     */
    private String web;

    @Before
    public void setUp() {
        NativeGame.start();
        server = NativeGame.server();
        // The session is refreshed and awaited before any test runs, so every test starts with a
        // session already held.
        NativeGame.await(session());
        web = server.baseUrl() + "/web";
    }

    private static Reply session() {
        Reply reply = new Reply();
        PlayerTokenApi.refreshSession(reply);
        return reply;
    }

    /**
     * Runs one endpoint against a fresh Reply and blocks until it answers, returning its body as
     * JSON. Taking a Consumer lets method references and lambdas with arguments share the loop
     * below.
     */
    private static JSONObject call(Consumer<Reply> call) {
        Reply reply = new Reply();
        call.accept(reply);
        return NativeGame.await(reply).json();
    }

    @Test
    public void eachTokenUrlJoinsTheWebBaseTheEndpointAndTheToken() throws Exception {
        // A bare token request must answer the sss_temporary_token field that each URL below
        // embeds.
        assertTrue(call(SakashoEndpoints::requestTemporaryToken).has("sss_temporary_token"));
        // A LinkedHashMap keeps the calls in insertion order, so a failure names the same endpoint
        // each run. Each key is the path and query expected after the web base and ends in ? or &,
        // so the token parameter follows directly.
        Map<String, Consumer<Reply>> calls = new LinkedHashMap<>();
        calls.put("/templates/home?", r -> SakashoEndpoints.getTemplate("home", r));
        calls.put("/original_templates/own?", r -> SakashoEndpoints.getOriginalTemplate("own", r));
        // Arguments become query parameters in call order: reportViolation(5, "bob", "spam") gives
        // offender_player_id=5&offender_player_name=bob&violation_content_extra=spam& before the
        // token.
        calls.put("/violation_reports?offender_player_id=5&offender_player_name=bob&violation_content_extra=spam&",
                r -> SakashoEndpoints.reportViolation(5, "bob", "spam", r));
        // The currency ids join with commas into one path segment, so {1, 2} gives /1,2/.
        calls.put("/payment/virtual_currencies/1,2/balances?", r -> SakashoEndpoints.getVirtualCurrencyBalances(new int[] {1, 2}, r));
        calls.put("/player_saved_data/d1/edit?", r -> SakashoEndpoints.editPlayerSavedData("d1", r));
        calls.put("/player_saved_data?", SakashoEndpoints::getPlayerSavedData);
        calls.put("/information?", SakashoEndpoints::getInformation);
        calls.put("/information/top?", SakashoEndpoints::getInformationTop);
        calls.put("/information/detail?unique_key=k1&", r -> SakashoEndpoints.getInformationDetail("k1", r));
        calls.put("/inquiries?", SakashoEndpoints::getInquiries);
        calls.put("/opinions/new?", SakashoEndpoints::getNewOpinionForm);
        calls.put("/bbs_guild_threads?", SakashoEndpoints::getBbsGuildThreads);
        for (Map.Entry<String, Consumer<Reply>> e : calls.entrySet()) {
            JSONObject answer = call(e.getValue());
            // The expected prefix is the web base, then path and query, then the token this same
            // answer carried, then _app_version=. The version's value is not pinned, so the check
            // uses startsWith rather than equals.
            String expected = web + e.getKey() + "sss_temporary_token=" + answer.getString("sss_temporary_token") + "&_app_version=";
            // The actual URL is the assertion message, so a failure shows it.
            assertTrue(answer.getString("url_with_token"), answer.getString("url_with_token").startsWith(expected));
        }

        // requestWithLocaleParams takes any path plus a locale; for it only the presence of the
        // token and the locale is pinned, not their order in the query.
        JSONObject help = call(r -> SakashoEndpoints.requestWithLocaleParams("/help", "en", r));
        String url = help.getString("url_with_token");
        assertTrue(url, url.startsWith(web + "/help?"));
        assertTrue(url, url.contains("sss_temporary_token=" + help.getString("sss_temporary_token")));
        assertTrue(url, url.contains("locale=en"));
    }

    @Test
    public void aRefusedTemplateTokenFallsBackToTheGameToken() throws Exception {
        // The next temporary-token request answers 403, so getTemplate falls back: its URL then
        // carries game_temporary_token straight after the ? instead of sss_temporary_token.
        server.failNext("/v1/sss_token/temporary_token", 403, "LOCALIZATION_SAVE_FAILED", "TOKEN_REQUIRED");
        JSONObject answer = call(r -> SakashoEndpoints.getTemplate("home", r));

        assertTrue(answer.getString("url_with_token").startsWith(
                web + "/templates/home?game_temporary_token=" + answer.getString("game_temporary_token") + "&"));
    }

    @Test
    public void aSavedLocalisationIsAnsweredAndJoinsTokenUrls() throws Exception {
        // Saving en with PST answers the saved values, which a read must give back unchanged. The
        // information URL then carries locale and time_zone ahead of the token.
        JSONObject saved = call(r -> SakashoEndpoints.setLocalization("en", "PST", r));
        JSONObject read = call(SakashoEndpoints::getLocalization);
        JSONObject info = call(SakashoEndpoints::getInformation);

        assertEquals(saved.toString(), read.toString());
        assertEquals("en", read.getString("locale"));
        assertTrue(info.getString("url_with_token").startsWith(web + "/information?locale=en&time_zone=PST&sss_temporary_token="));
    }

    @Test
    public void emptyArgumentsAnswerInvalidArgumentWithoutARequest() throws Exception {
        // Clears the recorded requests, so the final check sees only what these four calls sent.
        server.clear();
        int invalid = ErrorCode.INVALID_ARGUMENT.status;
        Reply reply = new Reply();
        SakashoEndpoints.getTemplate("", reply);
        assertEquals(invalid, reply.status);
        reply = new Reply();
        SakashoEndpoints.getVirtualCurrencyBalances(new int[0], reply);
        assertEquals(invalid, reply.status);
        reply = new Reply();
        // A zero offender id together with a null content is refused.
        SakashoEndpoints.reportViolation(0, "bob", null, reply);
        assertEquals(invalid, reply.status);
        reply = new Reply();
        // fr with JST is refused, although en with PST is accepted in the test above.
        SakashoEndpoints.setLocalization("fr", "JST", reply);
        assertEquals(invalid, reply.status);
        // Every status was read without an await, so each refusal was answered during the call,
        // and none reached the server.
        assertTrue(server.requests().isEmpty());
    }
}
