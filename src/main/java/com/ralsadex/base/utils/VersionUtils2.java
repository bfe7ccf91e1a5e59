/*
 * Inclusive check of the running Android API level against a given minimum.
 */
package com.ralsadex.base.utils;

import android.os.Build;

public class VersionUtils2 {

    public static boolean isAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
