/*
 * Runs only for successful downloads whose resource is a MediaResource; any other response changes
 * nothing.
 */
package com.ralsadex.vshining.video;

import com.ralsadex.wink.RequestCallback;
import com.ralsadex.wink.request.DownloadRequest;
import com.ralsadex.wink.request.DownloadResponse;

/**
 * On a finished media download, records the file on the resource and adds the resource to its
 * video's downloads.
 */
public class VideoDownloadHandler implements RequestCallback {

    @Override
    public void onResponse(DownloadRequest request, DownloadResponse response) {
        if (response.isSuccessful() && request.getInfo().getResource() instanceof MediaResource) {
            MediaResource resource = (MediaResource) request.getInfo().getResource();
            // The download info's path replaces whatever path the resource held, such as the one
            // set by MediaConverter's write.
            resource.localFilePath = request.getInfo().getLocalFilePath();
            if (resource.getOwner() != null) {
                resource.registerWithOwner();
            }
        }
    }
}
