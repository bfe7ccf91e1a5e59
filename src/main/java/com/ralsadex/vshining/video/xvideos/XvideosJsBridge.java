/*
 * Turns JSON posted by page script into a Video; the script reaches this object through the
 * interface name given to the superclass. probeVideo can save the payload to external storage for
 * debugging, then parses it with parseVideo. Up to two stream URLs are built into resources by
 * createResource. The resulting Video, or null when parsing failed or found no URL, goes to
 * onVideoProbed with the link the page reported.
 */
package com.ralsadex.vshining.video.xvideos;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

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

public class XvideosJsBridge extends JsBridge {
    public XvideosJsBridge() {
        super("xv_handler");
    }

    /**
     * The resource gets quality auto. Its extension is filled from the URL only if still empty,
     * and the MIME type is looked up from that extension. For example, .../clip.mp4 gives mp4 and
     * video/mp4, while a URL without an extension leaves an empty ext and a null MIME type.
     */
    private MediaResource createResource(Video video, String url, String name) {
        final MediaResource res = new MediaResource(video);

        if (TextUtils.isEmpty(res.ext) && !TextUtils.isEmpty(url)) {
            res.ext = MimeTypeMap.getFileExtensionFromUrl(url);
        }

        res.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(res.ext));
        res.name = name;
        res.url = url;
        res.quality = VideoQuality.auto;
        return res;

    }

    /**
     * Absent keys come back from optString as "", not null. The high URL is added second and is
     * made preferred; with only a low URL, preferred keeps whatever the Video started with. Input
     * that is not a JSON object throws JSONException, which probeVideo catches.
     */
    private Video parseVideo(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        final Video video = new Video(VideoSource.xvideos);
        video.vid = jsonObject.optString("id");
        video.title = jsonObject.optString("title");
        video.thumbnailUrl = jsonObject.optString("thumb");

        String url = jsonObject.optString("url_low");
        if (!TextUtils.isEmpty(url)) {
            video.addResource(createResource(video, url, "Low"));
        }
        url = jsonObject.optString("url_high");
        if (!TextUtils.isEmpty(url)) {
            final MediaResource res = createResource(video, url, "High");
            video.addResource(res);
            video.preferred = res;
        }

        // 没有一个 video 地址
        if (video.resources == null || video.resources.isEmpty()) {
            // A null return is passed on to onVideoProbed as a failed probe.
            return null;
        }

        return video;
    }

    /**
     * Overwrites a single fixed dump file on each call. It skips the write when the JSON is empty
     * or write permission is not granted, and logs and stops when the folder cannot be created.
     */
    private void saveJsonDebug(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }

        Context context = StorageHelper.getInstance().getContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        File storageDir = Environment.getExternalStorageDirectory();
        File debugDir = new File(storageDir, "GoTube");
        if (!debugDir.exists() && !debugDir.mkdir()) {
            AppLogger.logError(TAG, "DEBUGGER > failed to mkdir");
            return;
        }

        final File dumpFile = new File(debugDir, "xvideo_data.json");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dumpFile, false);
            fos.write(json.getBytes("utf-8"));
            AppLogger.logInfo(TAG, "DEBUGGER > write json result to %s", dumpFile);
        } catch (IOException e) {
            AppLogger.logException(e);
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    static final String TAG = "XvideosJsBrider";

    @JavascriptInterface
    public void probeVideo(String watchLink, String json) {
        AppLogger.logDebug(TAG, "probeVideo json: " + json);

        if (AppLogger.isDebugEnabled()) {
            saveJsonDebug(json);
        }
        try {
            Video video = parseVideo(json);
            if (video != null && TextUtils.isEmpty(video.watchLink)) {
                video.watchLink = watchLink;
                video.resInfoUrl = video.watchLink;
            }
            onVideoProbed(watchLink, video);
        } catch (Exception e) {
            AppLogger.logException(e);
            onVideoProbed(watchLink, null);
        }
    }

    /**
     * Only logs; no callback follows.
     */
    @JavascriptInterface
    public void notFoundAnyVideo(String realUrl) {
        AppLogger.logInfo(TAG, "notFoundAnyVideo url: %s", realUrl);
    }
}
