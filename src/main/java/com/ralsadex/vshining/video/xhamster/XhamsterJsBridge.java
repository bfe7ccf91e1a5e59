/*
 * Receives JSON posted by the injected xhamster page script through probeVideo, turns it into a
 * Video with parseVideo, and reports that Video or null through onVideoProbed. parseVideo reads
 * title, thumbnail, vid and duration. It then builds one MediaResource per non-empty entry of the
 * video_json_url array, naming each by the number matched before "k" in its URL or else by a fixed
 * Low/High/Mid sequence.
 */
package com.ralsadex.vshining.video.xhamster;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.briteria.framework.log.AppLogger;

public class XhamsterJsBridge extends JsBridge {
    public XhamsterJsBridge() {
        super("xhamster_handler");
    }

    /**
     * Returns null for a null or empty response and throws JSONException on invalid JSON. If the
     * video_json_url array is missing, mediaUrlArr is null and the loop throws; probeVideo turns
     * both failures into a null report.
     */
    private Video parseVideo(final String webPageUrl, final String response) throws JSONException {
        final Video retVideo;
        if (TextUtils.isEmpty(response)) {
            retVideo = null;
        } else {
            JSONObject jsonObject = new JSONObject(response);
            String title = jsonObject.optString("title");
            if (!TextUtils.isEmpty(title)) {
                title = title.trim();
            }
            String thumbnail = jsonObject.optString("thumbnail");
            JSONArray mediaUrlArr = jsonObject.optJSONArray("video_json_url");

            retVideo = new Video(VideoSource.xhamster);
            retVideo.vid = jsonObject.optString("vid");
            retVideo.title = title;
            retVideo.watchLink = webPageUrl;
            retVideo.resInfoUrl = webPageUrl;
            retVideo.thumbnailUrl = thumbnail;
            retVideo.duration = jsonObject.optString("duration");

            // Fallback names for URLs without a "=<digits>k" part, handed out in order. After
            // three such URLs, the rest keep whatever name and quality MediaResource was
            // constructed with.
            String[] videoNames = {"Low", "High", "Mid"};
            int videoNameIndex = 0;
            for (int i = 0; i < mediaUrlArr.length(); i++) {
                String downloadUrl = mediaUrlArr.getString(i);
                if (!TextUtils.isEmpty(downloadUrl)) {
                    String downloadExt = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                    // A URL with no recognisable extension is treated as mp4.
                    if (TextUtils.isEmpty(downloadExt)) {
                        downloadExt = "mp4";
                    }
                    final MediaResource resource = new MediaResource(retVideo);
                    resource.ext = downloadExt;
                    String mimeType = MimeTypes.getMimeType(resource.ext);
                    if (TextUtils.isEmpty(mimeType)) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(resource.ext);
                    }
                    resource.setMimeType(mimeType);
                    resource.url = downloadUrl;
                    try {
                        Pattern pattern = Pattern.compile("=(\\d+)k");
                        Matcher matcher = pattern.matcher(downloadUrl);
                        // For a URL containing "=720k", group() is "=720k", which is stripped to
                        // "720". That gives the name "720p" and a quality from
                        // preferQualityForScreen(720, 0).
                        if (matcher.find()) {
                            final String res = matcher.group().replace("=", "").replace("k", "");
                            resource.name = res + "p";
                            resource.quality = VideoQuality.preferQualityForScreen(Integer.parseInt(res), 0);
                        } else if (videoNameIndex < videoNames.length) {
                            resource.name = videoNames[videoNameIndex++];
                            resource.quality = VideoQuality.auto;
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        resource.name = videoNames[0];
                        resource.quality = VideoQuality.auto;
                    }
                    retVideo.addResource(resource);
                }
            }
        }
        return retVideo;
    }

    @JavascriptInterface
    public void probeVideo(final String webPageUrl, final String data) {
        AppLogger.verbose("XhamsterJSBridger", "probeVideo data: %s", data);
        // The raw data is dumped only when debug logging is enabled.
        if (AppLogger.isDebugEnabled()) {
            debugProbeData(VideoSource.xhamster, data);
        }
        // Any exception, not only JSONException, ends in onVideoProbed with a null video, so the
        // caller is still notified on failure.
        try {
            Video retVideo = parseVideo(webPageUrl, data);
            onVideoProbed(webPageUrl, retVideo);
        } catch (Exception e) {
            AppLogger.logException(e);
            onVideoProbed(webPageUrl, null);
        }
    }
}
