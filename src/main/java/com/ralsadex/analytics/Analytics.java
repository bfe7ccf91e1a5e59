/*
 * Writes each analytics event or user property as an info line through AppLogger, so it appears
 * only when the logger's level lets info through.
 */
package com.ralsadex.analytics;

import android.os.Bundle;

import com.briteria.framework.log.AppLogger;

/**
 * Stand-in for the analytics service, which can't be had here: events and user properties are
 * recorded in the app's log, and nothing is sent anywhere.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String name, Bundle params) {
        AppLogger.info(TAG, "event %s %s", name, params);
    }

    public static void report(String key, String value) {
        AppLogger.info(TAG, "property %s=%s", key, value);
    }
}
