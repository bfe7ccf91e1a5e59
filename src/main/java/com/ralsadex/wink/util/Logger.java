/*
 * Static log helpers behind one switch set by setDebug. debug and printStackTrace write only while
 * it is on; warn always writes. The format string must match its arguments or String.format
 * throws.
 */
package com.ralsadex.wink.util;

import android.util.Log;

/**
 * Log output of the download engine; debug lines are written only after setDebug(true).
 */
public class Logger {
    private static boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String tag, String format, Object... args) {
        if (debug) {
            // Formatting happens only inside the check, so disabled debug lines cost no
            // String.format call.
            Log.d(tag, String.format(format, args));
        }
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void printStackTrace(Throwable throwable) {
        if (debug) {
            Log.w("wink", throwable);
        }
    }
}
