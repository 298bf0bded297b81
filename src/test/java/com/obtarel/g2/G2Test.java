/*
 * Tests the G2 activity and its static bridge methods under Robolectric. Each test launches G2
 * through an ActivityController, and the controller field always tracks the latest launch. Results
 * are read from three places: native-library output captured from System.out, Android log lines
 * through ShadowLog, and requests recorded by a GameServer. Setup starts NativeGame, clears the
 * static AdManager.CALLS record and finds the scheme of G2's VIEW filter so callback and campaign
 * links can be built. Teardown restores stdout and echoes everything captured. The tests cover
 * lifecycle, sign-in callback routing, campaign links, Play Games, ad tracking, local
 * notifications and app facts.
 */
package com.obtarel.g2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.NativeGame.until;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.bandainamcoent.sgr.R;
import com.google.android.gms.games.PlayGames;
import com.obtarel.googleplay.services.game.helper.GamesClientHelper.AchievementProgress;

import jp.appAdForce.android.AdManager;
import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import stubs.server.AdRoutes;
import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;
import unnamed.AdEventsTest;
import unnamed.DeviceInfoJson;
import unnamed.FacebookLinkage;
import unnamed.LineLinkageManager;
import unnamed.TwitterLinkManager;

@RunWith(RobolectricTestRunner.class)
public class G2Test {
    /**
     * JUnit creates a new instance for each test, so each test's capture starts empty.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream stdout;
    /**
     * Replaced by every startG2, so tests that destroy and relaunch G2 keep driving the newest
     * activity.
     */
    private ActivityController<G2> controller;
    /** The scheme of G2's VIEW filter in the manifest (the one G2.getCampaignUri checks). */
    private String scheme;

    @Before
    public void setUp() {
        // Saved before System.out is replaced; tearDown needs the real stream.
        stdout = System.out;
        System.setOut(new PrintStream(printed, true));
        NativeGame.start();
        // CALLS is static and would otherwise carry calls over from earlier tests into the
        // contains checks.
        AdManager.CALLS.clear();
        Application app = RuntimeEnvironment.getApplication();
        // If several filters have ACTION_VIEW, the last one's first scheme wins; if none does,
        // scheme stays null.
        for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForActivity(new ComponentName(app, G2.class))) {
            if (filter.hasAction(Intent.ACTION_VIEW)) {
                scheme = filter.getDataScheme(0);
            }
        }
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        // Echoes the capture to the real stdout so the output still shows in the test log.
        stdout.print(printed);
    }

    private G2 startG2(Intent intent) {
        controller = Robolectric.buildActivity(G2.class, intent).setup();
        return controller.get();
    }

    private String printed() {
        return printed.toString();
    }

    /**
     * True if any message logged under the tag contains part.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sakashoResumed() throws Exception {
        // Reflection on a private static flag; a renamed field makes this throw
        // NoSuchFieldException.
        java.lang.reflect.Field resumed = SakashoSystem.class.getDeclaredField("resumed");
        resumed.setAccessible(true);
        return resumed.getBoolean(null);
    }

    @Test
    public void startShowsTheGlViewResumesSakashoAndDeliversNewIntents() throws Exception {
        G2 g2 = startG2(null);

        assertSame(g2, Cocos2dxActivity.getContext());
        assertSame(g2, G2.getActivity());
        ViewGroup content = g2.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) content.getChildAt(0);
        // The GL view is the first child of the frame, which is the first child of the content
        // view.
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertTrue(sakashoResumed());
        // Waits, because the advertising-id lookup finishes after setup returns.
        until(() -> logged(AdIdHelper.TAG, "Did not cache advertising id"));
        assertFalse(AdIdHelper.isIDFACached());

        Intent again = new Intent(g2, G2.class);
        // onNewIntent must replace getIntent, or later reads would see the launch intent.
        controller.newIntent(again);
        assertSame(again, g2.getIntent());

        controller.pause();
        // Pausing the activity clears the static resumed flag.
        assertFalse(sakashoResumed());
        controller.stop().destroy();
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the end still counts. For
        // example, "a(b(" split on "(" gives 3 pieces, which is 2 matches. Pattern.quote makes the
        // "(" in "openURLHook(" literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The JSON body the stand-in received at exactly this path (waits for it). */
    private static JSONObject received(GameServer server, String path) {
        // A one-element array lets the lambda store its find. Later matches overwrite earlier
        // ones, so repeated calls to a path return the newest request.
        GameServer.Recorded[] found = new GameServer.Recorded[1];
        until(() -> {
            for (GameServer.Recorded r : server.requests()) {
                if (r.path.equals(path)) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return (JSONObject) found[0].json();
    }

    /** Waits for the flow to open its sign-in page in the browser. */
    private static void browserOpened(G2 g2) {
        until(() -> {
            // getNextStartedActivity removes the intent it returns, so each poll discards one
            // earlier start until the sign-in page appears.
            Intent started = shadowOf(g2).getNextStartedActivity();
            return started != null && "https://localhost/auth".equals(started.getDataString());
        });
    }

    @Test
    public void signInCallbacksReachTheirFlowsThroughOnCreateAndOnNewIntent() throws Exception {
        GameServer own = new GameServer();
        own.start();
        try {
            // One route answers the authenticate_url call of all three providers, for any
            // single-digit API version.
            own.route("GET", "/v\\d/(facebook|twitter|line)_linkage/authenticate_url",
                    r -> GameServer.Reply.json(200, new JSONObject().put("temporary_token", "tmp")
                            .put("oauth_token", "oauth").put("authenticate_url", "https://localhost/auth")));
            G2 g2 = startG2(null);
            // Points the request layer at this server and its certificate instead of the shared
            // NativeGame server.
            SakashoRequest.initialize2(g2, NativeGame.GAME_ID, "G2-test/1.0", DeviceInfoJson.buildDeviceInfo(g2),
                    own.baseUrl(), own.certificateBks(NativeGame.KEY_STORE_PASSWORD));

            Reply link = new Reply();
            FacebookLinkage.startFacebookLinkWithBrowser(false, link);
            NativeGame.await(link);
            // A Facebook link callback arriving through onNewIntent: its h parameter must reach
            // the server as code_hash, and native code gets openURLHook(3).
            controller.newIntent(view(scheme + "://facebook_callback/linkage?h=T1"));
            assertEquals("T1", received(own, "/v2/facebook_linkage").getString("code_hash"));
            assertTrue(printed().contains("[libG2CppLib] openURLHook(3)"));

            TwitterLinkManager.startTwitterKeepDevicesAuth(false, new Reply());
            browserOpened(g2);
            // The Twitter callback carries no token; the flow sends the oauth_token from the
            // authenticate_url reply.
            controller.newIntent(view(scheme + "://twitter_callback/create_player"));
            assertEquals("oauth", received(own, "/v1/token/twitter").getString("oauth_token"));
            assertTrue(printed().contains("[libG2CppLib] openURLHook(1)"));

            LineLinkageManager.startLinkWithLine(true, new Reply());
            browserOpened(g2);
            // The activity is destroyed first, so the LINE callback arrives as the launch intent
            // and takes the onCreate path.
            controller.pause().stop().destroy();
            g2 = startG2(view(scheme + "://line_callback/linkage"));
            assertEquals("tmp", received(own, "/v1/line_linkage").getString("temporary_token"));
            assertTrue(printed().contains("[libG2CppLib] openURLHook(2)"));

            Reply create = new Reply();
            FacebookLinkage.startCreatePlayerWithBrowser(true, create);
            NativeGame.await(create);
            controller.pause().stop().destroy();
            // The create-player callback, also delivered at launch; its h becomes code_hash on the
            // token request.
            g2 = startG2(view(scheme + "://facebook_callback/create_player?h=T2"));
            assertEquals("T2", received(own, "/v2/token/facebook").getString("code_hash"));

            int requests = own.requests().size();
            // A campaign link with a path, a link with no host, and a VIEW with no data at all.
            controller.newIntent(view(scheme + "://campaign/create_player?h=T3"));
            // a link without a host, and a VIEW without a link, open nothing
            controller.newIntent(view(scheme + ":campaign"));
            controller.newIntent(new Intent(Intent.ACTION_VIEW));
            // Runs any queued main-thread work before counting, so late effects of these intents
            // would show.
            shadowOf(Looper.getMainLooper()).idle();
            // Four hooks, one from each callback above. The three intents just sent add none and
            // make no request.
            assertEquals(4, count(printed(), "openURLHook("));
            assertEquals(requests, own.requests().size());
        } finally {
            own.stop();
        }
    }

    @Test
    public void campaignLinkPushesItsQueryAndTracksTheUrlOnStart() {
        // The campaign link is the launch intent. Its query goes to native code as a pushed query
        // string, not through openURLHook, and the full URL is both logged as the launch URL and
        // sent as a reengagement conversion.
        G2 g2 = startG2(view(scheme + "://campaign?cid=42&src=mail"));

        assertTrue(printed().contains("[libG2CppLib] pushQueryString(cid=42&src=mail)"));
        assertFalse(printed().contains("openURLHook("));
        assertTrue(logged("AdEventReporterHelper", "Setting the launch url to: " + scheme + "://campaign?cid=42&src=mail"));
        assertTrue(AdManager.CALLS.contains("sendReengagementConversion(" + scheme + "://campaign?cid=42&src=mail)"));
    }

    private static AchievementProgress progress(String id, int steps) {
        AchievementProgress p = new AchievementProgress();
        p.achievementId = id;
        p.steps = steps;
        return p;
    }

    @Test
    public void playGamesSignsInShowsAchievementsAndDisconnectsWhenTheScreenSaysSo() {
        // A null player means no one is signed in.
        PlayGames.setSignedInPlayer(null);
        G2 g2 = startG2(null);
        assertFalse(G2.isConnectedToGooglePlayGamesServices());
        G2.openAchievementUI();
        // While disconnected, openAchievementUI starts nothing and updateAchievementProgress
        // returns false.
        assertNull(shadowOf(g2).getNextStartedActivityForResult());
        assertFalse(G2.updateAchievementProgress(new AchievementProgress[] {progress("ach-1", 3)}));

        G2.connectToGooglePlayGamesServices();
        IntentForResult signIn = shadowOf(g2).getNextStartedActivityForResult();
        // The sign-in screen is started for result with request code 10001. Cancelling it ends the
        // wait but leaves G2 disconnected.
        assertEquals(10001, signIn.requestCode);
        assertFalse(G2.isGooglePlayGamesServicesChildActivityCompleted());
        shadowOf(g2).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(G2.isGooglePlayGamesServicesChildActivityCompleted());
        assertFalse(G2.isConnectedToGooglePlayGamesServices());

        G2.connectToGooglePlayGamesServices();
        signIn = shadowOf(g2).getNextStartedActivityForResult();
        // The player is set before the OK result, so the sign-in succeeds. Idling lets the
        // connection finish on the main looper.
        PlayGames.setSignedInPlayer("player-1");
        shadowOf(g2).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(G2.isConnectedToGooglePlayGamesServices());
        assertTrue(G2.isGooglePlayGamesServicesChildActivityCompleted());

        assertTrue(G2.updateAchievementProgress(new AchievementProgress[] {progress("ach-1", 3), progress("ach-2", 0)}));
        // Three steps are recorded for ach-1, and steps of 0 for ach-2 show up as an unlock.
        assertEquals(3, PlayGames.getAchievementsClient(g2).getSteps("ach-1"));
        assertTrue(PlayGames.getAchievementsClient(g2).isUnlocked("ach-2"));

        G2.openAchievementUI();
        IntentForResult achievements = shadowOf(g2).getNextStartedActivityForResult();
        // The achievements screen uses request code 10003. Returning result code 10001 from it
        // ends the wait and disconnects.
        assertEquals(10003, achievements.requestCode);
        assertFalse(G2.isGooglePlayGamesServicesChildActivityCompleted());
        shadowOf(g2).receiveResult(achievements.intent, 10001, null);
        assertTrue(G2.isGooglePlayGamesServicesChildActivityCompleted());
        assertFalse(G2.isConnectedToGooglePlayGamesServices());

        // A stop and restart reconnects because the player is still signed in.
        controller.pause().stop().restart().resume();
        assertTrue(G2.isConnectedToGooglePlayGamesServices());

        // The native game's connect for a player already signed in: its wait ends.
        G2.connectToGooglePlayGamesServices();
        // For a signed-in player no screen is started; after idling, the completed flag is true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(G2.isGooglePlayGamesServicesChildActivityCompleted());
    }

    /** The analytics event ids of the ad-server calls the stand-in received, oldest first. */
    private static java.util.List<String> adEvents() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (GameServer.Recorded r : NativeGame.server().requests()) {
            // Only calls to the ad RPC path count; the id is read from params.analytics.event_id.
            if (r.path.equals(AdRoutes.RPC)) {
                JSONObject params = ((JSONObject) r.json()).optJSONObject("params");
                ids.add(params.optJSONObject("analytics").optString("event_id"));
            }
        }
        return ids;
    }

    @Test
    public void trackingSendsLaunchResumeAndLtvConversionsToFox() throws Exception {
        // Sends ad-SDK calls to the NativeGame server so adEvents can read them.
        AdEventsTest.pointAdSdkAtStandIn(NativeGame.server());
        java.lang.reflect.Field userId = G2.class.getDeclaredField("cachedUserId");
        userId.setAccessible(true);
        // An empty cached user id makes G2 skip the resume event at start, so no ad event is sent
        // before sendLaunchEvent.
        userId.set(null, "");
        startG2(null);
        assertTrue(logged(G2.TAG, "sendResumeEvent: cachedUserId is empty, so skipped"));
        // null, because G2 was launched without an intent.
        assertTrue(AdManager.CALLS.contains("sendReengagementConversion(null)"));
        assertTrue(AdManager.CALLS.contains("sendStartSession()"));
        assertTrue(adEvents().isEmpty());

        G2.sendLaunchEvent(77);
        // Waits for the conversion call with an https URL before reading the ad events.
        until(() -> AdManager.CALLS.stream().anyMatch(c -> c.startsWith("sendConversion(https://")));
        assertEquals(java.util.List.of("_LAUNCH"), adEvents());
        controller.pause().resume();
        // After the launch event, a pause and resume does reach the server, unlike the resume at
        // start.
        until(() -> adEvents().size() == 2);
        assertEquals("_RESUME", adEvents().get(1));

        G2.sendFiveStoryClearedLtvConversion();
        G2.sendPurchaseLtvConversion(480);
        assertTrue(AdManager.CALLS.contains("sendLtvConversion(7686,{})"));
        // Price 480 goes out both as LTV parameters in JPY and as a purchase event.
        assertTrue(AdManager.CALLS.contains("sendLtvConversion(10317,{_price=480, _currency=JPY})"));
        assertTrue(AdManager.CALLS.contains("sendEvent(purchase,null,null,null,null,null,480.0,1,JPY)"));
    }

    @Test
    public void localNotificationFiresOnTheNamedChannelAndCanBeCancelled() throws Exception {
        G2 g2 = startG2(null);
        NotificationManager notifications = g2.getSystemService(NotificationManager.class);
        AlarmManager alarms = g2.getSystemService(AlarmManager.class);
        // The channel is created before any notification names it.
        G2.createNotificationChannel("general", "General", NotificationManager.IMPORTANCE_DEFAULT);
        assertNotNull(notifications.getNotificationChannel("general"));

        // 60 is the delay in seconds and 5 the notification id: the alarm is more than 50000 ms
        // ahead, and id 5 is used to read and cancel it.
        G2.registerLocalNotification("Stamina is full", 60, 5);
        ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 50000);
        // Fires the alarm's PendingIntent directly instead of advancing the clock; idle then runs
        // its receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getNotification(5);
        assertEquals("general", posted.getChannelId());
        assertEquals("Stamina is full", shadowOf(posted).getContentText());
        // The title always comes from the app name, not from the registered text.
        assertEquals(g2.getString(R.string.app_name), shadowOf(posted).getContentTitle());
        assertEquals(R.drawable.icon, posted.getSmallIcon().getResId());

        G2.unregisterLocalNotification(5);
        // Unregistering with the same id removes the scheduled alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void appFactsCrashContextAndAdvertisingIdAnswerTheNativeGame() throws Exception {
        G2 g2 = startG2(null);
        // The signature is set after launch on the mutable package info; getSignature must return
        // its hex form unchanged.
        shadowOf(g2.getPackageManager()).getInternalMutablePackageInfo(g2.getPackageName()).signatures =
                new Signature[] {new Signature("0a1b2c")};
        assertEquals("0a1b2c", G2.getSignature());
        assertEquals(1, G2.getVersionCode());
        assertEquals("1.0", G2.getReleaseVersion());
        assertEquals("1", G2.getBuildVersion());
        assertSame(g2, G2.getActivity());
        assertFalse(G2.isRalnevanEmojiEnabled());

        CrittercismProxy.SetUsername("player-1");
        CrittercismProxy.SetMetadata("stage", "5");
        CrittercismProxy.LeaveBreadcrumb("battle won");
        // Each crash-reporting proxy call logs its method name under this tag.
        assertTrue(logged("Crittercism", "Crittercism.setUsername()"));
        assertTrue(logged("Crittercism", "Crittercism.setMetadata()"));
        assertTrue(logged("Crittercism", "Crittercism.leaveBreadcrumb()"));

        try {
            AdIdHelper.setCachedIDFA("ad-id-1");
            assertTrue(AdIdHelper.isIDFACached());
            assertEquals("ad-id-1", AdIdHelper.getCachedIDFA());
            Reply reply = new Reply();
            unnamed.PlayerApi.getPlayers(new String[] {"12"}, false, reply);
            NativeGame.await(reply);
            // The cached advertising id must travel as a header on ordinary player requests.
            assertEquals("ad-id-1", NativeGame.server().last("/v1/player/").header("X-Sakasho-IDFA"));
        } finally {
            // The cache flag and the SDK's advertising id are static, so they are reset here or
            // they would leak into later tests in the same JVM.
            java.lang.reflect.Field cached = AdIdHelper.class.getDeclaredField("sIDFAIsCached");
            cached.setAccessible(true);
            cached.set(null, false);
            SakashoSystem.setAdvertisingId(null);
        }
    }
}
