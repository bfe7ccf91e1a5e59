/*
 * Scrapes stream URLs out of a fetched watch page's HTML. The AbstractStreamUriGetter base passes
 * the page body to parseContent, which finds the player container and takes its last script. From
 * that script it pulls the argument of the setVideoUrlLow and setVideoUrlHigh calls using
 * extractValue, and adds each non-empty URL as a resource on the given Video. A missing container,
 * script or script text raises IOException.
 */
package com.ralsadex.vshining.video.xnxx;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.MediaType;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class XnxxStreamUriGetter extends AbstractStreamUriGetter {
    public XnxxStreamUriGetter(Context context) {
        super(context);
    }

    private String extractValue(String content, String key) {
        final int keyAt = content.indexOf(key);
        if (keyAt < 0) {
            return "";
        }

        final int start = keyAt + key.length();
        final int end = content.indexOf("');", start);
        if (end < 0) {
            return "";
        }

        String value = content.substring(start, end);
        if (TextUtils.isEmpty(value)) {
            value = "";
        }

        return value;
    }

    /**
     * Empty URLs are skipped, so a lookup that found nothing adds no resource. The extension comes
     * from the URL and the MIME type from that extension.
     */
    private void addResource(String url, Video video, String resName) {
        if (!TextUtils.isEmpty(url)) {
            final MediaResource res = new MediaResource(video);
            res.quality = VideoQuality.auto;
            res.url = url;
            res.name = resName;
            if (TextUtils.isEmpty(res.ext) && !TextUtils.isEmpty(url)) {
                res.ext = MimeTypeMap.getFileExtensionFromUrl(url);
            }
            res.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(res.ext));
            video.addResource(res);
        }
    }

    /**
     * Jsoup uses the domain authority as the base URI for resolving relative links. If the script
     * holds neither setter, no exception is thrown and the video simply gets no new resources.
     */
    @Override
    protected void parseContent(String content, MediaType response, Video video) throws IOException {
        final Document doc = Jsoup.parse(content, VideoSource.xvideos.getDomainAuthority());
        final Element videoTag = doc.getElementById("video-player-bg");
        if (videoTag == null) {
            throw new IOException("not found any video tags");
        }

        final Elements scripts = videoTag.getElementsByTag("script");
        if (scripts == null || scripts.size() == 0) {
            throw new IOException("not found any video_view class node");
        }

        // Only the last script inside the container is searched.
        final String playerScript = scripts.last().html();
        if (TextUtils.isEmpty(playerScript)) {
            throw new IOException("not found any video url");
        }

        if (playerScript.contains("setVideoUrlLow")) {
            final String lowUrl = extractValue(playerScript, "setVideoUrlLow('");
            addResource(lowUrl, video, "Low");
        }
        if (playerScript.contains("setVideoUrlHigh")) {
            final String highUrl = extractValue(playerScript, "setVideoUrlHigh('");
            addResource(highUrl, video, "High");
        }
    }
}
