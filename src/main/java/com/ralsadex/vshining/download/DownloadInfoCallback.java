/*
 * Receives a DownloadInfo together with the list position it belongs to.
 */
package com.ralsadex.vshining.download;

import com.ralsadex.wink.request.DownloadInfo;

public interface DownloadInfoCallback {
    void onDownloadInfo(DownloadInfo downloadInfo, int position);
}
