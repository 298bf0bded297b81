/*
 * Writes messages to the Android log under one fixed tag, but only after setEnabled(true) has been
 * called; until then every call does nothing. The four parameterless methods at the end have empty
 * bodies.
 */
package jp.valroto.sdk.log;

import android.util.Log;

/**
 * Log output that is written only while logging is enabled
 */
public final class Logger {

    private static String tag = "F.O.X-DEBUG";
    private static String devTag = "F.O.X-SDK-DEV";

    /**
     * One static switch for the whole process, off by default.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled){
        Logger.enabled = enabled;
    }

    public static void debug(String message) {
        if (!enabled) return;
        Log.d(tag, message);
    }

    public static void info(String message) {
        if (!enabled) return;
        android.util.Log.i(tag, message);
    }

    public static void logError(String message) {
        if (!enabled) return;
        android.util.Log.e(tag, message);
    }

    /**
     * Unlike logError, this also writes the throwable's stack trace into the log entry.
     */
    public static void error(String message, Throwable t) {
        if (!enabled) return;
        android.util.Log.e(tag, message, t);
    }

    public static void warn(String message) {
        if (!enabled) return;
        android.util.Log.w(tag, message);
    }

    public static void onStart(){
    }

    public static void onStop(){
    }

    public static void onEnd(){
    }

    public static void verbose(){
    }
}
