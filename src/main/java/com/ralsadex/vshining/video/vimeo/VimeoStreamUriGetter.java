/*
 * Turns a Vimeo player config JSON response into stream entries on the given Video. parseContent
 * accepts only content whose media type maps to application/json and passes it to parseVideoJson.
 * That method fills the title, id, watch link, thumbnail and duration from the "video" node, then
 * adds one MediaResource for each entry of request.files.progressive. A required node that is
 * missing or empty raises an IOException, and JSON errors are rethrown as IOException.
 */
package com.ralsadex.vshining.video.vimeo;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VimeoStreamUriGetter extends AbstractStreamUriGetter {

    private static final String TAG = "VimeoStreamUriGetter";

    public VimeoStreamUriGetter(Context context) {
        super(context);
    }

    @Override
    protected void parseContent(String content, MediaType mediaType, Video video) throws IOException {
        AppLogger.debug(TAG, "parseVideoContent");
        String type = mediaTypeToMime(mediaType);
        if ("application/json".equals(type)) {
            parseVideoJson(content, video);
        } else {
            throw new IOException("unknown content type " + mediaType);
        }
    }

    private static final String DOWNLOAD_SUFFIX = "&download=1";

    /**
     * Reads the video config JSON: the "video" node gives id, title, url, duration and thumbs,
     * and "request" / "files" / "progressive" lists the downloadable streams.
     */
    private void parseVideoJson(String content, Video video) throws IOException {
        try {
            JSONObject root = new JSONObject(content);
            if (root.length() == 0) {
                AppLogger.error(TAG, "no content or empty content");
                throw new IOException("no content or empty content");
            }
            JSONObject ja_video = root.optJSONObject("video");
            if (ja_video == null || ja_video.length() == 0) {
                AppLogger.error(TAG, "lost video content node");
                throw new IOException("lost video content node");
            }

            video.title = ja_video.optString("title");
            String vid = ja_video.optString("id");
            // A non-empty id overwrites video.vid. An empty id passes only when video.vid is
            // itself the empty string; any other existing id leads to the mismatch exception.
            if (!TextUtils.isEmpty(vid)) {
                video.vid = vid;
            } else if (!video.vid.equals(vid)) {
                AppLogger.error(TAG, "video id not match");
                throw new IOException("video id not match");
            }
            // When the config has no url, the watch link is built from the domain authority plus
            // "/" plus the id, e.g. id "123" appends "/123".
            String url = ja_video.optString("url");
            if (!TextUtils.isEmpty(url)) {
                video.watchLink = url;
            } else {
                video.watchLink = VideoSource.vimeo.getDomainAuthority() + "/" + vid;
            }

            JSONObject ja_thumbs = ja_video.optJSONObject("thumbs");
            if (ja_thumbs == null || ja_thumbs.length() == 0) {
                AppLogger.error(TAG, "no thumbs content or empty thumbs content");
                throw new IOException("no thumbs content or empty thumbs content");
            }
            // Scanning the keys only for "base" leaves thumbnailUrl unchanged when that key is
            // absent, although the thumbs node itself must be non-empty.
            for (Iterator<String> it = ja_thumbs.keys(); it.hasNext(); ) {
                String key = it.next();
                if ("base".equals(key)) {
                    video.thumbnailUrl = ja_thumbs.optString(key);
                    break;
                }
            }

            // optString turns a numeric duration such as 95 into "95" for parseInt. A missing or
            // fractional value makes parseInt throw NumberFormatException, which the JSONException
            // catch below does not wrap.
            video.duration = DurationUtils.formatDuration(Integer.parseInt(ja_video.optString("duration")));

            JSONObject ja_request = root.optJSONObject("request");
            if (ja_request == null || ja_request.length() == 0) {
                AppLogger.error(TAG, "no request content or empty request content");
                throw new IOException("no request content or empty request content");
            }
            JSONObject ja_files = ja_request.optJSONObject("files");
            if (ja_files == null || ja_files.length() == 0) {
                AppLogger.error(TAG, "no files content or empty files content");
                throw new IOException("no files content or empty files content");
            }

            JSONArray ja_progressive = ja_files.optJSONArray("progressive");
            if (ja_progressive == null || ja_progressive.length() == 0) {
                AppLogger.error(TAG, "no content or empty content");
                throw new IOException("no content or empty content");
            }

            // Each progressive entry becomes one resource, added in array order, and the suffix is
            // appended verbatim to its stream URL.
            for (int i = 0; i < ja_progressive.length(); i++) {
                JSONObject part = ja_progressive.optJSONObject(i);
                MediaResource res = new MediaResource(video);
                res.width = part.optInt("width");
                res.height = part.optInt("height");
                res.setMimeType(part.optString("mime"));
                res.fps = part.optInt("fps");
                res.url = part.optString("url") + DOWNLOAD_SUFFIX;
                parseQuality(part.optString("quality"), res);
                video.addResource(res);
            }
            AppLogger.info(TAG, "found vimeo video resources");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the number before the last 'p' of the display label, e.g. "720p" gives 720 and
     * "1080p60" gives 1080. A label without 'p' is parsed whole, and anything non-numeric, such as
     * "auto" or an empty string, falls back to VideoQuality.auto.
     */
    private void parseQuality(String display, MediaResource res) {
        VideoQuality quality;
        int posSuffix = display.lastIndexOf('p');
        String prefix = posSuffix > -1 ? display.substring(0, posSuffix) : display;
        try {
            quality = VideoQuality.preferQualityForScreen(Integer.parseInt(prefix), 0);
        } catch (Exception e) {
            AppLogger.logException(e);
            quality = VideoQuality.auto;
        }
        res.setQuality(quality);
    }
}
