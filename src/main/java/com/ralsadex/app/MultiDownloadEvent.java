/*
 * Batch notice for the notification bus: downloads added (ADDED) or removed (REMOVED) together,
 * holding the infos array as passed.
 */
package com.ralsadex.app;

import com.ralsadex.wink.request.DownloadInfo;

public class MultiDownloadEvent {
    public static final int ADDED = 0;
    public static final int REMOVED = 1;

    public final int type;
    public final DownloadInfo[] infos;

    MultiDownloadEvent(int type, DownloadInfo[] infos) {
        this.type = type;
        this.infos = infos;
    }
}
