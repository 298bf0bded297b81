/*
 * Exercises the request core. It covers sending with each HTTP method along with the signing,
 * identity and device headers, and certificate pinning. It also covers how error bodies, lost
 * connections, replayed or reqid-less answers and cancelled calls end, plus the response cache and
 * inflation of compressed master data. Answers reach the tests either through a Reply awaited with
 * NativeGame.await, or through PlatformDelegate, whose output to the native side is printed to
 * standard output. setUp tees System.out into nativeOut so awaitNative can wait for those lines,
 * and tearDown restores the original stream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.delegate.PlatformDelegate;
import jp.obtarel.sakasho.core.http2.JsonResponseHandler;
import jp.obtarel.sakasho.core.http2.RequestParams;
import jp.obtarel.sakasho.core.network.SakashoRequest;
import jp.obtarel.sakasho.core.shimeharitsuru.SakashoNgWords;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

/** Jobs 1, 2, 3, 5 and 6 of the request core: methods, decoding, cache, compression, errors. */
@RunWith(RobolectricTestRunner.class)
public class CoreRequestTest {
    /**
     * Indexed by the integer httpMethod a SakashoRequest takes, so index 4 is PATCH.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "PATCH"};

    private GameServer server;
    private Activity activity;
    private PrintStream stdout;
    /**
     * A StringBuffer is synchronized, so the appends from the tee and the reads in awaitNative
     * need no locking of their own.
     */
    private final StringBuffer nativeOut = new StringBuffer();

    @Before
    public void setUp() {
        activity = NativeGame.start();
        server = NativeGame.server();
        stdout = System.out;
        // Each byte still goes to the real stdout and is also kept. Casting a byte to char keeps
        // ASCII text intact, and the awaited lines are ASCII.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                nativeOut.append((char) b);
            }
        }, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    /**
     * Sends the request and blocks on reply, which must be the same Reply the callback was built
     * around.
     */
    private static Reply send(SakashoRequest request, ResponseCallback callback, Reply reply) {
        request.send(callback);
        return NativeGame.await(reply);
    }

    private static SakashoRequest request(String url) {
        SakashoRequest request = new SakashoRequest();
        request.url = url;
        return request;
    }

    /** Waits until the native stand-in printed a whole line holding text. */
    private void awaitNative(String text) {
        // Waits at most ten seconds, idling the main looper each turn so results posted to it get
        // delivered.
        long end = System.currentTimeMillis() + 10000;
        // Keeps waiting until the text appears and a newline follows it, so a line still being
        // printed byte by byte is never matched halfway.
        while (nativeOut.indexOf(text) < 0 || nativeOut.indexOf("\n", nativeOut.indexOf(text)) < 0) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("native stand-in never printed " + text, System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    @Test
    public void eachMethodIsSignedAndSentWithItsHeaders() throws Exception {
        for (int m = 0; m < METHODS.length; m++) {
            SakashoRequest request = request("/core/method/" + m + "?x=1")
                    .withCdrfToken("cdrf").withActiveGameId("active").withDeviceData();
            request.httpMethod = m;
            request.requestBody = new JsonBody("{\"n\":" + m + "}");
            Reply reply = new Reply();
            send(request, new CookedResponseDelegate(reply), reply);

            GameServer.Recorded got = server.last("/core/method/" + m);
            assertEquals(200, reply.status);
            // PATCH, at index 4, goes out as POST with an X-HTTP-Method-Override header; every
            // other method goes out as itself.
            assertEquals(m == 4 ? "POST" : METHODS[m], got.method);
            assertEquals(m == 4 ? "PATCH" : null, got.header("X-HTTP-Method-Override"));
            // GET and DELETE (indices 0 and 3) send no body even though one was set. POST, PUT and
            // PATCH send it as given, for example {"n":2} for PUT.
            assertEquals(m == 0 || m == 3 ? "" : "{\"n\":" + m + "}", got.text());
            assertEquals("1", got.param("x"));
            // The answer must carry the same reqid and signature as the request, which ties it to
            // this very request.
            assertEquals(got.param("_reqid"), reply.header("X-Sakasho-Request-Reqid"));
            assertEquals(got.header("X-Sakasho-Request-Signature"), reply.header("X-Sakasho-Request-Signature"));
            assertEquals(NativeGame.GAME_ID, got.header("X-Sakasho-Gameid"));
            assertEquals(DeviceInfoJson.buildDeviceInfo(activity).getString("uiid"), got.header("X-Sakasho-UIID"));
            assertEquals("G2-test/1.0", got.header("User-Agent"));
            assertEquals(SakashoSystem.getInstallId(), got.header("X-Sakasho-IDFV"));
            assertEquals("cdrf", got.header("X-Sakasho-CDRFToken"));
            assertEquals("active", got.header("X-Sakasho-Active-Gameid"));
            // The device data header is Base64 of a JSON text that includes uiid.
            String deviceData = new String(Base64.getDecoder().decode(got.header("X-Sakasho-Device-Data")), StandardCharsets.UTF_8);
            assertTrue(new JSONObject(deviceData).has("uiid"));
        }
    }

    @Test
    public void aMethodNameBuiltAtRunTimeIsSentAsThatMethod() {
        RequestParams params = new RequestParams();
        // Built with toUpperCase at run time, the method is not a compile-time constant string, so
        // it must be matched by value rather than by reference.
        params.method = "post".toUpperCase(Locale.ROOT);
        assertEquals("POST", params.toHttpRequest(server.baseUrl() + "/core/rpc").getMethod());
    }

    @Test
    public void aServerMatchingOneOfSeveralPinnedCertificatesIsTrustedAndNoOtherIs() throws Exception {
        // A second server is started only to get a different certificate, then stopped at once.
        GameServer other = new GameServer();
        other.start();
        other.stop();
        KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store to hold the pinned certificates.
        pinned.load(null, null);
        pinned.setCertificateEntry("server", server.certificate());
        pinned.setCertificateEntry("other", other.certificate());
        X509Certificate[] chain = {server.certificate()};

        // Trust holds while the chain's certificate is one of the two pinned. After it is deleted,
        // only the other server's certificate remains, and the same chain must fail.
        new KeyStoreTrustManager(pinned).checkServerTrusted(chain, "RSA");
        pinned.deleteEntry("server");
        assertThrows(CertificateException.class, () -> new KeyStoreTrustManager(pinned).checkServerTrusted(chain, "RSA"));
    }

    @Test
    public void serverErrorObjectsEndInAnErrorResult() {
        List<AdError> errors = new ArrayList<>();
        JsonResponseHandler handler = new JsonResponseHandler() {
            @Override
            public void onResult(AdError error, JSONObject response) {
                errors.add(error);
            }
        };
        // Both error shapes count as errors even though onSuccess is called. The error/error_msg
        // shape becomes code:message, so the first gives 5:bad, and the Error object becomes
        // SERVER_ERROR.
        handler.onSuccess("{\"error\":5,\"error_msg\":\"bad\"}");
        handler.onSuccess("{\"Error\":{\"Code\":\"E1\",\"Message\":\"bad\"}}");

        assertEquals("5:bad", errors.get(0).toString());
        assertEquals(AdErrorType.SERVER_ERROR.code, errors.get(1).code);
    }

    @Test
    public void aRefusalReachesTheErrorOverloadWithItsStatusAndJson() throws Exception {
        // The 409 status passes through unchanged, and the server's code and message land in
        // error_code and error_detail.
        server.failNext("/core/refused", 409, "ALREADY_TAKEN", "taken");
        Reply reply = new Reply();
        send(request("/core/refused"), new CookedResponseDelegate(reply), reply);

        assertTrue(reply.error);
        assertEquals(409, reply.status);
        assertEquals("ALREADY_TAKEN", reply.json().getString("error_code"));
        assertEquals("taken", reply.json().getJSONObject("error_detail").getString("message"));
    }

    @Test
    public void aLostConnectionAnswersNetworkError() throws Exception {
        GameServer gone = new GameServer();
        gone.start();
        gone.stop();
        // Points the request core at a server that is already stopped, so the connection fails
        // before any HTTP status exists.
        SakashoRequest.initialize2(activity, NativeGame.GAME_ID, "G2-test/1.0", DeviceInfoJson.buildDeviceInfo(activity),
                gone.baseUrl(), gone.certificateBks(NativeGame.KEY_STORE_PASSWORD));
        Reply reply = new Reply();
        send(request("/core/nowhere"), new CookedResponseDelegate(reply), reply);

        assertTrue(reply.error);
        assertEquals(ErrorCode.NETWORK_ERROR.status, reply.status);
        // A network failure answers NETWORK_ERROR's status, with the name as the message.
        assertEquals("NETWORK_ERROR", reply.message);
    }

    @Test
    public void aReplayedAnswerIsLoggedAndAnswersUnknown() throws Exception {
        // The server answers with a reqid that does not match the one sent.
        server.breakReqid(true);
        Reply reply = new Reply();
        send(request("/v1/common_response.json"), new CookedResponseDelegate(reply), reply);
        GameServer.Recorded asked = server.last("/v1/common_response.json");

        assertEquals(ErrorCode.UNKNOWN.status, reply.status);
        assertEquals("UNKNOWN", reply.json().getString("error_code"));
        long end = System.currentTimeMillis() + 10000;
        // The log is sent in the background, so the test polls up to ten seconds for it.
        while (server.last("/v1/hadoop_log/multi") == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        JSONObject log = ((JSONObject) server.last("/v1/hadoop_log/multi").json()).getJSONArray("logs").getJSONObject(0);
        assertEquals("response_replay_attack", log.getString("event_id"));
        // The logged request_reqid is the one the client sent, read back from the recorded
        // request.
        assertEquals(asked.param("_reqid"), log.getJSONObject("json_data").getString("request_reqid"));
    }

    @Test
    public void anAnswerWithoutReqidAnswersUnknown() throws Exception {
        Reply reply = new Reply();
        // Feeds a 200 with no headers straight to the delegate, so there is no reqid to match and
        // the answer is UNKNOWN instead of success.
        new CookedResponseDelegate(reply).onResponse(200, new HttpHeader[0], ByteUtils.toUtf8Bytes("{}"));
        NativeGame.await(reply);

        assertEquals(ErrorCode.UNKNOWN.status, reply.status);
    }

    @Test
    public void aCachedAnswerIsReplayedWithTheCommonResponse() throws Exception {
        // The stub answers /core/cached with a 60-second max age, so the second request within it
        // is served from the cache named core.
        server.cacheMaxAge("/core/cached", 60);
        Reply first = new Reply();
        Reply second = new Reply();
        for (Reply reply : new Reply[] {first, second}) {
            SakashoRequest request = request("/core/cached");
            request.useCache = true;
            request.cacheName = "core";
            send(request, new CookedResponseDelegate(new CachedResponseCallback(reply), (byte) 0), reply);
        }

        assertNull(first.header("X-Sakasho-Cached-Response"));
        // Only the replayed answer is marked with X-Sakasho-Cached-Response. It still carries the
        // original path, with SAKASHO_CURRENT_DATE_TIME merged in.
        assertEquals("true", second.header("X-Sakasho-Cached-Response"));
        assertEquals("/core/cached", second.json().getString("path"));
        assertTrue(second.json().has("SAKASHO_CURRENT_DATE_TIME"));
        // A single server hit for the path shows the second answer came from the cache, yet a
        // common_response request was still made.
        assertEquals(1, server.requests().stream().filter(r -> r.path.equals("/core/cached")).count());
        assertNotNull(server.last("/v1/common_response.json"));
    }

    @Test
    public void compressedMasterDataIsInflated() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(ByteUtils.toUtf8Bytes("[1,2,3]"));
        }
        // With X-Sakasho-Compression set to true, base64_gzipped_data is Base64-decoded, gunzipped
        // and put back as parsed JSON under data. The gzip of [1,2,3] becomes "data":[1,2,3].
        String body = "{\"masters\":{\"core_zipped\":{\"base64_gzipped_data\":\""
                + Base64.getEncoder().encodeToString(zipped.toByteArray()) + "\"}}}";
        server.route("GET", "/v4/master/core_zipped", r -> new GameServer.Reply(200, ByteUtils.toUtf8Bytes(body))
                .header("X-Sakasho-Compression", "true"));
        Reply reply = new Reply();
        MasterApi.getMastersByIds(new String[] {"core_zipped"}, reply);
        NativeGame.await(reply);

        assertEquals("{\"masters\":{\"core_zipped\":{\"data\":[1,2,3]}}}", reply.text());
    }

    @Test
    public void compressedDataThatDoesNotInflateAnswersAnError() throws Exception {
        // A payload that does not inflate answers GENERIC_ERROR with the message Can't parse JSON.
        server.route("GET", "/v4/master/core_broken", r -> new GameServer.Reply(200,
                ByteUtils.toUtf8Bytes("{\"masters\":{\"core_broken\":{\"base64_gzipped_data\":\"\"}}}"))
                .header("X-Sakasho-Compression", "true"));
        Reply reply = new Reply();
        MasterApi.getMastersByIds(new String[] {"core_broken"}, reply);
        NativeGame.await(reply);

        assertEquals(ErrorCode.GENERIC_ERROR.status, reply.status);
        assertEquals("Can't parse JSON", reply.json().getJSONObject("error_detail").getString("message"));
    }

    @Test
    public void platformDelegateHandsSuccessAndErrorsToTheNativeGame() throws Exception {
        // PlatformDelegate's first argument is the callback id shown in the sendToPlatform output.
        // A success prints the id and the JSON; an error prints the id, the status and the JSON.
        SakashoNgWords.fetchNgWords(new PlatformDelegate(7, 0));
        // A 400 with INVALID_PARAMETER_RESPONSE reaches the game as INVALID_ARGUMENT with its
        // status.
        server.failNext("/core/platform", 400, "INVALID_PARAMETER_RESPONSE", "bad");
        request("/core/platform").send(new CookedResponseDelegate(new PlatformDelegate(8, 0)));

        awaitNative("[libsakasho] sendToPlatform(7, {\"ng_words\":[\"ngword\"]");
        awaitNative("[libsakasho] sendToPlatform(8, " + ErrorCode.INVALID_ARGUMENT.status + ", {\"error_code\":\"INVALID_ARGUMENT\"})");
    }

    @Test
    public void silentErrorsNeverReachTheGame() {
        // A SILENT status must print nothing. Call 10 is awaited first, so the absence of call 9
        // is checked only once later output has arrived.
        new PlatformDelegate(9, 0).onResponse(ErrorCode.SILENT.status, (String) null, ByteUtils.EMPTY);
        new PlatformDelegate(10, 0).onResponse(200, new HttpHeader[0], ByteUtils.toUtf8Bytes("{}"));

        awaitNative("[libsakasho] sendToPlatform(10, {})");
        assertFalse(nativeOut.toString().contains("sendToPlatform(9,"));
    }

    @Test
    public void aCallTheGameCancelledAnswersCallCanceled() {
        // Cancelling call id 4242 before sending makes the PlatformDelegate built with that id
        // answer CALL_CANCELED, with the call_id in its JSON.
        SakashoSystem.cancelCall(4242);
        request("/core/cancelled").send(new CookedResponseDelegate(new PlatformDelegate(11, 4242)));

        awaitNative("[libsakasho] sendToPlatform(11, " + ErrorCode.CALL_CANCELED.status + ", ");
        assertTrue(nativeOut.toString().contains("\"error_code\":\"CALL_CANCELED\""));
        assertTrue(nativeOut.toString().contains("\"call_id\":4242"));
    }
}
