/*
 * Checks AdEvents, AdSdk and the ad SDK classes end to end against GameServer. Each test starts
 * the engine activity through NativeGame, points the ad SDK's host and the JVM's TLS trust at the
 * server, and clears the calls AdManager recorded. A test then triggers an event and waits with
 * until for the server to record the matching request, reading RPC params or analytics bodies by
 * path in arrival order. The tests cover the device id reply, launch and resume events with their
 * first-launch flag and conversions, and analytics with the fallback id. They also cover the
 * launch URL that start and stop events set, the resend queue and its cap, and custom, ad data,
 * click and billing events.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.NativeGame.until;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.ralnevan.android.ad.AdClickEvent;
import com.ralnevan.android.ad.AdData;
import com.ralnevan.android.ad.AdDataLoader;
import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdEventReporter;
import com.ralnevan.android.ad.AdEventReporterHelper;
import com.ralnevan.android.ad.AdPlatform;
import com.ralnevan.android.ad.AdUi;
import com.ralnevan.android.ad.BillingEvent;
import com.ralnevan.android.ad.BillingProduct;
import com.ralnevan.android.ad.CustomEvent;

import java.math.BigDecimal;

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
    public static void pointAdSdkAtStandIn(GameServer server) throws Exception {
        // The host property is set last inside this block, so it doubles as a done flag: the trust
        // store, properties and socket factory are set up only while it is unset, and later calls,
        // including setUp in each test, skip them.
        if (System.getProperty("ralnevan.ad.host") == null) {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store, whose only entry becomes the server
            // certificate.
            trust.load(null, null);
            trust.setCertificateEntry("stand-in", server.certificate());
            // Written to a temporary file deleted when the JVM exits; its password matches
            // trustStorePassword below.
            File file = File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, "stand-in".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            System.setProperty("ralnevan.ad.host", server.baseUrl().substring("https://".length()));
            // The default SSL context may already be cached by an earlier connection: new connections get ours.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Trust managers come only from the store above; null key managers means no client
            // certificate, and null leaves the default random source.
            tls.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh activity and a reset server before the SDK is pointed at it.
        activity = NativeGame.start();
        server = NativeGame.server();
        pointAdSdkAtStandIn(server);
        // Cleared so CALLS.get(0) and the equality checks see only this test's calls.
        AdManager.CALLS.clear();
    }

    /** The JSON bodies the stand-in received at path, oldest first. */
    List<JSONObject> received(String path) {
        // Filters the server's recorded requests by path, keeping arrival order; each body is
        // taken as a JSON object.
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
        // n counts from 1: waits until n RPC requests have arrived, then returns the params of the
        // n-th, or null if it has none.
        until(() -> received(AdRoutes.RPC).size() >= n);
        return received(AdRoutes.RPC).get(n - 1).optJSONObject("params");
    }

    /**
     * Same wait as rpc, but returns the whole analytics body.
     */
    JSONObject analytics(int n) {
        until(() -> received(AdRoutes.ANALYTICS).size() >= n);
        return received(AdRoutes.ANALYTICS).get(n - 1);
    }

    /**
     * Asks AdSdk for its instance each time; the tests compare this id with what the server and
     * SDK report.
     */
    String deviceId() {
        return AdSdk.initialize(activity).deviceId;
    }

    /**
     * The resend queue as stored in shared preferences; with nothing saved, the "[]" default gives
     * an empty array.
     */
    JSONArray queue() {
        try {
            return new JSONArray(activity.getSharedPreferences("com.ralnevan.android.ad.AdEventReporter.v6ResendEventQueue", 0)
                    .getString("com.ralnevan.android.ad.AdEventReporter.resendEventQueue.events", "[]"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Event ids of every analytics request the server recorded, oldest first.
     */
    List<String> analyticsIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject event : received(AdRoutes.ANALYTICS)) {
            ids.add(event.optString("event_id"));
        }
        return ids;
    }

    @Test
    public void sendDuidAnswersTheDeviceIdOrInternalErrorWithoutActivity() throws Exception {
        // No wait is needed: the reply is filled before sendDuid returns.
        Reply reply = new Reply();
        AdEvents.sendDuid(reply);
        assertEquals(200, reply.status);
        assertEquals(deviceId(), reply.json().getString("duid"));
        assertEquals(36, deviceId().length());

        // Clearing the static activity context makes sendDuid answer through the error overload
        // with INTERNAL_ERROR's status.
        java.lang.reflect.Field current = org.cocos2dx.lib.Cocos2dxActivity.class.getDeclaredField("sContext");
        current.setAccessible(true);
        current.set(null, null);
        Reply none = new Reply();
        AdEvents.sendDuid(none);
        assertTrue(none.error);
        assertEquals(ErrorCode.INTERNAL_ERROR.status, none.status);
    }

    @Test
    public void initializeWithoutAContextAnswersNullAndTheNextCallInitializes() throws Exception {
        // Clearing the cached instance forces initialize to run again; a null context returns
        // null, and the next call with the activity builds the instance.
        java.lang.reflect.Field instance = AdSdk.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertNull(AdSdk.initialize(null));
        assertEquals("g2-test-app", AdSdk.initialize(activity).appId);
        assertTrue(AdSdk.isInitialized());
    }

    @Test
    public void launchEventsSendFireInstallFlagTheFirstLaunchOnceAndReachFox() throws Exception {
        // The first launch is flagged, and the string payload value is passed on.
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
        // The opened tracking URL carries the app id, the device id and first=true.
        assertTrue(browser.getDataString().contains("/track/install?app=g2-test-app&duid=" + deviceId() + "&first=true"));

        AdEvents.sendLaunchEventWithFox("{\"stage\":2}");
        JSONObject second = rpc(2);
        assertFalse(second.getBoolean("isFirstLaunch"));
        // A numeric stage leaves the payload empty, unlike the string value in the first launch.
        assertEquals(0, second.getJSONObject("analytics").getJSONObject("payload").length());
        // The conversion is recorded asynchronously; the pattern expects first=false and an empty
        // second argument after the comma.
        until(() -> !AdManager.CALLS.isEmpty());
        assertTrue(AdManager.CALLS.get(0), AdManager.CALLS.get(0).matches("sendConversion\\(https://.*/track/install\\?.*&first=false,\\)"));

        AdEvents.sendLaunchEventNoTracking("");
        assertFalse(rpc(3).getBoolean("isFirstLaunch"));
        // get(2) is the third RPC: even the no-tracking variant calls app.fireInstall.
        assertEquals("app.fireInstall", received(AdRoutes.RPC).get(2).getString("method"));
    }

    @Test
    public void callsSendTheCarrierTheySignSoTheServerTakesThem() throws Exception {
        AdEvents.sendLaunchEventWithFox("");
        until(() -> !AdManager.CALLS.isEmpty());
        assertTrue(AdManager.CALLS.get(0), AdManager.CALLS.get(0).startsWith("sendConversion(https://"));
        // The Authorization header of the last RPC carries the mobile carrier parameter.
        assertTrue(server.last(AdRoutes.RPC).header("Authorization").contains("xoauth_mobile_carrier=\""));
    }

    @Test
    public void resumeEventsSendFireInstallAndTheReengagementToFox() throws Exception {
        AdEvents.sendResumeEvent("{\"scene\":\"home\"}");
        JSONObject resume = rpc(1);
        assertFalse(resume.getBoolean("isFirstLaunch"));
        assertEquals("_RESUME", resume.getJSONObject("analytics").getString("event_id"));
        // Resume events use src_type PC, while the analytics events below use GC.
        assertEquals("PC", resume.getJSONObject("analytics").getString("src_type"));
        assertEquals("home", resume.getJSONObject("analytics").getJSONObject("payload").getString("scene"));

        // A VIEW intent on the activity supplies the URI passed to the reengagement conversion,
        // which is the only call recorded.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("g2://open?from=mail")));
        AdEvents.sendResumeEventWithFox("");
        assertEquals("_RESUME", rpc(2).getJSONObject("analytics").getString("event_id"));
        assertEquals(List.of("sendReengagementConversion(g2://open?from=mail)"), AdManager.CALLS);
    }

    @Test
    public void analyticsEventsArePostedAndARejectedIdIsSentAsTheFallbackEvent() throws Exception {
        AdEvents.sendAnalyticsEvent("stage_clear", "{\"stage\":\"3\"}");
        JSONObject event = analytics(1);
        assertEquals("stage_clear", event.getString("event_id"));
        assertEquals("g2-test-app", event.getString("app_id"));
        assertEquals(deviceId(), event.getString("duid"));
        assertEquals("GC", event.getString("src_type"));
        assertEquals("3", event.getJSONObject("payload").getString("stage"));
        // Analytics events are posted to their own path and make no RPC call.
        assertTrue(received(AdRoutes.RPC).isEmpty());

        // The id _reserved is not posted as given; the event goes out under the fallback id with
        // its payload kept.
        AdEvents.sendAnalyticsEvent("_reserved", "{\"stage\":\"4\"}");
        assertEquals("SAKASHO_FALLBACK_EVENT", analytics(2).getString("event_id"));
        assertEquals("4", analytics(2).getJSONObject("payload").getString("stage"));
    }

    @Test
    public void startAndStopEventsStampTheLaunchUrlOnLaunchAndResumeEvents() throws Exception {
        // The start URL is kept and written into later launch and resume analytics.
        AdEvents.sendStartEvent("g2://start?campaign=7");
        AdEvents.sendLaunchEventNoTracking("");
        assertEquals("g2://start?campaign=7", rpc(1).getJSONObject("analytics").getString("launch_url"));
        AdEvents.sendResumeEvent("");
        assertEquals("g2://start?campaign=7", rpc(2).getJSONObject("analytics").getString("launch_url"));

        // A stop event with null clears it, so the next resume sends an empty launch_url.
        AdEvents.sendStopEvent(null);
        AdEvents.sendResumeEvent("");
        assertEquals("", rpc(3).getJSONObject("analytics").getString("launch_url"));
    }

    @Test
    public void anEventTheServerCouldNotTakeIsQueuedResentAndTheQueueKeepsTheNewest100() throws Exception {
        // The next analytics post fails with status 500, so the event is saved to the queue as
        // type ANALYTICS.
        server.failNext(AdRoutes.ANALYTICS, 500, "SERVER_ERROR", "down");
        AdEvents.sendAnalyticsEvent("lost", "");
        until(() -> queue().length() == 1);
        assertEquals("ANALYTICS", queue().getJSONObject(0).getString("type"));

        AdEvents.sendAnalyticsEvent("next", "");
        // Three posts: the failed lost, its resend, and next, with lost first and the queue empty
        // afterwards.
        until(() -> analyticsIds().size() == 3);
        assertTrue(analyticsIds().toString(), analyticsIds().containsAll(List.of("lost", "next")));
        assertEquals("lost", analyticsIds().get(0));
        assertEquals(0, queue().length());

        // 101 events with timestamps 1 to 101 against a cap of 100: the newest, e101, is first and
        // e2 is last, so e1, the oldest, is dropped.
        for (int i = 1; i <= 101; i++) {
            com.ralnevan.android.ad.AnalyticsEvent e = new com.ralnevan.android.ad.AnalyticsEvent("e" + i);
            e.setOriginalClientTS((long) i);
            AdEventReporter.enqueueUnsentEvent(activity, e);
        }
        assertEquals(100, queue().length());
        assertEquals("e101", queue().getJSONObject(0).getJSONObject("event").getString("mEventId"));
        assertEquals("e2", queue().getJSONObject(99).getJSONObject("event").getString("mEventId"));
    }

    @Test
    public void customClickBillingDataAdsAndThePlatformWorkThroughTheSdk() throws Exception {
        AdEventReporterHelper helper = new AdEventReporterHelper(activity, "u1");
        AdEventReporter reporter = new AdEventReporter(activity);
        helper.sendCustomEvent("tutorial_done");
        assertEquals("tutorial_done", rpc(1).getString("eventId"));
        assertEquals("g2-test-app", rpc(1).getString("appId"));
        assertEquals("app.fireCustomEvent", received(AdRoutes.RPC).get(0).getString("method"));
        // Waits until the reporter counts the custom event as sent.
        until(() -> reporter.isCustomEventSent(new CustomEvent("tutorial_done")));

        List<List<AdData>> ads = new ArrayList<>();
        AdDataLoader loader = new AdDataLoader(activity);
        // Frame A is added twice, and the reply holds two ads, the second titled Campaign 2 with
        // an icon 57 wide.
        loader.addFrame(AdUi.FrameId.A);
        loader.addFrame(AdUi.FrameId.A);
        loader.setOnReceiveAdListener(new AdDataLoader.OnReceiveAdsListener() {
            @Override public void onReceiveAds(AdDataLoader l, List<AdData> data) {
                ads.add(data);
            }
            @Override public void onFailedToReceiveAds(AdDataLoader l, AdError error) {
                throw new AssertionError(error.toString());
            }
        });
        loader.loadAd();
        // The second RPC is the ad request, with adType data.
        assertEquals("data", rpc(2).getString("adType"));
        until(() -> !ads.isEmpty());
        assertEquals(2, ads.get(0).size());
        assertEquals("Campaign 2", ads.get(0).get(1).getTitle());
        assertEquals(57, ads.get(0).get(1).getIconSize().getWidth());

        List<String> clicked = new ArrayList<>();
        reporter.sendClickEvent(new AdClickEvent(ads.get(0).get(1)), new AdEventReporter.OnSendClickEventComplete() {
            @Override public void onSuccess(String url) {
                clicked.add(url);
            }
            @Override public void onError(AdError error) {
                throw new AssertionError(error.toString());
            }
        });
        until(() -> !clicked.isEmpty());
        // The click URL passed to onSuccess carries the second ad's ad and campaign numbers and
        // the device id.
        assertTrue(clicked.get(0), clicked.get(0).contains("/track/click?ad=102&campaign=202&duid=" + deviceId()));

        // Registered before billing; the _BILLING analytics body then carries its price 0.99, its
        // formatted price and the quantity 2.
        reporter.registerBillingProduct(new BillingProduct("gem", new BigDecimal("0.99"), "USD", "$0.99"));
        List<String> billed = new ArrayList<>();
        reporter.sendBillingEvent(new BillingEvent("IAB", "T-1", "gem", 2), new AdEventReporter.OnSendBillingEventComplete() {
            @Override public void onSuccess() {
                billed.add("ok");
            }
            @Override public void onError(AdError error) {
                throw new AssertionError(error.toString());
            }
        });
        until(() -> !billed.isEmpty());
        JSONObject bill = analytics(1);
        assertEquals("_BILLING", bill.getString("event_id"));
        assertEquals(0.99, bill.getDouble("billing_price"), 0);
        assertEquals("$0.99", bill.getString("billing_formatted_price"));
        assertEquals(2, bill.getInt("billing_quantity"));

        // Initialising through AdPlatform leaves AdSdk initialised and reports the same device id.
        AdPlatform.initialize(activity);
        assertTrue(AdSdk.isInitialized());
        assertEquals(deviceId(), AdPlatform.getDuid(activity));
    }
}
