package com.ralnevan.android.ad.core;

import android.content.Context;

import jp.obtarel.sakasho.core.SakashoSystem;

import unnamed.AdSdk;
import unnamed.UserIdLoader;

/**
 * Makes sure the ad SDK's configuration is loaded before an ad request, then calls back on the
 * caller's thread.
 */
public final class AdInitializer {

    public interface AdInitCallback {
        void onInitialized();
    }

    public static void initialize(Context context, AdInitCallback callback) {
        AdSdk.initialize(context);
        callback.onInitialized();
    }

    public void initialize(Context context) {
        AdSdk.initialize(context);
    }

    /** The advertising id; null when none is known. */
    public static String getIdfa() {
        return SakashoSystem.getAdvertisingId();
    }

    public static String getClientId() {
        return UserIdLoader.getUserId();
    }
}
