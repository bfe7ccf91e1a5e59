package com.ralsadex.stats;

import android.os.Bundle;

/**
 * The same analytics as com.ralsadex.analytics.Analytics, to which it hands on.
 */
public class Analytics {

    public static void logEvent(String name, Bundle params) {
        com.ralsadex.analytics.Analytics.logEvent(name, params);
    }
}
