/*
 * Receives video data from JavaScript running in a page and turns it into a Video for
 * onVideoProbed. The script calls probeVideo with the page URL and a JSON string holding a title
 * and a "liveleak" text. parseVideo splits that text at "],": the part before the first match
 * holds the source list and the part after it holds the image setting. parseSources and
 * parseThumbnail then scan those parts with plain string splits. Any parse failure or missing part
 * reports a null video for the URL.
 */
package com.ralsadex.vshining.video.liveleak;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.framework.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveleakJsBridger extends JsBridge {

    private static final String TAG = "LiveleakJsBridger";
    private static final String MARK_TITLE = "title";
    private static final String MARK_LIVELEAK = "liveleak";

    public LiveleakJsBridger() {
        super("live_handler");
    }

    private Video parseVideo(String json) throws JSONException {
        Video video = new Video(VideoSource.liveleak);

        // {
        // "title":"xxxxxx",
        // "liveleak": "{ flashvars:xxxxx}"
        // }
        JSONObject bridgeJson = new JSONObject(json);
        video.title = bridgeJson.optString(MARK_TITLE);

        String liveleak = bridgeJson.optString(MARK_LIVELEAK);
        // An empty or missing liveleak text, or one without "],", makes parseVideo return null,
        // which probeVideo passes on as a null video.
        if (TextUtils.isEmpty(liveleak)) {
            return null;
        }
        // flashvars:"xxxxxx" ,  asset:{type:"video",videojs:true,image:"http://xxxxx",
        String[] splits = liveleak.split("],");
        if (splits.length < 2) {
            return null;
        }
        video.thumbnailUrl = parseThumbnail(splits[1]);
        parseSources(splits[0], video);
        return video;
    }

    private void parseSources(String source, Video video) {
        String[] sources = source.split("file: \"");
        // Piece 0 is the text before the first file entry and is skipped, as are pieces that don't
        // contain "http".
        for (int i = 1; i < sources.length; i++) {
            String str = sources[i];
            if (!str.contains("http")) {
                continue;
            }
            MediaResource res = new MediaResource(video);
            res.setMimeType("video/mp4");
            res.url = str.substring(0, str.indexOf('"'));
            if (res.url.contains("720p")) {
                res.quality = VideoQuality.hd720;
            } else if (res.url.contains("1080p")) {
                res.quality = VideoQuality.hd1080;
            } else {
                res.quality = VideoQuality.medium;
            }
            video.addResource(res);
        }
    }

    private String parseThumbnail(String str) {
        String[] tmp = str.split("image: \"");
        if (tmp.length < 2) {
            return "";
        }
        // The thumbnail ends at the first quote followed by a comma; without that pair, or without
        // an image entry, the result is an empty string.
        int index = tmp[1].indexOf("\",");
        if (index < 0) {
            return "";
        }
        return tmp[1].substring(0, index);
    }

    @JavascriptInterface
    public void probeVideo(String url, String json) {
        AppLogger.debug(TAG, "probeVideo json: " + json);
        // The raw JSON is written to disk only when AppLogger reports debug mode.
        if (AppLogger.isDebug()) {
            saveJsonDump(json);
        }

        try {
            Video video = parseVideo(json);
            if (video != null && TextUtils.isEmpty(video.watchLink)) {
                video.watchLink = url;
            }
            onVideoProbed(url, video);
        } catch (Exception e) {
            AppLogger.logException(e);
            onVideoProbed(url, null);
        }
    }

    @JavascriptInterface
    public void notFound() {
        AppLogger.debug(TAG, "notFound");
    }


    @JavascriptInterface
    public void notFoundAnyVideo(String host) {
        AppLogger.verbose(TAG, "notFoundAnyVideo url: %s", host);
    }

    /**
     * Overwrites liveleak_data.json in a folder under the external storage root. It does nothing
     * without write permission or when the folder can't be created, and write errors are only
     * logged.
     */
    private void saveJsonDump(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        Context context = StorageHelper.getInstance().getContext();
        if (PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }
        File sdcard = Environment.getExternalStorageDirectory();
        File gotube = new File(sdcard, "GoTube");
        if (!gotube.exists()) {
            if (!gotube.mkdir()) {
                AppLogger.error(TAG, "DEBUGGER > failed to mkdir");
                return;
            }
        }
        File jsonFile = new File(gotube, "liveleak_data.json");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(jsonFile, false);
            fos.write(json.getBytes("utf-8"));
            AppLogger.verbose(TAG, "DEBUGGER > write json result to %s", jsonFile);
        } catch (IOException e) {
            AppLogger.logException(e);
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

}
