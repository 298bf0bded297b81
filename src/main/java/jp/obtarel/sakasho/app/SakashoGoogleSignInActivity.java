package jp.obtarel.sakasho.app;

import android.app.Activity;

/**
 * Google sign-in for an ID token, started by unnamed.GoogleSignIn with the extras clientId and mode.
 */
public class SakashoGoogleSignInActivity extends Activity {
}
