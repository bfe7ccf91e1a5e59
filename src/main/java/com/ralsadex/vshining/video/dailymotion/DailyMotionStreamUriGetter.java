/*
 * Turns a JSON player-metadata response into a filled Video. parseContent drops empty content, a
 * null media type or a null video without touching anything, readJsonContent accepts only the
 * application/json mime type, parseJsonMetadata copies title, duration, id, url and poster onto
 * the video, and addQualityResources adds one MediaResource per quality key. Failures reach the
 * caller as IOException, except JSON errors inside the quality loop, which are only logged.
 */
package com.ralsadex.vshining.video.dailymotion;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.ralsadex.base.utils.DurationUtils;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyMotionStreamUriGetter extends AbstractStreamUriGetter {

    private static final String TAG = "DailyMotionStreamUriGetter";

    public DailyMotionStreamUriGetter(Context context) {
        super(context);
    }

    @Override
    protected void parseContent(final String content, MediaType mediaType,
                                Video video) throws IOException {
        if (!TextUtils.isEmpty(content) && mediaType != null && video != null) {
            readJsonContent(content, mediaType, video);
        }
    }

    private void readJsonContent(String content, MediaType mediaType,
                                 Video video) throws IOException {
        AppLogger.info(TAG, "parseVideoContent");
        // mediaTypeToMime comes from AbstractStreamUriGetter; any other mime type, such as
        // text/html, ends in an IOException naming the media type.
        final String mimeType = mediaTypeToMime(mediaType);
        if ("application/json".equals(mimeType)) {
            parseJsonMetadata(content, video);
        } else {
            throw new IOException("unknown content type " + mediaType);
        }
    }

    /**
     * Maps a quality key to VideoQuality by substring, checked from the highest down, so "1080"
     * gives hd1080, "480" gives medium, "240" gives small, and a key matching none, such as "144",
     * gives auto.
     */
    private void applyQualityLabel(String label, MediaResource res) {
        VideoQuality videoQuality =
                label.contains("1080") ? VideoQuality.hd1080 :
                        label.contains("720") ? VideoQuality.hd720 :
                                label.contains("480") ? VideoQuality.medium :
                                        (label.contains("380") || label.contains("240")) ? VideoQuality.small :
                                                VideoQuality.auto;
        res.setQuality(videoQuality);
    }

    /**
     * Reads the video metadata and its available qualities from the player metadata json.
     */
    private void parseJsonMetadata(String jsonResult,
                                   Video video) throws IOException {
        try {
            JSONObject jsonObject = new JSONObject(jsonResult);

            video.title = jsonObject.optString("title");
            // Duration comes in seconds, as a number or a string. For example, "125" gives
            // fromSeconds(125); a fraction is cut and a missing value gives fromSeconds(0).
            video.duration = DurationUtils.fromSeconds(jsonObject.optInt("duration"));
            video.vid = jsonObject.optString("id");
            video.watchLink = jsonObject.optString("url");
            video.thumbnailUrl = jsonObject
                    .optString("poster_url");

            JSONObject streamMap = jsonObject.optJSONObject("qualities");
            // A missing or empty "qualities" object throws, but the title, vid and other fields
            // set above stay on video.
            if (streamMap == null || streamMap.length() == 0) {
                String message = "url_encoded_fmt_stream_map is empty, no available video resources found!";
                AppLogger.error(TAG, message);
                throw new IOException(message);
            }
            addQualityResources(streamMap, video);
        } catch (JSONException e) {
            // Malformed JSON, or a top level that is not an object, is rethrown as IOException
            // with the JSONException as its cause.
            throw new IOException(e);
        }
    }

    private void addQualityResources(JSONObject jsonObject, Video video) throws IOException {
        if (jsonObject.length() == 0) {
            String message = "it mean's you fuck dog";
            AppLogger.error(TAG, message);
            throw new IOException(message);
        }

        JSONArray names = jsonObject.names();

        try {
            // Walks the key names of the qualities object; the "auto" key is skipped, so it never
            // becomes a resource.
            for (int i = 0; i < jsonObject.length(); i++) {
                String key = (String) names.get(i);
                if ("auto".equals(key)) continue;

                MediaResource resource = new MediaResource(video);
                // A key "720" yields the name "720p" and the quality hd720.
                resource.name = key + "p";
                applyQualityLabel(key, resource);

                JSONArray arr = jsonObject.optJSONArray(key);

                int size = arr.length();

                // Each entry overwrites the mime type and url, so the resource keeps the values of
                // the last entry in the array; an empty array leaves them unset, but the resource
                // is still added.
                for (int j = 0; j < size; j++) {
                    // getJSONObject throws JSONException for an entry that is not an object, which
                    // ends the whole loop in the catch below.
                    JSONObject info = arr.getJSONObject(j);
                    resource.setMimeType(info.optString("type"));
                    resource.url = info.optString("url");
                }

                video.addResource(resource);
            }

        } catch (JSONException e) {
            // Only logged. Resources added before the failing key stay on video, and the
            // method returns normally.
            AppLogger.logException(e);
        }
    }

}
