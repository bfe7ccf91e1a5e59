/*
 * Bridges page JavaScript under the name "vimeo_handler" to the app. download starts a download of
 * the described video from the top activity, and probeVideo reports the parsed video to
 * onVideoProbed. Both go through parseVideo, which keeps only the id, the trimmed title and the
 * config JSON URL as resInfoUrl.
 */
package com.ralsadex.vshining.video.vimeo;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ralsadex.vshining.download.DownloadHelper;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.briteria.common.config.ActivityTracker;
import com.briteria.framework.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class VimeoJsBridge extends JsBridge {

    public VimeoJsBridge() {
        super("vimeo_handler");
    }

    @JavascriptInterface
    public void download(String videoInfoJson) {
        AppLogger.debug("VimeoJSBridger", "videoJson:%s", videoInfoJson);
        try {
            Video video = parseVideo(videoInfoJson);
            Activity activity = ActivityTracker.getTopActivity();
            if (!activity.isFinishing()) {
                DownloadHelper.startDownload(activity, video);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    @JavascriptInterface
    public void probeVideo(String watchLink, String data) {
        AppLogger.verbose("VimeoJSBridger", "probeVideo data: %s", data);
        if (AppLogger.isDebuggable()) {
            debugProbeData(VideoSource.vimeo, data);
        }
        try {
            // An empty payload makes parseVideo return null, so onVideoProbed gets null just as it
            // does in the catch branch.
            Video video = parseVideo(data);
            onVideoProbed(watchLink, video);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            onVideoProbed(watchLink, null);
        }
    }

    private Video parseVideo(String videoInfoJson) throws JSONException {
        if (TextUtils.isEmpty(videoInfoJson)) return null;
        JSONObject jb = new JSONObject(videoInfoJson);
        String title = jb.optString("title");
        if (!TextUtils.isEmpty(title)) {
            title = title.trim();
        }
        String videoJsonUrl = jb.optString("video_json_url");
        Video video = new Video(VideoSource.vimeo);
        video.vid = jb.optString("vid");
        video.title = title;
        video.resInfoUrl = videoJsonUrl;
        return video;
    }
}
