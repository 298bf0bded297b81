/*
 * Stand-in for the F.O.X tracking SDK's AdManager (the SDK is not part of this project): it sends
 * nothing and records each call, one line each, in CALLS.
 */
package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdManager {

    /** Every call made to the F.O.X stand-in, e.g. "sendConversion(url,clientId)". */
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    final Context context;

    public AdManager(Context context) {
        this.context = context;
    }

    public void sendConversion(String url, String buid) {
        CALLS.add("sendConversion(" + url + "," + buid + ")");
    }

    public void sendReengagementConversion(Intent intent) {
        CALLS.add("sendReengagementConversion(" + (intent == null ? null : intent.getDataString()) + ")");
    }
}
