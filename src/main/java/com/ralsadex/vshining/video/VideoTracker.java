/*
 * Stateless singleton that wraps each chosen video in a new VideoHolder and posts it; a null video
 * is posted unchanged.
 */
package com.ralsadex.vshining.video;

import com.briteria.framework.notification.NotificationCenter;

/**
 * Tells the browser, through a VideoHolder notification, which video the user asked to download.
 */
public class VideoTracker {
    private static final VideoTracker INSTANCE = new VideoTracker();

    public static VideoTracker getInstance() {
        return INSTANCE;
    }

    public void setVideo(Video video) {
        VideoHolder holder = new VideoHolder();
        holder.video = video;
        NotificationCenter.getInstance().post(holder);
    }
}
