/*
 * Runs Google sign-in for an ID token, using the clientId extra, and raises
 * GoogleSignIn.isSignInPending while the sign-in screen is shown. When the matching result
 * returns, it clears the flag and either logs the player in with the token or reports the failure
 * status to the same GoogleSignIn.callback.
 */
package jp.obtarel.sakasho.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import unnamed.ErrorReporter;
import unnamed.GoogleSignIn;
import unnamed.PlayerTokenApi;

/**
 * Google sign-in for an ID token, started by unnamed.GoogleSignIn with the extras clientId and mode.
 * The signed-in player is logged in with PlayerTokenApi.loginWithGoogle; cancel or failure answers
 * GoogleSignIn.callback with an error. Finishes itself after the result.
 */
public class SakashoGoogleSignInActivity extends Activity {
    private static final int REQUEST_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has already launched the sign-in intent, so returning here avoids
        // launching a second one.
        if (savedInstanceState != null) {
            return;
        }
        // Set before the launch and cleared only when a result with REQUEST_SIGN_IN arrives.
        GoogleSignIn.isSignInPending = true;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getIntent().getStringExtra("clientId"))
                .build();
        startActivityForResult(com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, options)
                .getSignInIntent(), REQUEST_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for any other request code leaves the pending flag set and the activity open.
        if (requestCode != REQUEST_SIGN_IN) {
            return;
        }
        GoogleSignIn.isSignInPending = false;
        try {
            // getResult throws ApiException on cancel or failure, and its status code goes into
            // the error message below.
            GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn
                    .getSignedInAccountFromIntent(data).getResult(ApiException.class);
            PlayerTokenApi.loginWithGoogle(GoogleSignIn.keepOtherPlayerDevices, account.getIdToken(), GoogleSignIn.callback);
        } catch (ApiException e) {
            ErrorReporter.respondWithMessage(GoogleSignIn.callback,
                    "Google sign-in failed or was canceled (status " + e.getStatusCode() + ")");
        }
        // Reached after either branch, so the activity closes once the result has been handed to
        // the callback.
        finish();
    }
}
