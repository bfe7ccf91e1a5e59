package com.ralsadex.base.utils;

public class TimeFormatUtils {

    public static String formatDuration(int seconds) {
        return DurationUtils.formatDuration(seconds);
    }
}
