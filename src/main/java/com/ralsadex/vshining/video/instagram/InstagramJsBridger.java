/*
 * Parses video JSON posted by the injected Instagram script into a Video with a single resource,
 * which is also its preferred one. probeVideo and download both parse the JSON and fill watchLink
 * from the page URL when it is empty. probeVideo then reports to onVideoProbed, and download
 * starts a download on the top activity. When AppLogger.isDebug() is true, probeVideo also writes
 * the raw JSON to external storage through saveJsonDebug.
 */
package com.ralsadex.vshining.video.instagram;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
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

public class InstagramJsBridger extends JsBridge {

  public InstagramJsBridger() {
    super("is_handler");
  }

  private Video parseVideo(String json) throws JSONException {
    JSONObject vj = new JSONObject(json);
    String title = vj.optString("title");
    if (!TextUtils.isEmpty(title)) {
      title = title.trim();
    }
    String picVid = vj.optString("vid");
    if (!TextUtils.isEmpty(picVid)) {
      // drop the three leading characters and the last one
      picVid = picVid.substring(3, picVid.length() - 1);
    }

    JSONObject vjson = vj.optJSONObject("video");
    Video video = null;
    // Without a "video" object, no Video is built and null is returned.
    if (vjson != null) {
      String thumbnail = vjson.optString("thumbnail");
      video = new Video(VideoSource.instagram);
      if (!TextUtils.isEmpty(picVid)) {
        video.vid = picVid;
      }
      // An empty title falls back to the source's own name.
      if (TextUtils.isEmpty(title)) {
        title = VideoSource.instagram.toString();
      }
      video.title = title;
      video.thumbnailUrl = thumbnail;

      String url = vjson.optString("url");

      MediaResource res = new MediaResource(video);
      res.setMimeType(vjson.optString("mimetype"));
      // The extension is read from the URL only if setMimeType left ext empty.
      if (TextUtils.isEmpty(res.ext) && !TextUtils.isEmpty(url)) {
        res.ext = MimeTypeMap.getFileExtensionFromUrl(url);
      }
      res.url = url;
      res.quality = VideoQuality.auto;
      video.addResource(res);
      video.preferred = res;
    }

    return video;
  }

  @JavascriptInterface
  public void probeVideo(String pageUrl, final String json) {
    AppLogger.debug("InstagramJsBridger", "probeVideo json: " + json);
    if (AppLogger.isDebug()) {
      saveJsonDebug(json);
    }
    try {
      Video video = parseVideo(json);
      if (video != null && TextUtils.isEmpty(video.watchLink)) {
        video.watchLink = pageUrl;
      }
      onVideoProbed(pageUrl, video);
    } catch (Exception ex) {
      AppLogger.logException(ex);
      onVideoProbed(pageUrl, null);
    }
  }

  @JavascriptInterface
  public void download(String pageUrl, final String json) {
    AppLogger.info("InstagramJsBridger", "download video json: %s", json);
    try {
      Video video = parseVideo(json);
      if (video != null && TextUtils.isEmpty(video.watchLink)) {
        video.watchLink = pageUrl;
      }
      Activity activity = ActivityTracker.getTopActivity();
      if (!activity.isFinishing()) {
        DownloadHelper.startDownload(activity, video);
      }
    } catch (Exception ex) {
      AppLogger.logException(ex);
    }
  }

  @JavascriptInterface
  public void notFoundAnyVideo(String pageUrl) {
    AppLogger.verbose("InstagramJsBridger", "notFoundAnyVideo url: %s", pageUrl);
  }

  /**
   * Writes only when the JSON is non-empty and WRITE_EXTERNAL_STORAGE is granted. mkdir creates a
   * single folder under the external storage root, and each call overwrites instagram_data.json as
   * UTF-8.
   */
  private void saveJsonDebug(final String json) {
    if (TextUtils.isEmpty(json)) {
      return;
    }

    Context ctx = StorageHelper.getInstance().getContext();
    int permission = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    File sdcard = Environment.getExternalStorageDirectory();
    File dir = new File(sdcard, "GoTube");
    boolean ok = dir.exists();
    if (!ok) {
      ok = dir.mkdir();
    }
    if (!ok) {
      AppLogger.error("InstagramJsBridger", "DEBUGGER > failed to mkdir");
      return;
    }

    File jsonFile = new File(dir, "instagram_data.json");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(jsonFile, false);
      fos.write(json.getBytes("utf-8"));
      AppLogger.verbose("InstagramJsBridger", "DEBUGGER > write json result to %s",
          jsonFile);
    } catch (IOException e) {
      AppLogger.logException(e);
    } finally {
      // Closing in finally releases the stream even when the write fails; fos is still null if
      // opening failed.
      IoUtils.closeQuietly(fos);
    }

  }
}
