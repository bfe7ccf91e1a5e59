package com.ralsadex.vshining.video.mofosex;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.MediaType;
import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.briteria.framework.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/** mofosex - download steam Uri Getter - stores the various resolutions of a single video */
public class MofosexStreamUriGetter extends AbstractStreamUriGetter {

    /**
     * @param context context
     */
    public MofosexStreamUriGetter (Context context) {
        super(context);
    }

    /**
     * parse content by Jsoup <br>
     * get download url and other params from the first script child of <code>div id="video-container"</code>
     *
     * @param content source html page,MUST NOT NULL
     * @param resp response
     * @param vm video, output video,MUST NOT NULL
     */
    @Override
    protected void parseContent (String content, MediaType resp, Video vm) {
        // The domain authority is the base URI, so relative links in the page resolve against the
        // site.
        Document document = Jsoup.parse(content, VideoSource.mofosex.getDomainAuthority());

        // the script holds the player settings as a JSON object literal
        Element videoContainer = document.getElementById("video-container");
        Element script = videoContainer == null ? null : videoContainer.getElementsByTag("script").first();
        String jsonContent = script == null ? "" : script.html();
        // The JSON is cut from the first "{" to the first "}", so the player settings must be a
        // flat object. A nested object, or a "}" inside a value, truncates it and parsing fails.
        // For example, var s = {"quality_240p":"a.mp4"}; yields {"quality_240p":"a.mp4"}.
        int leftBrace = TextUtils.indexOf(jsonContent, "{");
        int rightBrace = TextUtils.indexOf(jsonContent, "}");
        // If either brace is missing, or the page has no container or script, nothing is parsed
        // and vm is left unchanged.
        if (leftBrace != -1 && rightBrace != -1 && !TextUtils.isEmpty(jsonContent)) {
            jsonContent = jsonContent.substring(leftBrace, rightBrace + 1);
            try {
                parseQualities(vm, jsonContent);
            } catch (JSONException e) {
                // A parse failure is only logged, and vm gets no resources from this page.
                AppLogger.logError(e);
            }
        }
    }

    /**
     * parse json data to video resources.
     *
     * @param vm      MUST NOT  NULL
     * @param content json data
     * @return vm, or null if content is empty
     * @throws JSONException if content is not valid JSON
     */
    private Video parseQualities (Video vm, String content) throws JSONException {
        Video result = vm;
        if (TextUtils.isEmpty(content)) {
            result = null;
        } else {
            JSONObject jobj = new JSONObject(content);
            String url180 = jobj.optString("quality_180p");
            if (!TextUtils.isEmpty(url180)) {
                addQualityResource(vm, "180p", url180);
            }
            String url240 = jobj.optString("quality_240p");
            if (!TextUtils.isEmpty(url240)) {
                addQualityResource(vm, "240p", url240);
            }
            // video_url is read only when both quality keys are absent or empty, since optString
            // returns "" for a missing key. An empty video_url adds nothing.
            if (TextUtils.isEmpty(url180) && TextUtils.isEmpty(url240)) {
                String videoUrl = jobj.optString("video_url");
                if (!TextUtils.isEmpty(videoUrl)) {
                    addQualityResource(vm, "videoUrl", videoUrl);
                }
            }
        }
        return result;
    }

    /**
     * add video res to resources
     *
     * @param vm   target video,MUST NOT NULL
     * @param qual name, MUST NOT EMPTY
     * @param url  video download url, MUST NOT EMPTY
     */
    private void addQualityResource (Video vm, String qual, String url) {
        // Builds one resource. The extension defaults to mp4 when the URL has none, and the MIME
        // type comes from MimeTypes first, then the platform map.
        MediaResource mr = new MediaResource(vm);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension)) {
            extension = "mp4";
        }
        mr.url = url;
        mr.name = qual;
        mr.ext = extension;
        // Every entry is marked small, so 180p and 240p differ only by name.
        mr.quality = VideoQuality.small;
        String mime = MimeTypes.getMimeType(mr.ext);
        if (TextUtils.isEmpty(mime)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mr.ext);
        }
        mr.setMimeType(mime);
        vm.addResource(mr);
    }

}
