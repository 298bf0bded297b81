package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.appAdForce.android.AdManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.AdRoutes;
import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

@RunWith(RobolectricTestRunner.class)
public class AdEventsTest {
    private GameServer server;
    private Activity activity;

    /** Points the ad SDK's host setting and the JVM's trust store at the stand-in server. */
    static void pointAdSdkAtStandIn(GameServer server) throws Exception {
        if (System.getProperty("ralnevan.ad.host") == null) {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("stand-in", server.certificate());
            File file = File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, "stand-in".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("ralnevan.ad.host", server.baseUrl().substring("https://".length()));
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = NativeGame.start();
        server = NativeGame.server();
        pointAdSdkAtStandIn(server);
        AdManager.CALLS.clear();
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not done within 10 s");
            }
            Thread.yield();
        }
    }

    /** The JSON bodies the stand-in received at path, oldest first. */
    List<JSONObject> received(String path) {
        List<JSONObject> out = new ArrayList<>();
        for (GameServer.Recorded r : server.requests()) {
            if (r.path.equals(path)) {
                out.add((JSONObject) r.json());
            }
        }
        return out;
    }

    /** Waits for the n-th JSON-RPC call and answers its params. */
    JSONObject rpc(int n) {
        until(() -> received(AdRoutes.RPC).size() >= n);
        return received(AdRoutes.RPC).get(n - 1).optJSONObject("params");
    }

    JSONObject analytics(int n) {
        until(() -> received(AdRoutes.ANALYTICS).size() >= n);
        return received(AdRoutes.ANALYTICS).get(n - 1);
    }

    String deviceId() {
        return AdSdk.initialize(activity).deviceId;
    }

    JSONArray queue() throws Exception {
        return new JSONArray(activity.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.v6ResendEventQueue", 0)
                .getString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]"));
    }

    @Test
    public void sendDuidAnswersTheDeviceIdOrInternalErrorWithoutActivity() throws Exception {
        Reply reply = new Reply();
        AdEvents.sendDuid(reply);
        assertEquals(200, reply.status);
        assertEquals(deviceId(), reply.json().getString("duid"));
        assertEquals(36, deviceId().length());

        java.lang.reflect.Field current = org.cocos2dx.lib.Cocos2dxActivity.class.getDeclaredField("sContext");
        current.setAccessible(true);
        current.set(null, null);
        Reply none = new Reply();
        AdEvents.sendDuid(none);
        assertTrue(none.error);
        assertEquals(ErrorCode.INTERNAL_ERROR.status, none.status);
    }

    @Test
    public void launchEventsSendFireInstallFlagTheFirstLaunchOnceAndReachFox() throws Exception {
        AdEvents.sendLaunchEvent("{\"stage\":\"1\"}");
        JSONObject first = rpc(1);
        assertEquals("g2-test-app", first.getString("appId"));
        assertEquals(deviceId(), first.getString("duid"));
        assertTrue(first.getBoolean("isFirstLaunch"));
        assertEquals("_LAUNCH", first.getJSONObject("analytics").getString("event_id"));
        assertEquals("1", first.getJSONObject("analytics").getJSONObject("payload").getString("stage"));
        // The stand-in asks for the browser on a first launch: the tracking URL is opened.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("/track/install?app=g2-test-app&duid=" + deviceId() + "&first=true"));

        AdEvents.sendLaunchEventWithFox("{\"stage\":2}");
        JSONObject second = rpc(2);
        assertFalse(second.getBoolean("isFirstLaunch"));
        assertEquals(0, second.getJSONObject("analytics").getJSONObject("payload").length());
        until(() -> !AdManager.CALLS.isEmpty());
        assertTrue(AdManager.CALLS.get(0), AdManager.CALLS.get(0).matches("sendConversion\\(https://.*/track/install\\?.*&first=false,\\)"));

        AdEvents.sendLaunchEventNoTracking("");
        assertFalse(rpc(3).getBoolean("isFirstLaunch"));
        assertEquals("app.fireInstall", received(AdRoutes.RPC).get(2).getString("method"));
    }
}
