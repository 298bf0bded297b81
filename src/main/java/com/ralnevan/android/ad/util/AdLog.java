/*
 * Passes each call straight to the android.util.Log method of the same level, so messages keep the
 * caller's tag and no filtering or formatting is added.
 */
package com.ralnevan.android.ad.util;

import android.util.Log;

/**
 * The ad SDK's log: a thin wrapper over android.util.Log.
 */
public final class AdLog {

    private AdLog() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * The throwable's stack trace is logged with the message.
     */
    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
