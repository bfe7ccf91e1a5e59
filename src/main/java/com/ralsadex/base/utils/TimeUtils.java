/*
 * Thin delegate: formatting of a seconds count is done by DurationUtils.
 */
package com.ralsadex.base.utils;

public class TimeUtils {

    public static String formatDuration(int seconds) {
        return DurationUtils.formatDuration(seconds);
    }
}
