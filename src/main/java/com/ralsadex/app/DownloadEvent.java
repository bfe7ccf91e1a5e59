/*
 * Carries one download notice for the notification bus: type 2 is a plain task update holding only
 * its info, and type 1 is a state change that also holds the new state.
 */
package com.ralsadex.app;

import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.request.DownloadState;

public class DownloadEvent {
    public final int type;
    public final DownloadInfo info;
    /**
     * Stays null for type 2 events; only forStateChange sets it.
     */
    public DownloadState state;

    DownloadEvent(int type, DownloadInfo info) {
        this.type = type;
        this.info = info;
    }

    static DownloadEvent forInfo(DownloadInfo info) {
        return new DownloadEvent(2, info);
    }

    public static DownloadEvent forStateChange(DownloadInfo info, DownloadState state) {
        DownloadEvent event = new DownloadEvent(1, info);
        event.state = state;
        return event;
    }
}
