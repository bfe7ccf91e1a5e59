/*
 * Carries one page of parsed feed data from the loading task through the presenter to the list:
 * the items, the paging tokens, the result code, and the cached and load-more flags.
 */
package com.ralsadex.vshining.main;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析结果
 */
public class FeedResult {
    //返回码
    public int resultCode;
    public String errorMessage;
    //加载更多标识
    public String continuationToken;
    //token
    public String trackingToken;
    //能否加载更多
    public boolean canLoadMore;
    //视频列表
    public List<VideoItem> items;

    //是否是缓存的
    public boolean isCached = false;
    /**
     * The presenter sets this so the load-more flag travels with the result when it is posted to
     * the main thread.
     */
    public boolean isLoadMore;

    /**
     * Null items are ignored and the list is created on the first non-null one, so items stays
     * null for an empty page.
     */
    public void addItem(VideoItem item) {
        if (item != null) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(item);
        }
    }

    public static class VideoItem {
        public String thumbnailUrl;
        public String resInfoUrl;
        public String title;
        public String channelName;
        public String viewCount;
        public String durationText;
        public int durationSeconds;
        public String videoId;
        public String watchLink;
        public String publishDate;
    }
}
