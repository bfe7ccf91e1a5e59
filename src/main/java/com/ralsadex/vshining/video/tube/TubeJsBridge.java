/*
 * Receives video data pushed from page JavaScript under the bridge name "tube_handler", turns it
 * into a Video and hands it to onVideoProbed. probeVideo takes the JSON payload and, in debuggable
 * builds, dumps it to external storage. It then calls parseVideo, which reads the title, thumbnail
 * and duration and uses buildResource to add one MediaResource for each quality key that holds a
 * usable URL. When parsing throws or leaves no resources list, onVideoProbed receives null instead
 * of a video.
 */
package com.ralsadex.vshining.video.tube;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.base.utils.DurationUtils;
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

public class TubeJsBridge extends JsBridge {

    /**
     * Parallel to QUALITY_LABELS: index i pairs a JSON key with its label, e.g. index 3 pairs
     * "quality_720p" with "720p", so the two arrays must keep the same length and order.
     */
    private static String[] URL_KEYS = {"quality_144p", "quality_240p", "quality_480p", "quality_720p", "quality_1080p"};
    private static String[] QUALITY_LABELS = {"144p", "240p", "480p", "720p", "1080p"};

    public TubeJsBridge() {
        super("tube_handler");
    }

    /**
     * Builds one stream entry for the video. The extension comes from the URL only when the new
     * resource has none yet. Stripping the "p" from the label gives the numeric height, e.g.
     * "720p" becomes 720; a label that fails to parse is logged and 0 is passed to
     * preferQualityForScreen instead.
     */
    private MediaResource buildResource(Video video, String url, String qualityName) {
        MediaResource resource = new MediaResource(video);
        if (TextUtils.isEmpty(resource.ext) && !TextUtils.isEmpty(url)) {
            resource.ext = MimeTypeMap.getFileExtensionFromUrl(url);
        }
        resource.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(resource.ext));
        resource.name = qualityName;
        resource.url = url;
        String qualityManual = qualityName.replace("p", "");
        int qualityInt = 0;
        try {
            qualityInt = Integer.valueOf(qualityManual);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
        resource.quality = VideoQuality.preferQualityForScreen(qualityInt, 0);
        return resource;
    }

    @JavascriptInterface
    public void notFoundAnyVideo(String url) {
        AppLogger.verbose("TubeJsBrider", "notFoundAnyVideo url: %s", url);
    }

    /**
     * Called from JavaScript with the page link, the JSON payload and an optional id. The page
     * link becomes watchLink and resInfoUrl only when the parsed video has no watchLink of its
     * own.
     */
    @JavascriptInterface
    public void probeVideo(String watchLink, String data, String vid) {
        AppLogger.info("TubeJsBrider", "probeVideo json: " + data);
        if (AppLogger.isDebuggable()) {
            saveJsonToFile(data);
        }
        try {
            Video video = parseVideo(data, vid);
            if (video != null && TextUtils.isEmpty(video.watchLink)) {
                video.watchLink = watchLink;
                video.resInfoUrl = watchLink;
            }
            onVideoProbed(watchLink, video);
        } catch (Exception ex) {
            AppLogger.logException(ex);
            onVideoProbed(watchLink, null);
        }
    }

    /**
     * A malformed payload throws JSONException up to probeVideo, which then reports null. A
     * missing or empty vid is replaced by the current time in milliseconds as a string.
     */
    private Video parseVideo(String json, String vid) throws JSONException {
        JSONObject jb = new JSONObject(json);


        Video video = new Video(VideoSource.tube8);

        video.vid = TextUtils.isEmpty(vid) ? String.valueOf(System.currentTimeMillis()) : vid;
        video.title = jb.optString("video_title");
        video.thumbnailUrl = jb.optString("image_url");
        video.durationSeconds = jb.optInt("video_duration");
        video.duration = DurationUtils.formatDuration(video.durationSeconds);


        for (int i = 0; i < URL_KEYS.length; i++) {
            String resourceId = URL_KEYS[i];
            String url = jb.optString(resourceId);
            // optString returns an empty string for an absent key, so missing qualities are
            // skipped here, as are values that contain no dot.
            if (!TextUtils.isEmpty(url) && url.contains(".")) {
                MediaResource resource = buildResource(video, url, QUALITY_LABELS[i]);
                video.addResource(resource);
            }
        }

        // When video.resources is null the whole probe yields null; otherwise the first entry of
        // the list becomes the preferred resource.
        if (video.resources != null) {
            video.preferred = video.resources.get(0);
        } else {

            video = null;
        }

        return video;
    }


    /**
     * Writes the JSON to GoTube/tube_data.json under external storage. Nothing happens for empty
     * input or when the WRITE_EXTERNAL_STORAGE check does not return PERMISSION_GRANTED.
     */
    private void saveJsonToFile(final String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            Context context = StorageHelper.getInstance().getContext();
            int res = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (res == PackageManager.PERMISSION_GRANTED) {
                File dir = new File(Environment.getExternalStorageDirectory(), "GoTube");
                if (dir.exists() || dir.mkdir()) {
                    File f = new File(dir, "tube_data.json");
                    FileOutputStream out = null;
                    try {
                        // Opening with append set to false truncates the file, so each dump
                        // replaces the previous one. closeQuietly runs in finally, so the stream
                        // is closed whether or not the write succeeds.
                        out = new FileOutputStream(f, false);
                        out.write(jsonString.getBytes("utf-8"));
                        AppLogger.verbose("TubeJsBrider", "DEBUGGER > write json result to %s", f);
                    } catch (IOException e) {
                        AppLogger.logException(e);
                    } finally {
                        IoUtils.closeQuietly(out);
                    }
                } else {
                    AppLogger.error("TubeJsBrider", "DEBUGGER > failed to mkdir");
                }
            }
        }
    }
}
