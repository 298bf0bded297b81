/*
 * Returns the running app's own signing certificate as a character string, taken from the package
 * manager.
 */
package jp.obtarel.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class SignatureUtils {

    public static String getSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // An app with no signatures, or with more than one, gets null instead of a guess, so
            // callers must handle null.
            if (signatures == null || signatures.length != 1) {
                return null;
            }
            Signature signature = signatures[0];
            return signature.toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }
}
