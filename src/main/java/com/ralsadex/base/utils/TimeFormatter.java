package com.ralsadex.base.utils;

public class TimeFormatter {

    public static String formatDuration(int seconds) {
        return DurationUtils.formatDuration(seconds);
    }
}
