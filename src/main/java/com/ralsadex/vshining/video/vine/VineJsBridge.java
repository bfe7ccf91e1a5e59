/*
 * Receives video URLs that the page script reports for Vine pages through findVideoUrl. Only
 * non-empty links with an mp4 extension pass; createVideo turns each one into a Video with a
 * single MediaResource, and the result is then handed to onVideoProbed together with the page URL.
 */
package com.ralsadex.vshining.video.vine;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;

import com.briteria.framework.log.AppLogger;

public class VineJsBridge extends JsBridge {
    public VineJsBridge() {
        super("vn_handler");
    }

    private Video createVideo(final String url) {
        String fileName;
        final String vid;
        // Takes the text between the last '/' and the first ".mp4", so ".../v/abc123.mp4" gives
        // vid "abc123" and a vid field of "<domain>-abc123". findVideoUrl only calls this after
        // confirming an mp4 extension.
        vid = url.substring(url.lastIndexOf('/') + 1, url.indexOf(".mp4"));
        fileName = VideoSource.vine.getDomain() + "-" + vid;

        final Video retVideo = new Video(VideoSource.vine);
        retVideo.vid = fileName;
        retVideo.title = fileName;
        retVideo.resInfoUrl = url;
        // Duration is fixed at 6 seconds for every Vine video and is not read from the page.
        retVideo.duration = DurationUtils.formatDuration(6);
        retVideo.durationSeconds = 6;

        MediaResource resource = new MediaResource(retVideo);
        resource.url = retVideo.resInfoUrl;
        resource.key = vid;
        resource.ext = MimeTypeMap.getFileExtensionFromUrl(resource.url);
        // MimeTypes is tried first; Android's MimeTypeMap is used only when that yields an empty
        // type.
        String mimeType = MimeTypes.getMimeType(resource.ext);
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(resource.ext);
        }
        resource.setMimeType(mimeType);
        retVideo.addResource(resource);

        return retVideo;
    }

    @JavascriptInterface
    public void findVideoUrl(final String webPageUrl,  final String videoUrl, final String thumbUrl) {
        AppLogger.info("VnJSBridger","vine website = %s, url=%s ,thumbUrl = %s",
                webPageUrl, videoUrl, thumbUrl);

        // An empty URL or one without an mp4 extension is dropped without calling onVideoProbed.
        if(!TextUtils.isEmpty(videoUrl)&&
            "mp4".equals(MimeTypeMap.getFileExtensionFromUrl(videoUrl))){
            Video video = createVideo(videoUrl);
            video.watchLink = webPageUrl;
            video.thumbnailUrl = thumbUrl;
            onVideoProbed(webPageUrl, video);
        }
    }

}
