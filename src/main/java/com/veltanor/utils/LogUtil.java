package com.veltanor.utils;

import android.util.Log;

/**
 * Writes to android.util.Log. Debug lines are written only while the debug switch is on; it is off
 * in the shipped app.
 */
public class LogUtil {
    private static final boolean DEBUG = false;

    public static boolean isDebug() {
        return DEBUG;
    }

    public static void debug(final String tag, final String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void info(final String tag, final String msg) {
        Log.i(tag, msg);
    }
}
