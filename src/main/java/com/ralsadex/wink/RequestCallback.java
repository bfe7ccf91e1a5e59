package com.ralsadex.wink;

import com.ralsadex.wink.request.DownloadRequest;
import com.ralsadex.wink.request.DownloadResponse;

/**
 * Receives the response of a request.
 */
public interface RequestCallback {
    /**
     * Receives both the request and its response, so one callback can tell several requests apart.
     */
    void onResponse(DownloadRequest request, DownloadResponse response);
}
