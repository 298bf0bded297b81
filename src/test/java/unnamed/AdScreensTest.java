/*
 * Drives each ad screen from a Robolectric activity whose ad SDK is pointed at the local
 * GameServer, and checks what each screen loads, how it reacts to page events and which intents
 * and listener calls follow. The static helpers fetch a page over HTTP without following
 * redirects, pull href links out of it, find the WebView inside a view tree, click a view by its
 * content description and drain the main looper. Robolectric's WebView renders nothing, so the
 * tests call the WebViewClient callbacks by hand with the URLs the real page would produce. Every
 * listener writes into the shared events list in call order, so each test compares that list
 * against an exact sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.NativeGame.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdIconBannerLoader;
import com.ralnevan.android.ad.AdIconBannerView;
import com.ralnevan.android.ad.AdIconListView;
import com.ralnevan.android.ad.AdOfferwall;
import com.ralnevan.android.ad.AdPopupDialog;
import com.ralnevan.android.ad.AdPrivacyPolicyDialog;
import com.ralnevan.android.ad.AdTextDialog;
import com.ralnevan.android.ad.AdUi;
import com.ralnevan.android.ad.AdWall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.AdRoutes;
import stubs.server.GameServer;
import testsupport.NativeGame;

/** The ad screens as a host activity opens them, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    /**
     * Started again for every test; its shadow records the intents the ad screens launch, which
     * started() reads.
     */
    private Activity activity;
    private GameServer server;
    /**
     * Prefix for every expected page URL, e.g. base + "/_xpromo_show_wall?frame_id=0".
     */
    private String base;
    /**
     * JUnit makes a new test object for each method, so this list starts empty in every test and
     * the assertions can compare whole sequences such as ["received", "left"].
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Shared by the list, popup and text dialog tests; a failure is logged with its error type,
     * e.g. "failed INVALID_REQUEST".
     */
    private final AdUi.OnReceiveAdListener receive = new AdUi.OnReceiveAdListener() {
        @Override
        public void onReceiveAd(AdUi ad) {
            events.add("received");
        }

        @Override
        public void onFailedToReceiveAd(AdUi ad, AdError error) {
            events.add("failed " + error.getErrorType());
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = NativeGame.start();
        server = NativeGame.server();
        // Runs before base is read, so base sees the host property as it stands once the SDK has
        // been pointed at this server.
        AdEventsTest.pointAdSdkAtStandIn(server);
        base = "https://" + System.getProperty("ralnevan.ad.host");
    }

    /** The page at url as the web view would get it: the body, or the redirect's target. */
    static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a click-tracking link returns its redirect target rather
        // than the page that target names.
        c.setInstanceFollowRedirects(false);
        // Any 3xx status (300 to 399) gives 3 after integer division, and the Location header is
        // returned in place of a body.
        if (c.getResponseCode() / 100 == 3) {
            return c.getHeaderField("Location");
        }
        // HttpURLConnection throws an IOException here for error statuses, which fails the calling
        // test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Collects each double-quoted href value in order and turns "&amp;" back into "&", so a link
     * such as "/track/click?ad=101&amp;campaign=201" can be requested as written.
     */
    static List<String> links(String html) {
        List<String> out = new ArrayList<>();
        for (Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html); m.find();) {
            out.add(m.group(1).replace("&amp;", "&"));
        }
        return out;
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree
     * holds none; a view that is not a ViewGroup makes the loop condition false, so leaves end at
     * once.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void click(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    static void idle() {
        // Runs the tasks posted to the main looper, such as a reload queued by refreshAd or the
        // work a back key posts, before the test counts their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until some intent has been started, then removes it with getNextStartedActivity, so a
     * later call sees only the next intent.
     */
    Intent started() {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    JSONObject lastRpc() {
        return (JSONObject) server.last(AdRoutes.RPC).json();
    }

    @Test
    public void iconBannerFillsViewsRefreshesAndOpensTheClick() throws Exception {
        // One loader feeds both views, so a single RPC asks for two entries (count 2) and each
        // view gets one campaign.
        AdIconBannerLoader loader = new AdIconBannerLoader(activity);
        AdIconBannerView first = new AdIconBannerView(activity);
        AdIconBannerView second = new AdIconBannerView(activity);
        loader.add(first);
        loader.add(second);
        loader.setRefreshInterval(5);
        loader.setOnLeaveApplicationListener(l -> events.add("left"));
        loader.start();
        try {
            // Each icon loads on its own thread, so either view may be filled first.
            until(() -> "Campaign 1".equals(first.getContentDescription())
                    && "Campaign 2".equals(second.getContentDescription()));
            // The icon image is set along with the content description.
            assertTrue(first.getDrawable() != null);
            JSONObject params = lastRpc().getJSONObject("params");
            assertEquals("iconBanner", params.getString("adType"));
            assertEquals(2, params.getInt("count"));

            // A click opens the campaign's tracking URL in an ACTION_VIEW intent and calls the
            // leave listener once.
            first.performClick();
            Intent browser = started();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString(), browser.getDataString().contains("/track/click?ad=101&campaign=201"));
            assertEquals(List.of("left"), events);
            // While clicks are blocked, a click neither starts an intent nor logs "left"; passing
            // 0 ends the block, which the test waits on before checking that events still hold one
            // entry.
            first.startBlockingClicks(60000);
            first.performClick();
            first.startBlockingClicks(0);
            until(() -> !first.getClickBlocked());
            assertEquals(List.of("left"), events);

            // The next round starts after the last entry shown.
            until(() -> "Campaign 3".equals(first.getContentDescription()));
        } finally {
            loader.stop(); // its refresh timer would keep asking the shared server
        }
        assertEquals(3, lastRpc().getJSONObject("params").getInt("startIndex"));
    }

    @Test
    public void iconListLoadsBecomesReadyReloadsAndLeavesThroughALink() throws Exception {
        AdIconListView list = new AdIconListView(activity);
        // Width -1 is MATCH_PARENT and height is 100 pixels.
        activity.addContentView(list, new ViewGroup.LayoutParams(-1, 100));
        list.setOnReceiveAdListener(receive);
        list.setOnLeaveApplicationListener(ad -> events.add("left"));
        list.loadAd();
        WebView view = webView(list);
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        assertEquals(base + "/_xpromo_show_iconlist?frame_id=0", url);
        // The page served at that URL lists three ad links.
        List<String> ads = links(fetch(url));
        assertEquals(3, ads.size());
        WebViewClient client = web.getWebViewClient();
        // The list becomes ready only after onPageFinished, which the test calls itself because
        // nothing loads in Robolectric.
        client.onPageFinished(view, url);
        assertTrue(list.isReady());

        // refreshAd posts the reload, so the looper must run before the reload count changes from
        // 0 to 1.
        list.refreshAd();
        idle();
        assertEquals(1, web.getReloadInvocations());

        String click = base + ads.get(0);
        // The tracking link stays inside the WebView (false); only its redirect target, a market
        // URL, is taken over (true), handed to an intent and reported as leaving.
        assertFalse(client.shouldOverrideUrlLoading(view, click));
        String target = fetch(click);
        assertTrue(client.shouldOverrideUrlLoading(view, target));
        assertEquals(target, started().getDataString());
        assertEquals("market://details?id=com.example.app301", target);
        assertEquals(List.of("received", "left"), events);

        // A host lookup failure is shown as an alert titled "Network error".
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lost", url);
        assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void popupShowsOnlyWhenReadyAndShowsTheErrorPage() throws Exception {
        AdPopupDialog popup = new AdPopupDialog(activity);
        popup.setTrackingId("t-7");
        popup.setOnReceiveAdListener(receive);
        // Loading and showing before create() fail: the listener logs "failed INVALID_REQUEST" and
        // show() leaves the popup hidden.
        popup.loadAd();
        popup.show();
        assertFalse(popup.isShowing());

        popup.loadAd();
        // create() builds the window and WebView, so this second load sends the tracking id set
        // above in the page URL.
        popup.create();
        WebView view = webView(popup.getWindow().getDecorView());
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        assertEquals(base + "/_xpromo_show_popup?frame_id=0&tracking_id=t-7", url);
        String page = fetch(url);
        assertTrue(page.contains("ralnevan-ad://ready") && page.contains("tracking_id=t-7"));
        WebViewClient client = web.getWebViewClient();
        // The page's ready link is taken over by the client; after it and onPageFinished, show()
        // opens the popup.
        assertTrue(client.shouldOverrideUrlLoading(view, "ralnevan-ad://ready"));
        client.onPageFinished(view, url);
        popup.show();
        assertTrue(popup.isShowing());
        assertEquals(List.of("failed INVALID_REQUEST", "received"), events);

        // On a load error the popup loads an inline error page in its WebView instead of an alert;
        // its close link then dismisses the popup.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lost", url);
        assertTrue(web.getLastLoadData().data.contains("Could not display the advertisement."));
        assertTrue(client.shouldOverrideUrlLoading(view, "ralnevan-ad://close"));
        assertFalse(popup.isShowing());
    }

    /**
     * A back key needs both the down and the up event; the looper then runs so any dismissal takes
     * effect before the caller checks.
     */
    static void back(android.app.Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void offerwallLoadsOnShowCountsAdsAndClosesByBackAndClose() throws Exception {
        AdOfferwall wall = new AdOfferwall(activity);
        // The offerwall loads its page only when shown, and the page carries four links.
        wall.show();
        assertTrue(wall.isShowing());
        View root = wall.getWindow().getDecorView();
        ShadowWebView web = shadowOf(webView(root));
        String url = web.getLastLoadedUrl();
        assertEquals(base + "/_xpromo_show_offerwall?frame_id=0", url);
        assertEquals(4, links(fetch(url)).size());
        // One-element array so the anonymous callback can write the count; -1 marks that no answer
        // has come yet.
        int[] count = {-1};
        wall.getNumberOfAds(new AdOfferwall.OnGetNumberOfAdsComplete() {
            @Override
            public void onSuccess(int number) {
                count[0] = number;
            }

            @Override
            public void onError(AdError error) {
                events.add("failed " + error.getErrorType());
            }
        });
        until(() -> count[0] >= 0);
        // The count comes from an RPC with adType "offerWall" and is three, while the page above
        // carries four links, so the two are checked separately.
        assertEquals(3, count[0]);
        assertEquals("offerWall", lastRpc().getJSONObject("params").getString("adType"));

        // Back goes back in the WebView history while it can; only when there is no history does
        // it dismiss the wall.
        web.setCanGoBack(true);
        back(wall);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(wall.isShowing());
        web.setCanGoBack(false);
        back(wall);
        assertFalse(wall.isShowing());

        wall.show();
        click(root, "\u00d7");
        assertFalse(wall.isShowing());
    }

    @Test
    public void wallShowsRefreshesAndReloadsFromItsBar() throws Exception {
        AdWall wall = new AdWall(activity);
        wall.show();
        View root = wall.getWindow().getDecorView();
        WebView view = webView(root);
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        assertEquals(base + "/_xpromo_show_wall?frame_id=0", url);
        assertTrue(fetch(url).contains("Campaign 3"));
        web.getWebViewClient().onPageFinished(view, url);

        wall.refreshAd();
        idle();
        assertEquals(1, web.getReloadInvocations());
        // The bar's reload button reloads at once, so no looper run is needed before the count
        // reaches 2.
        click(root, "\u21bb");
        assertEquals(2, web.getReloadInvocations());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, "ralnevan-ad://close"));
        assertFalse(wall.isShowing());
    }

    @Test
    public void textDialogShowsTheAdAndOpensItsClick() throws Exception {
        AdTextDialog text = new AdTextDialog(activity);
        // Shown without a load, the text dialog shows an alert titled with the loading error; its
        // positive button dismisses the dialog.
        text.show();
        assertEquals("Could not get advertising information.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(text.isShowing());

        text = new AdTextDialog(activity);
        text.setOnReceiveAdListener(receive);
        text.setOnLeaveApplicationListener(ad -> events.add("left"));
        // The load answers asynchronously, so the test waits for the first listener entry before
        // checking readiness.
        text.loadAd();
        until(() -> !events.isEmpty());
        assertTrue(text.isReady());
        assertEquals("textDialog", lastRpc().getJSONObject("params").getString("adType"));
        text.show();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Campaign 1", shadowOf(shown).getTitle().toString());
        assertEquals("Ad 1 in frame 0", shadowOf(shown).getMessage().toString());
        // The positive button opens the campaign's click URL, reports leaving and dismisses the
        // dialog.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(started().getDataString().contains("/track/click?ad=101&campaign=201"));
        assertEquals(List.of("received", "left"), events);
        assertFalse(shown.isShowing());
    }

    @Test
    public void privacyPolicyShowsThePolicyAndCloses() throws Exception {
        AdPrivacyPolicyDialog policy = new AdPrivacyPolicyDialog(activity);
        policy.setOnLeaveApplicationListener(d -> events.add("left"));
        policy.show();
        View root = policy.getWindow().getDecorView();
        WebView view = webView(root);
        ShadowWebView web = shadowOf(view);
        String url = web.getLastLoadedUrl();
        // The policy page is requested with no_javascript_dialog=1.
        assertEquals(base + "/_ad_policy?no_javascript_dialog=1", url);
        List<String> links = links(fetch(url));
        web.getWebViewClient().onPageFinished(view, url);
        // A link from the policy page is taken out of the WebView and opened by intent with the
        // same URL, which also reports leaving.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, links.get(0)));
        assertEquals(links.get(0), started().getDataString());
        assertEquals(List.of("left"), events);
        click(root, "\u00d7");
        assertFalse(policy.isShowing());
    }
}
