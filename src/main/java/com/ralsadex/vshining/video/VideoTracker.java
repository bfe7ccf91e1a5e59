package com.ralsadex.vshining.video;

import com.briteria.framework.notification.NotificationCenter;

/**
 * Remembers the video the user last asked to download.
 */
public class VideoTracker {
    private static final VideoTracker INSTANCE = new VideoTracker();

    private Video video;

    public static VideoTracker getInstance() {
        return INSTANCE;
    }

    public void setVideo(Video video) {
        this.video = video;
        VideoHolder holder = new VideoHolder();
        holder.video = video;
        NotificationCenter.getInstance().post(holder);
    }
}
