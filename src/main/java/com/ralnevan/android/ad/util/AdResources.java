package com.ralnevan.android.ad.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.web.AdWebViewClient;

/**
 * The ad screens' texts (string resources looked up by name), error pages and messages.
 */
public final class AdResources {

    private AdResources() {
    }

    /** The string resource name of the context's package; the name itself when there is none. */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? name : context.getString(id);
    }

    /** The page shown in place of an ad page that could not be shown. */
    public static String getErrorHtml(Context context) {
        String message = getString(context, "ralnevan_ad_could_not_display_advertisement");
        return buildErrorPage(message, message, false);
    }

    /** An error page; withClose adds a link that closes the screen (for screens without a bar). */
    public static String buildErrorPage(String message, String title, boolean withClose) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + TextUtils.htmlEncode(title)
                + "</title></head><body><p>" + TextUtils.htmlEncode(message) + "</p>"
                + (withClose ? "<p><a href=\"" + AdWebViewClient.MESSAGE_SCHEME + "://close\">&times;</a></p>" : "")
                + "</body></html>";
    }

    /** Tells the user of error on the main thread. */
    public static void showError(final Context context, AdError error) {
        final String text = getString(context, error.getErrorType() == AdError.ErrorType.NETWORK_ERROR
                ? "ralnevan_ad_network_error" : "ralnevan_ad_could_not_display_advertisement");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A one-button alert. */
    public static void showAlert(Activity activity, String title, String message, String button,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(button, listener).show();
    }
}
