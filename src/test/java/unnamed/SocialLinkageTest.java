/*
 * Exercises Facebook, Twitter and LINE linkage: starting a flow, opening the browser through an
 * ACTION_VIEW intent, completing the flow through the deep-link methods, reading the linkage
 * status, unlinking, and dropping callbacks with clearCallback. setUp creates a player, so every
 * test starts signed in and can tell a new player from the current one. Replies lets one callback
 * answer a flow's start, its completion and a later refusal, each into its own Reply. browser
 * waits for the intent the flow starts and returns its URI, whose h parameter is passed back as
 * the deep link would pass it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

@RunWith(RobolectricTestRunner.class)
public class SocialLinkageTest {
    private Activity game;
    private GameServer server;
    private int player;

    /** One callback that answers several times (a flow's start and its completion): one Reply each. */
    static final class Replies implements ResponseCallback {
        /**
         * Three slots cover a start, its completion and one more answer; a fourth answer would run
         * past the list.
         */
        final List<Reply> all = new ArrayList<>(List.of(new Reply(), new Reply(), new Reply()));
        int next;

        Reply get(int i) {
            return NativeGame.await(all.get(i));
        }

        @Override
        public void onResponse(int status, HttpHeader[] headers, byte[] body) {
            // Answers fill the slots in arrival order, whatever their status.
            all.get(next++).onResponse(status, headers, body);
        }

        @Override
        public void onResponse(int status, String message, byte[] body) {
            all.get(next++).onResponse(status, message, body);
        }

        @Override
        public int getResponseCode() {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        game = NativeGame.start();
        server = NativeGame.server();
        Reply created = new Reply();
        PlayerTokenApi.createPlayer(created);
        // The id is kept so later checks can tell that a login created a different player.
        player = NativeGame.await(created).json().getInt("player_id");
    }

    private static Reply call(Consumer<ResponseCallback> api) {
        Reply reply = new Reply();
        api.accept(reply);
        return NativeGame.await(reply);
    }

    /** The browser the flow opened, once its authenticate URL has arrived. */
    private Uri browser() {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        // Waits up to 10 s; if no activity starts, intent stays null and the next line fails the
        // test.
        while ((intent = shadowOf(game).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    private boolean linked(Consumer<ResponseCallback> status) throws Exception {
        return call(status).json().getBoolean("is_linked");
    }

    @Test
    public void facebookCreatePlayerThroughTheBrowserAndTheDeepLink() throws Exception {
        Replies replies = new Replies();
        PlayerTokenApi.loginWithAccountKey(true, replies);
        Uri link = browser();
        assertEquals("facebook_callback", link.getHost());
        assertEquals("/create_player", link.getPath());
        // The h parameter from the browser URI is handed back as the deep link would hand it.
        FacebookLinkage.createPlayerFromFacebook(link.getQueryParameter("h"));
        assertTrue(replies.get(0).json().getInt("player_id") != player);

        JSONObject sent = (JSONObject) server.last("/v2/token/facebook").json();
        assertEquals(link.getQueryParameter("h"), sent.getString("code_hash"));
        assertTrue(sent.getBoolean("keep_other_player_devices"));
        // The pending parameters were used up by the first completion, so a second one answers
        // TEMPORARY_PARAMS_NOT_FOUND in slot 1.
        FacebookLinkage.createPlayerFromFacebook("again");
        assertEquals(ErrorCode.TEMPORARY_PARAMS_NOT_FOUND.status, replies.get(1).status);
    }

    @Test
    public void facebookLinkWithBrowserStatusAndUnlink() throws Exception {
        Replies replies = new Replies();
        FacebookLinkage.startFacebookLinkWithBrowser(false, replies);
        JSONObject url = replies.get(0).json();
        // This start answers the authenticate URL in slot 0 and opens no browser, so the test
        // passes the h parameter on by hand.
        assertFalse(url.has("temporary_token"));
        assertNull(shadowOf(game).getNextStartedActivity());
        FacebookLinkage.linkFacebook(Uri.parse(url.getString("authenticate_url")).getQueryParameter("h"));
        assertFalse(replies.get(1).error);

        assertTrue(linked(FacebookLinkage::fetchLinkageStatus));
        Reply cached = call(FacebookLinkage::fetchLinkageStatus);
        // A second status read is served from the cache, and the response header says so.
        assertEquals("true", cached.header("X-Sakasho-Cached-Response"));
        // fetchLinkage sends a DELETE, which unlinks, as the status read afterwards shows.
        assertFalse(call(FacebookLinkage::fetchLinkage).error);
        assertEquals("DELETE", server.last().method);
        assertFalse(linked(FacebookLinkage::fetchLinkageStatus));
    }

    @Test
    public void twitterCreatePlayerAndLinkComplete() throws Exception {
        Replies created = new Replies();
        PlayerTokenApi.loginWithDevice(false, created);
        Uri link = browser();
        assertEquals("twitter_callback", link.getHost());
        TwitterLinkManager.createPlayerFromTwitter();
        assertTrue(created.get(0).json().has("player_id"));
        JSONObject sent = (JSONObject) server.last("/v1/token/twitter").json();
        // The server receives both the OAuth token and the temporary token of the flow.
        assertTrue(sent.has("oauth_token") && sent.has("temporary_token"));

        Replies linkage = new Replies();
        TwitterLinkManager.startTwitterOverwriteAuthAlt(true, linkage);
        assertFalse(linkage.get(0).json().has("oauth_token"));
        TwitterLinkManager.linkWithTwitter();
        assertFalse(linkage.get(1).error);
        // The true passed to startTwitterOverwriteAuthAlt reaches the server as is_overwritable.
        assertTrue(((JSONObject) server.last("/v1/twitter_linkage").json()).getBoolean("is_overwritable"));
        assertTrue(linked(TwitterLinkManager::getTwitterLinkageStatus));
        call(TwitterLinkManager::getTwitterLinkage);
        assertFalse(linked(TwitterLinkManager::getTwitterLinkageStatus));

        // No new start came first, so a repeated completion answers TEMPORARY_PARAMS_NOT_EXIST in
        // slot 2.
        TwitterLinkManager.linkWithTwitter();
        assertEquals(ErrorCode.TEMPORARY_PARAMS_NOT_EXIST.status, linkage.get(2).status);
    }

    @Test
    public void lineLinkThroughTheBrowserAndCreateWithTheAnsweredUrl() throws Exception {
        Replies linkage = new Replies();
        LineLinkageManager.startLinkWithLine(false, linkage);
        Uri link = browser();
        assertEquals("line_callback", link.getHost());
        assertEquals("/linkage", link.getPath());
        LineLinkageManager.linkWithLineAfterOAuth();
        assertFalse(linkage.get(0).error);
        assertTrue(linked(LineLinkageManager::getLineLinkage));
        call(LineLinkageManager::getLinkage);
        assertFalse(linked(LineLinkageManager::getLineLinkage));

        Replies created = new Replies();
        PlayerTokenApi.loginWithLegacyKey(true, created);
        // This create flow answers its authenticate URL instead of opening the browser; the URL
        // leads back to line_callback/create_player.
        assertTrue(created.get(0).json().getString("authenticate_url").contains("line_callback/create_player"));
        LineLinkageManager.createPlayerAfterOAuth();
        assertTrue(created.get(1).json().has("player_id"));
        // The temporary parameters were used by the first create, so a second create answers
        // MISSING_TEMPORARY_PARAMS in slot 2.
        LineLinkageManager.createPlayerAfterOAuth();
        assertEquals(ErrorCode.MISSING_TEMPORARY_PARAMS.status, created.get(2).status);
    }

    @Test
    public void aCompletionWithNothingPendingReachesNobodyAndRejectsAnswerTheirCodes() throws Exception {
        // With the callback cleared, the completion has no pending flow, so nothing is posted to
        // /v2/facebook_linkage.
        FacebookLinkage.clearCallback();
        FacebookLinkage.linkFacebook("h");
        assertEquals(ErrorCode.TWITTER_REJECTED.status, call(TwitterLinkManager::rejectTwitterLink).status);
        assertEquals(ErrorCode.NOT_SUPPORTED.status, call(LineLinkageManager::notifyLineCreateUnsupported).status);
        assertEquals(ErrorCode.NOT_SUPPORTED.status, call(FacebookLinkage::notifyFailed).status);
        assertNull(server.last("/v2/facebook_linkage"));
    }

    @Test
    public void answersArrivingAfterClearCallbackReachNobody() throws Exception {
        Replies facebook = new Replies();
        FacebookLinkage.startFacebookLinkWithBrowser(false, facebook);
        FacebookLinkage.linkFacebook(Uri.parse(facebook.get(0).json().getString("authenticate_url")).getQueryParameter("h"));
        // Clearing right after each completion drops the answers, but the link requests still go
        // out and take effect.
        FacebookLinkage.clearCallback();
        Replies twitter = new Replies();
        TwitterLinkManager.startTwitterOverwriteAuthAlt(false, twitter);
        twitter.get(0);
        TwitterLinkManager.linkWithTwitter();
        TwitterLinkManager.clearCallback();
        Replies line = new Replies();
        LineLinkageManager.startLinkWithLineOverwrite(false, line);
        line.get(0);
        LineLinkageManager.linkWithLineAfterOAuth();
        LineLinkageManager.clearCallback();
        // The callbacks are gone, so the test waits on the server log until the last request is a
        // POST instead of waiting on a Reply.
        NativeGame.until(() -> "POST".equals(server.last().method));
        assertTrue(linked(FacebookLinkage::fetchLinkageStatus));
        assertTrue(linked(TwitterLinkManager::getTwitterLinkageStatus));
        assertTrue(linked(LineLinkageManager::getLineLinkage));

        server.clear();
        FacebookLinkage.startCreatePlayerWithBrowser(false, new Replies());
        FacebookLinkage.clearCallback();
        TwitterLinkManager.startTwitterKeepDevicesAuthAlt(false, new Replies());
        TwitterLinkManager.clearCallback();
        LineLinkageManager.startCreateAfterLine(false, new Replies());
        LineLinkageManager.clearCallback();
        // Each start still sends its one request after the clear; the LINE link stays in place
        // afterwards.
        NativeGame.until(() -> server.requests().size() == 3);
        assertTrue(linked(LineLinkageManager::getLineLinkage));
    }

    @Test
    public void facebookTokenApiLinksReadsAndUnlinks() throws Exception {
        assertFalse(call(cb -> FacebookLinkageApi.linkFacebook("fb-token", false, cb)).error);
        assertTrue(linked(FacebookLinkageApi::getFacebookLinkage));
        assertFalse(call(FacebookLinkageApi::unlinkFacebook).error);
        assertFalse(linked(FacebookLinkageApi::getFacebookLinkage));
        // An empty token is refused with INVALID_ARGUMENT.
        assertEquals(ErrorCode.INVALID_ARGUMENT.status, call(cb -> FacebookLinkageApi.linkFacebook("", true, cb)).status);
    }
}
