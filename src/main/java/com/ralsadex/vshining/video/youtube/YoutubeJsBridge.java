/*
 * Handles window.yt_handler.probeVideo calls from the YouTube page. It turns the page's JSON into
 * a Video with id, title, thumbnail and info URL, then reports it, or null, through onVideoProbed.
 */
package com.ralsadex.vshining.video.youtube;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.briteria.framework.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeJsBridge extends JsBridge {

    public YoutubeJsBridge() {
        super("yt_handler");
    }

    /**
     * Any exception is logged and reported as a null video. The streams are left to
     * YoutubeStreamUriGetter, which fetches resInfoUrl.
     */
    @JavascriptInterface
    public void probeVideo(String watchLink, String data) {
        AppLogger.verbose("YoutubeJsBridge", "probeVideo data: %s", data);
        // The raw data is written to a file only in debuggable builds.
        if (AppLogger.isDebuggable()) {
            debugProbeData(VideoSource.youtube, data);
        }
        try {
            Video video = parseVideo(data);
            if (video != null) {
                // The page's watch link is both stored on the video and used as the reported URL.
                video.watchLink = watchLink;
            }
            onVideoProbed(watchLink, video);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            onVideoProbed(watchLink, null);
        }
    }

    /**
     * Reads {"vid","title","thumbnail","video_json_url"}; no vid means no video.
     */
    private Video parseVideo(String videoInfoJson) throws JSONException {
        if (TextUtils.isEmpty(videoInfoJson)) return null;
        JSONObject jb = new JSONObject(videoInfoJson);
        // optString gives "" for a missing key, so an absent title, thumbnail or info URL becomes
        // an empty string, not null.
        String vid = jb.optString("vid");
        if (TextUtils.isEmpty(vid)) return null;
        Video video = new Video(VideoSource.youtube);
        video.vid = vid;
        video.title = jb.optString("title").trim();
        video.thumbnailUrl = jb.optString("thumbnail");
        video.resInfoUrl = jb.optString("video_json_url");
        return video;
    }
}
