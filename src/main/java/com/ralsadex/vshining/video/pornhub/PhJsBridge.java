/*
 * Turns the JSON that the injected page script posts through a JavaScript interface into a Video,
 * and hands it on through onVideoProbed. probeVideo is the entry point. parseProbeData checks
 * "mode" and sends the JSON to either the legacy parser or the newer one. Both parsers build one
 * MediaResource per usable stream in the same way: they skip HLS playlists, default the extension
 * to mp4 and fill the MIME type from two lookup tables. Any exception thrown while parsing is
 * logged and reported as a null video, so each probeVideo call ends in one onVideoProbed call.
 */
package com.ralsadex.vshining.video.pornhub;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.briteria.framework.log.AppLogger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhJsBridge extends JsBridge {

    public PhJsBridge() {
        super("ph_handler");
    }

    /**
     * Builds a video from the newer layout: title, thumbnail, vid, a duration and one resource for
     * each entry in "qualities" that has a non-HLS URL.
     */
    private Video parseVideo(JSONObject json) {
        final String title = json.optString("title");
        final String thumb = json.optString("thumbnail");
        Video video = new Video(VideoSource.pornhub);
        video.title = title;
        video.thumbnailUrl = thumb;
        video.vid = json.optString("vid");

        // A text "duration" wins over "durationSeconds". If the text cannot be converted, duration
        // keeps the trimmed text and durationSeconds is left unset.
        String tmpStr = json.optString("duration");
        if(!TextUtils.isEmpty(tmpStr)) {
            video.duration = tmpStr.trim();
            try {
                video.durationSeconds = DurationUtils.toSeconds(video.duration);
            } catch (NumberFormatException e) {
            }
        } else {
            // "durationSeconds" may carry a fraction, so it is parsed as a double and truncated.
            // For example, "125.7" gives 125, which is then formatted for display.
            tmpStr = json.optString("durationSeconds");
            if (!TextUtils.isEmpty(tmpStr)) {
                try {
                    video.durationSeconds = (int)Double.parseDouble(tmpStr);
                    video.duration = DurationUtils.formatDuration(video.durationSeconds);
                } catch (NumberFormatException e) {
                }
            }
        }

        JSONArray qualities = json.optJSONArray("qualities");
        if (qualities != null && qualities.length() > 0) {
            // Fallback quality by the entry's position when its name holds no height: index 0 is
            // small and index 3 is hd1080, and later positions get auto. Skipped entries still
            // count toward the index.
            final VideoQuality[] qualitiesByIndex = new VideoQuality[] { VideoQuality.small,
                    VideoQuality.medium, VideoQuality.hd720, VideoQuality.hd1080 };
            for (int i=0; i<qualities.length(); i++) {
                JSONObject quality = qualities.optJSONObject(i);
                String url = quality.optString("url");
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                // getFileExtensionFromUrl returns an empty string when it finds no extension, and
                // that case is treated as mp4.
                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                // HLS playlists are skipped
                if ("m3u8".equals(ext)) {
                    continue;
                }
                if(TextUtils.isEmpty(ext)) {
                    ext = "mp4";
                }
                // The display name prefers "text" and falls back to "id".
                String name = quality.optString("text");
                if (TextUtils.isEmpty(name)) {
                    name = quality.optString("id");
                }
                MediaResource mr = new MediaResource(video);
                mr.name = name;
                try {
                    // Strips "quality" and every "p", then parses what is left as a height.
                    // "quality720p" becomes 720, which gives hd720. A name such as "HD" throws and
                    // drops into the positional fallback.
                    int height = Integer.parseInt(name.replace("quality", "").replace("p", ""));
                    mr.quality = qualityForHeight(height);
                } catch (Exception e) {
                    if (i < qualitiesByIndex.length) {
                        mr.quality = qualitiesByIndex[i];
                    } else {
                        mr.quality = VideoQuality.auto;
                    }
                }

                mr.url = url;
                mr.ext = ext;
                // The app's own MIME table is tried first, and Android's MimeTypeMap covers
                // extensions it lacks.
                String mime = MimeTypes.getMimeType(mr.ext);
                if (TextUtils.isEmpty(mime)) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mr.ext);
                }
                mr.setMimeType(mime);
                video.addResource(mr);
            }
        }
        return video;
    }

    /**
     * Buckets a pixel height. 1080 and up is hd1080, 720 and up is hd720, and 480 and up is
     * medium. Anything lower, including 0, is small. For example, 540 gives medium.
     */
    private VideoQuality qualityForHeight(int height) {
        return height >= 1080 ? VideoQuality.hd1080 :
                height >= 720 ? VideoQuality.hd720 :
                        height >= 480 ? VideoQuality.medium : VideoQuality.small ;
    }

    /**
     * Empty data returns null without parsing. Malformed JSON throws JSONException up to
     * probeVideo. A missing "mode" reads as 0 and selects the legacy layout.
     */
    private Video parseProbeData(String url, String data) throws JSONException {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        Video video = null;
        JSONObject json = new JSONObject(data);
        if (json.optInt("mode") == 0) {
            video = parseLegacyVideo(json);
        } else {
            video = parseVideo(json);
        }
        if (video != null) {
            // The probed page URL serves as both the watch link and the resource info URL.
            video.watchLink = url;
            video.resInfoUrl = url;
        }
        return video;
    }

    /**
     * In the legacy layout, "defaultQuality" lists numeric heights, and each height names a key
     * such as "quality_720p" that holds the stream URL.
     */
    private Video parseLegacyVideo(JSONObject json) throws JSONException {
        String title = json.optString("video_title");
        if (!TextUtils.isEmpty(title)) {
            title = title.trim();
        }
        final String thumb = json.optString("image_url");
        Video video = new Video(VideoSource.pornhub);
        video.title = title;
        video.thumbnailUrl = thumb;
        String duration = json.optString("video_duration");
        if (!TextUtils.isEmpty(duration)) {
            try {
                // The duration must be whole seconds. "125.5" throws and leaves both duration
                // fields unset.
                video.durationSeconds = Integer.parseInt(duration);
                video.duration = DurationUtils.formatDuration(video.durationSeconds);
            } catch (NumberFormatException e) {}
        }
        JSONArray qualities = json.optJSONArray("defaultQuality");
        if (qualities != null && qualities.length() > 0) {
            for(int i=0; i<qualities.length(); i++) {
                // getInt throws JSONException for a non-numeric entry, which aborts the whole
                // parse rather than skipping the entry.
                int height = qualities.getInt(i);
                // Locale.US keeps the digits ASCII whatever the device locale, so the key matches
                // the JSON.
                final String key = String.format(Locale.US, "quality_%dp", height);
                final String url = json.optString(key);
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                // HLS playlists are skipped
                if ("m3u8".equals(ext)) {
                    continue;
                }
                if(TextUtils.isEmpty(ext)) {
                    ext = "mp4";
                }
                MediaResource mr = new MediaResource(video);
                mr.name = height + "p";
                mr.quality = qualityForHeight(height);
                mr.url = url;
                mr.ext = ext;
                String mime = MimeTypes.getMimeType(mr.ext);
                if (TextUtils.isEmpty(mime)) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mr.ext);
                }
                mr.setMimeType(mime);
                video.addResource(mr);
            }
        }
        return video;
    }

    @JavascriptInterface
    public void probeVideo(String url, String data) {
        AppLogger.debugFormat("PhJsBridger", "probeVideo data: %s", data);
        if (AppLogger.isDebugEnabled()) {
            debugProbeData(VideoSource.pornhub, data);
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
