/*
 * Checks Google sign-in. With a client id set, PlayerTokenApi.createPlayerWithFlag starts
 * SakashoGoogleSignInActivity in create mode, which launches the sign-in screen for a result. An
 * OK result posts its id token to /v1/token/google and answers the player; a cancelled result
 * answers an error without posting; a missing client id is refused at once. startSignIn drives the
 * first half and returns the built activity, so each test can feed it a result through
 * Robolectric's shadow. GoogleSignIn.isSignInPending is set while the sign-in is open and cleared
 * once a result has been handled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashSet;

import jp.obtarel.sakasho.app.SakashoGoogleSignInActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private Activity game;
    private GameServer server;

    @Before
    public void setUp() {
        game = NativeGame.start();
        server = NativeGame.server();
    }

    /** The native side sets the client id, the game asks for a Google player; the sign-in result logs it in. */
    private SakashoGoogleSignInActivity startSignIn(Reply reply) {
        // The client id is set before asking, since without one no sign-in activity starts.
        GoogleSignIn.clientId = "client-7.apps.example";
        PlayerTokenApi.createPlayerWithFlag(true, reply);
        // The sign-in activity is built from the intent the game actually started, so it sees the
        // same extras, including mode.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(SakashoGoogleSignInActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("create", started.getStringExtra("mode"));
        return Robolectric.buildActivity(SakashoGoogleSignInActivity.class, started).setup().get();
    }

    @Test
    public void theSignInResultLogsThePlayerInWithItsIdToken() throws Exception {
        Reply reply = new Reply();
        SakashoGoogleSignInActivity signIn = startSignIn(reply);
        assertTrue(GoogleSignIn.isSignInPending);
        IntentForResult asked = shadowOf(signIn).getNextStartedActivityForResult();
        // Account whose id token is id-token-7; the result intent carries it under
        // googleSignInAccount.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("7", "id-token-7", null, null, null, null, null, 0L,
                "user-7", new HashSet<>());
        shadowOf(signIn).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        NativeGame.await(reply);

        JSONObject sent = (JSONObject) server.last("/v1/token/google").json();
        assertEquals("id-token-7", sent.getString("id_token"));
        // createPlayerWithFlag(true) is sent as keep_other_player_devices true.
        assertTrue(sent.getBoolean("keep_other_player_devices"));
        assertFalse(reply.error);
        assertTrue(reply.json().has("player_id"));
        assertFalse(GoogleSignIn.isSignInPending);
        // The sign-in activity finishes itself after handing the result on.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void theSignInScreenItStartsIsAnActivityOfTheApp() {
        SakashoGoogleSignInActivity signIn = startSignIn(new Reply());
        Intent asked = shadowOf(signIn).getNextStartedActivityForResult().intent;
        // Resolving the requested intent through the package manager must find an activity in the
        // app's own package.
        ResolveInfo found = signIn.getPackageManager().resolveActivity(asked, 0);
        assertNotNull(found);
        assertEquals(signIn.getPackageName(), found.activityInfo.packageName);
    }

    @Test
    public void aCanceledSignInAnswersTheCallbacksErrorPath() throws Exception {
        Reply reply = new Reply();
        SakashoGoogleSignInActivity signIn = startSignIn(reply);
        IntentForResult asked = shadowOf(signIn).getNextStartedActivityForResult();
        // A canceled result with no data answers GENERIC_ERROR, posts no token and still finishes
        // the activity.
        shadowOf(signIn).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);

        assertTrue(reply.error);
        assertEquals(ErrorCode.GENERIC_ERROR.status, reply.status);
        assertNull(server.last("/v1/token/google"));
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void withoutAClientIdNoSignInStarts() throws Exception {
        GoogleSignIn.clientId = null;
        Reply reply = new Reply();
        PlayerTokenApi.createPlayerWithFlag(false, reply);

        // Without a client id the call answers CLIENT_ID_NOT_SET during the call and starts no
        // activity.
        assertEquals(ErrorCode.CLIENT_ID_NOT_SET.status, reply.status);
        assertEquals("CLIENT_ID_NOT_SET", reply.json().getString("error_code"));
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
