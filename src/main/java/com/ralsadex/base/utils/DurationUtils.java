/*
 * Converts between a count of seconds and clock-style text.
 */
package com.ralsadex.base.utils;

import java.util.Locale;

/**
 * Video durations as text: "m:ss", or "h:mm:ss" from one hour on.
 */
public class DurationUtils {

    public static String formatDuration(int seconds) {
        // E.g. 3725 gives h=1, m=2, s=5 and so "1:02:05"; 125 gives "2:05".
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String fromSeconds(int seconds) {
        return formatDuration(seconds);
    }

    /**
     * Seconds of a "[h:]m:ss" text; NumberFormatException when it is not one.
     */
    public static int toSeconds(String text) {
        int seconds = 0;
        for (String part : text.trim().split(":"))
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        return seconds;
    }
}
