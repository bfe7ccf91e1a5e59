/*
 * Turns the single-stream JSON posted by the injected page script into a Video with exactly one
 * MediaResource. probeVideo is the entry point. If "mime" or "url" is missing, the result is null.
 * The video takes its watch link from the JSON itself. Exceptions thrown while parsing, including
 * from the duration parser, are logged and reported as a null video.
 */
package com.ralsadex.vshining.video.pornicom;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.briteria.framework.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PornicomJsBridge extends JsBridge {

    public PornicomJsBridge() {
        super("pi_handler");
    }

    /**
     * Both the MIME type and the URL are required, because the single resource is built from them.
     */
    private Video parseVideo(JSONObject json) {
        String mime = json.optString("mime");
        String url = json.optString("url");
        if (TextUtils.isEmpty(mime) || TextUtils.isEmpty(url)) {
            return null;
        }
        String title = json.optString("title");
        if (!TextUtils.isEmpty(title)) {
            title = title.trim();
        }
        final String thumb = json.optString("thumbnail");
        Video video = new Video(VideoSource.pornicom);
        video.title = title;
        video.thumbnailUrl = thumb;
        video.publishTime = json.optString("uploadDate");
        video.watchLink = json.optString("link");
        video.vid = json.optString("vid");

        // "durationSeconds" is preferred and may be fractional. It is truncated, so "90.9" gives
        // 90.
        String tmpStr = json.optString("durationSeconds");
        if(!TextUtils.isEmpty(tmpStr)) {
            try {
                video.durationSeconds = (int)Float.parseFloat(tmpStr);
                video.duration = DurationUtils.formatDuration(video.durationSeconds);
            } catch (NumberFormatException e) {
            }
        } else {
            tmpStr = json.optString("duration");
            if (!TextUtils.isEmpty(tmpStr)) {
                // duration in the form "T<h>H<m>M<s>S"
                if (tmpStr.startsWith("T")) {
                    int hsign = tmpStr.indexOf('H');
                    int offset = 1;
                    int value = 0;
                    if (hsign >= 0) {
                        value += Integer.parseInt(tmpStr.substring(1, hsign)) * 60 * 60;
                        offset = hsign + 1;
                    }
                    int msign = tmpStr.indexOf('M');
                    if (msign >= 0) {
                        value += Integer.parseInt(tmpStr.substring(offset, msign)) * 60;
                        offset = msign + 1;
                    }
                    int ssign = tmpStr.indexOf('S');
                    if (ssign >= 0) {
                        value += Integer.parseInt(tmpStr.substring(offset, ssign));
                    }
                    try {
                        video.durationSeconds = value;
                        video.duration = DurationUtils.formatDuration(video.durationSeconds);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        String width = json.optString("width");
        String height = json.optString("height");

        // Width and height are parsed only when width is present, and "px" is stripped, so "720px"
        // gives 720. If the width parses but the height does not, iw keeps its value and ih stays
        // 0.
        int iw = 0, ih = 0;
        if (!TextUtils.isEmpty(width)) {
            width = width.replace("px", "");
            height = height.replace("px", "");
            try {
                iw = Integer.parseInt(width);
                ih = Integer.parseInt(height);
            } catch (NumberFormatException e) {
            }
        }

        MediaResource mr = new MediaResource(video);
        // As in the stream getter, quality comes from height, so 720 gives hd720. A height of 0
        // gives auto.
        mr.quality = (ih > 0 ? qualityForHeight(ih) : VideoQuality.auto);
        mr.url = url;
        mr.width = iw;
        mr.height = ih;
        mr.setMimeType(mime);

        // A non-integer bitrate is ignored, and the resource keeps its default.
        String bitrate = json.optString("bitrate");
        if (!TextUtils.isEmpty(bitrate)) {
            try {
                mr.bitrate = Integer.parseInt(bitrate);
            } catch (NumberFormatException e) {
            }
        }
        video.addResource(mr);

        return video;
    }

    /**
     * This method is package-private and static so that the stream getter can bucket heights the
     * same way.
     */
    static VideoQuality qualityForHeight(int height) {
        return height >= 1080 ? VideoQuality.hd1080 :
                height >= 720 ? VideoQuality.hd720 :
                        height >= 480 ? VideoQuality.medium : VideoQuality.small ;
    }

    /**
     * Only resInfoUrl comes from the page URL, because the watch link was already read from
     * "link".
     */
    private Video parseProbeData(String url, String data) throws JSONException {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        JSONObject json = new JSONObject(data);

        Video video = parseVideo(json);
        if (video != null) {
            video.resInfoUrl = url;
        }
        return video;
    }

    @JavascriptInterface
    public void probeVideo(String url, String data) {
        // Logs the raw payload before parsing, and the debug dump runs only when debug logging is
        // on.
        AppLogger.debugFormat("PornicomJsBridger", "probeVideo data: %s", data);
        if (AppLogger.isDebugEnabled()) {
            debugProbeData(VideoSource.pornicom, data);
        }
        try {
            Video video = parseProbeData(url, data);
            onVideoProbed(url, video);
        } catch (Exception e) {
            AppLogger.logException(e);
            onVideoProbed(url, null);
        }
    }
}
