package com.ralsadex.wink;

import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.request.DownloadState;

/**
 * onTaskStateChanged passes the state the task has just taken.
 */
public interface DownloadListener {
    void onTaskUpdated(DownloadInfo task);
    void onTaskStateChanged(DownloadInfo task, DownloadState state);
    void onTasksAdded(DownloadInfo... tasks);
    void onTasksRemoved(DownloadInfo... tasks);
}
