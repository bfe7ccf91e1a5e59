/*
 * Turns JSON that page JavaScript sends about a video into a Video with one MediaResource per
 * usable source URL. probeVideo hands the result, or null on failure, to onVideoProbed. download
 * passes it to DownloadHelper on the top activity. Both go through parseVideo. When no page URL is
 * given, parseVideo takes the watch link and duration from the JSON; otherwise it uses the page
 * URL and formats a numeric duration.
 */
package com.ralsadex.vshining.video.funnyordie;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.mime.MimeTypes;
import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.vshining.download.DownloadHelper;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.briteria.common.config.ActivityTracker;
import com.briteria.framework.log.AppLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunnyOrDieJsBridger extends JsBridge {

  public FunnyOrDieJsBridger() {
    super("fod_handler");
  }

  private Video parseVideo(final String pageUrl, String videoJson) throws JSONException {
    Video video = null;
    if (!TextUtils.isEmpty(videoJson)) {
      JSONObject vj = new JSONObject(videoJson);
      String title = vj.optString("title");
      // Cuts the title at the first "from" and trims it, so "Cat Video from Someone" becomes "Cat
      // Video". optString yields "" for a missing title, so the else branch never trims null.
      if (!TextUtils.isEmpty(title) && title.contains("from")) {
        title = title.substring(0, title.indexOf("from")).trim();
      } else {
        title = title.trim();
      }

      String thumbnail = vj.optString("thumbnail");
      JSONArray vsources = vj.optJSONArray("video_json_url");

      video = new Video(VideoSource.funnyordie);
      video.vid = vj.optString("vid");
      video.title = title;
      video.thumbnailUrl = thumbnail;

      String pageLink;
      // An empty pageUrl marks the download path, where the watch link comes from the JSON and the
      // duration string is kept as sent. Otherwise a duration that does not parse as whole seconds
      // makes the whole method return null.
      if (TextUtils.isEmpty(pageUrl)) {
        pageLink = vj.optString("watchLink");
        video.duration = vj.optString("duration");
      } else {
        pageLink = pageUrl;
        String duration = vj.optString("duration");
        try {
          video.durationSeconds = Integer.parseInt(duration);
        } catch (Exception e) {
          AppLogger.logException(e);
          return null;
        }
        video.duration = DurationUtils.formatDuration(video.durationSeconds);
      }
      video.watchLink = pageLink;
      video.resInfoUrl = pageLink;

      // Fallback labels, handed out in this order to sources whose file name has no leading
      // digits. After three such sources, later ones get no name or quality set here.
      String[] names = {"Low", "High", "Mid"};
      int index = 0;
      for (int i = 0; i < vsources.length(); i++) {
        MediaResource res = new MediaResource(video);
        String vs = vsources.getString(i);
        String ext = res.ext = MimeTypeMap.getFileExtensionFromUrl(vs);
        String mimeType = MimeTypes.getMimeType(ext);
        if (TextUtils.isEmpty(mimeType)) {
          mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        res.setMimeType(mimeType);
        res.url = vs;
        // Empty and m3u8 URLs are never added as resources.
        if (!TextUtils.isEmpty(vs) && !vs.contains("m3u8")) {
          try {
            // Takes the file name from the second character after the last slash up to the last
            // dot, so a URL ending in /v720.mp4 gives "720" and the name "720p". If the dot comes
            // before that start, substring throws, and the catch labels the source Low with auto
            // quality.
            String hd = vs.substring(vs.lastIndexOf('/') + 2, vs.lastIndexOf('.'));

            // leading digits of the file name give the resolution
            Pattern p = Pattern.compile("^[1-9]\\d*");
            Matcher m = p.matcher(hd);
            if (m.find()) {
              res.name = m.group() + "p";
              res.quality = VideoQuality.preferQualityForScreen(Integer.parseInt(m.group()), 0);
            } else if (index < names.length) {
              res.name = names[index++];
              res.quality = VideoQuality.auto;
            }
          } catch (Exception e) {
            AppLogger.logException(e);
            res.name = names[0];
            res.quality = VideoQuality.auto;
          }
          video.addResource(res);
        }
      }
    }

    return video;
  }

  @JavascriptInterface
  public void probeVideo(final String pageUrl, final String videoJson) {
    AppLogger.verbose("FoDJSBridger", "probeVideo data: %s", videoJson);
    if (AppLogger.isDebug()) {
      debugProbeData(VideoSource.funnyordie, videoJson);
    }
    try {
      Video video = parseVideo(pageUrl, videoJson);
      onVideoProbed(pageUrl, video);
    } catch (Exception ex) {
      AppLogger.logException(ex);
      onVideoProbed(pageUrl, null);
    }
  }

  @JavascriptInterface
  public void download(final String videoJson) {
    AppLogger.info("FoDJSBridger", "videoJson:%s", videoJson);
    try {
      Video video = parseVideo(null, videoJson);
      Activity activity = ActivityTracker.getTopActivity();
      if (!activity.isFinishing()) {
        DownloadHelper.startDownload(activity, video);
      }
    } catch (Exception ex) {
      AppLogger.logException(ex);
    }
  }
}
