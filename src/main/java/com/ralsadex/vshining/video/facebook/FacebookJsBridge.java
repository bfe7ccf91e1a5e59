/*
 * Takes video data that page JavaScript passes in through @JavascriptInterface methods and turns
 * it into Video objects. probeVideo and notFoundAnyVideo report to onVideoProbed from JsBridge.
 * download parses the same JSON and starts a download from the top activity. parseVideo builds one
 * Video from the fields title, thumbnail, announcer, time and link plus a nested data object, and
 * gives it a single MediaResource as its preferred resource. When AppLogger is in debug mode, the
 * raw JSON is also written to external storage.
 */
package com.ralsadex.vshining.video.facebook;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.download.DownloadHelper;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.ralsadex.wink.util.IoUtils;
import com.briteria.common.config.ActivityTracker;
import com.briteria.framework.log.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookJsBridge extends JsBridge {
    final static String TAG = "FBJSBridger";

    public FacebookJsBridge() {
        super("fb_handler");
    }

    /**
     * Returns null when the JSON has no data object. Malformed JSON throws JSONException, and a
     * non-numeric width or height throws NumberFormatException; the caller handles both.
     */
    private Video parseVideo(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        String title = jsonObject.optString("title");
        if (!TextUtils.isEmpty(title)) {
            title = title.trim();
        }
        String thumbnail = jsonObject.optString("thumbnail");
        Video video = null;
        JSONObject videoEntryObj = jsonObject.optJSONObject("data");
        if (videoEntryObj != null) {
            video = new Video(VideoSource.facebook);
            String announcer = jsonObject.optString("announcer");
            if (!TextUtils.isEmpty(announcer)) {
                announcer = announcer.trim();
            }
            String time = jsonObject.optString("time");
            video.announcer = announcer;
            video.publishTime = time;
            video.vid = videoEntryObj.optString("videoID");
            // Falls back to rootID when videoID is missing or empty.
            if (TextUtils.isEmpty(video.vid)) {
                video.vid = videoEntryObj.optString("rootID");
            }
            // optString turns a JSON null into the text "null", so that case is treated like a
            // missing title. The fallback title is the source's toString, an underscore and the
            // vid, so vid 987 gives a title ending in _987.
            if (TextUtils.isEmpty(title) || title.equals("null")) {
                title = VideoSource.facebook.toString() + "_" + video.vid;
            }
            video.title = title;
            // If the thumbnail starts or ends with a double quote, replace strips every double
            // quote in it, not only the outer ones.
            if (thumbnail.startsWith("\"")) {
                thumbnail = thumbnail.replace("\"", "");
            }
            if (thumbnail.endsWith("\"")) {
                thumbnail = thumbnail.replace("\"", "");
            }
            video.thumbnailUrl = thumbnail;
            String src = videoEntryObj.optString("src");
            String link = jsonObject.optString("link");
            // The page link is used as the watch link when present, with the raw src as the
            // fallback.
            if (!TextUtils.isEmpty(link) && !"null".equals(link)) {
                video.watchLink = link;
            } else {
                video.watchLink = src;
            }

            MediaResource resource = new MediaResource(video);
            // The extension and MIME type come from the src URL. When no extension is found, the
            // MIME type is left unset.
            String ext = MimeTypeMap.getFileExtensionFromUrl(src);
            resource.ext = ext;
            if (!TextUtils.isEmpty(ext)) {
                resource.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            }
            resource.url = src;

            String width = videoEntryObj.optString("width");
            if (!TextUtils.isEmpty(width) && !"null".equals(width)) {
                resource.width = Integer.parseInt(width);
            }

            String height = videoEntryObj.optString("height");
            if (!TextUtils.isEmpty(height) && !"null".equals(height)) {
                resource.height = Integer.parseInt(height);
            }

            // A height on its own is not enough: without a positive width, the quality is auto.
            if (resource.width > 0) {
                resource.quality = VideoQuality.preferQualityForScreen(resource.width, resource.height);
            } else {
                resource.quality = VideoQuality.auto;
            }

            video.addResource(resource);
            video.preferred = resource;
        }
        return video;
    }

    /**
     * Writes the raw JSON to facebook_video.json in a GoTube folder at the external storage root,
     * replacing any earlier output. Nothing is written when data is empty or write permission is
     * missing. mkdir creates only that last folder.
     */
    private void saveDebugJson(final String data) {
        if (!TextUtils.isEmpty(data)
                && ContextCompat.checkSelfPermission(StorageHelper.getInstance().getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            FileOutputStream fos = null;
            File storageDir = Environment.getExternalStorageDirectory();
            File dir = new File(storageDir, "GoTube");
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    AppLogger.error(TAG, "DEBUGGER > failed to mkdir");
                    return;
                }
            }

            final File file = new File(dir, "facebook_video.json");
            try {
                fos = new FileOutputStream(file, false);
                fos.write(data.getBytes("utf-8"));
                AppLogger.debug(TAG, "DEBUGGER > write json result to %s", file);
            } catch (IOException e) {
                AppLogger.logException(e);
            } finally {
                IoUtils.closeQuietly(fos);
            }
        }
    }

    @JavascriptInterface
    public void notFoundAnyVideo(String url) {
        AppLogger.debug(TAG, "notFoundAnyVideo url: %s", url);
        // A null video tells the probe that this page gave no result.
        onVideoProbed(url, null);
    }

    @JavascriptInterface
    public void probeVideo(String url, String data) {
        AppLogger.debug(TAG, "probeVideo url: %s", url);
        AppLogger.debug(TAG, "probeVideo data: %s", data);
        if (AppLogger.isDebug()) {
            saveDebugJson(data);
        }
        // Every outcome reports to onVideoProbed, with null on any exception and when no
        // "data" object was found.
        try {
            Video result = parseVideo(data);
            onVideoProbed(url, result);
        } catch (Exception e) {
            AppLogger.logException(e);
            onVideoProbed(url, null);
        }
    }

    @JavascriptInterface
    public void download(String data) {
        AppLogger.verbose(TAG, "download video json: %s", data);
        try {
            Video v = parseVideo(data);
            Activity activity = ActivityTracker.getTopActivity();
            // A finishing activity gets no download. Parse errors and any other exceptions are
            // logged and dropped, and nothing is reported back.
            if (!activity.isFinishing()) {
                DownloadHelper.startDownload(activity, v);
            }
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }
}
