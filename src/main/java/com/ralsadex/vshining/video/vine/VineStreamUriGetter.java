/*
 * Completes a Vine Video that already carries vid and resInfoUrl, the way VineJsBridge.createVideo
 * sets them. It copies vid into the title, fixes the duration at 6 seconds and adds one
 * MediaResource pointing at resInfoUrl. No network work is done, so cancel does nothing and
 * isCancelled always returns false.
 */
package com.ralsadex.vshining.video.vine;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoStreamUriGetter;

public class VineStreamUriGetter implements VideoStreamUriGetter {
    private static final String TAG = "VineStreamUriGetter";
    private final Context mContext;

    public VineStreamUriGetter(Context context) {
        mContext = context;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public int fetchVideoSteams(Video video) {
        final String vid = video.vid;
        video.title = vid;
        video.duration = DurationUtils.formatDuration(6);
        video.durationSeconds = 6;
        final MediaResource resource = new MediaResource(video);
        resource.url = video.resInfoUrl;
        resource.key = vid;
        // The extension comes from resInfoUrl, e.g. "mp4" for an .mp4 link, and picks the MIME
        // type through MimeTypes with MimeTypeMap as fallback.
        resource.ext = MimeTypeMap.getFileExtensionFromUrl(resource.url);
        String mimeType = MimeTypes.getMimeType(resource.ext);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(resource.ext);
        }
        resource.setMimeType(mimeType);
        video.addResource(resource);
        // Always returns 0; no path here reports failure.
        return 0;
    }
}
