/*
 * Builds analytics events as Bundles and forwards each one to
 * com.ralsadex.analytics.Analytics.logEvent. Timed events carry start, end and duration in
 * milliseconds. Resolve timing is measured from the shared static mark that markStart sets, while
 * refresh and load-more timing take the caller's own start time through logLoadEvent.
 */
package com.ralsadex.vshining.main;

import android.os.Bundle;

/**
 * 事件统计工具
 */
public class Analytics {
    /**
     * Only markStart and logResolveVideo use this field. While it is still 0, a resolve event
     * reports a duration equal to the current epoch time in milliseconds.
     */
    private static long startTime = 0L;

    public static void markStart() {
        startTime = System.currentTimeMillis();
    }

    /**
     * 统计视频解析事件
     *
     * @param result     解析结果
     * @param itemId     解析的id
     * @param resolveCnt 解析的链接个数
     */
    public static void logResolveVideo(int result, String itemId, int resolveCnt) {
        Bundle args = new Bundle();

        long endTime = System.currentTimeMillis();
        // The duration is measured from the latest markStart, so calling markStart again before
        // this resolve finishes moves the start of its duration.
        long duration = endTime - startTime;

        args.putLong("start", startTime);
        args.putLong("end", endTime);
        args.putLong("duration", duration);

        args.putString("dm_item_id", itemId);
        args.putInt("resolve_size", resolveCnt);

        args.putInt("result", result);

        com.ralsadex.analytics.Analytics.logEvent("resolve_video", args);
    }

    /**
     * 记录popular fragment 停留时间
     *
     * @param stayTime 停留时间
     */
    static void logPopularFragment(long stayTime) {
        Bundle args = new Bundle();
        args.putLong("duration", stayTime);
        com.ralsadex.analytics.Analytics.logEvent("fragment_popular", args);
    }

    static void logMainRefresh(String source, long startTime, int result) {
        logLoadEvent("main_refresh", source, startTime, result);
    }


    static void logEvent(String event, Bundle args) {
        com.ralsadex.analytics.Analytics.logEvent(event, args);
    }



    /**
     * The startTime parameter hides the static field. The duration is end minus the caller's
     * value: a refresh started at 1,000 and ending at 1,750 logs 750.
     */
    private static void logLoadEvent(String eventName, String source, long startTime, int result) {
        Bundle args = new Bundle();

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;

        args.putLong("start", startTime);
        args.putLong("end", endTime);
        args.putLong("duration", duration);

        args.putString("from", source);
        args.putInt("result", result);

        com.ralsadex.analytics.Analytics.logEvent(eventName, args);
    }

    static void logVideoSiteFragment(long stayTime) {
        Bundle args = new Bundle();
        args.putLong("duration", stayTime);
        com.ralsadex.analytics.Analytics.logEvent("fragment_video_site", args);
    }


    static void logMainLoadMore(String source, long startTime, int result) {
        logLoadEvent("main_load_more", source, startTime, result);
    }
}
