/*
 * Holds shared static Google sign-in state and starts SakashoGoogleSignInActivity with the client
 * ID and a mode. The activity comes from SakashoSystem, and the fields are public statics open to
 * any caller.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import jp.obtarel.sakasho.app.SakashoGoogleSignInActivity;
import jp.obtarel.sakasho.core.SakashoSystem;

/** Google SignIn Facade */
public final class GoogleSignIn {
    public static boolean keepOtherPlayerDevices;
    public static boolean isSignInPending;
    public static ResponseCallback callback;
    public static String clientId;

    /**
     * Returns true after reporting CLIENT_ID_NOT_SET when the ID is null or empty, so the caller
     * can stop.
     */
    public static boolean failIfClientIdMissing(ResponseCallback callback) {
        if (clientId == null || clientId.isEmpty()) {
            ErrorReporter.respondWithCode(callback, ErrorCode.CLIENT_ID_NOT_SET, "You must set clientId first.");
            return true;
        }
        return false;
    }

    public static void startSignInActivity(String mode) {
        Activity activity = SakashoSystem.getActivity();
        Intent signInIntent = new Intent(activity.getApplicationContext(), SakashoGoogleSignInActivity.class);
        signInIntent.putExtra("clientId", clientId);
        signInIntent.putExtra("mode", mode);
        activity.startActivity(signInIntent);
    }
}
