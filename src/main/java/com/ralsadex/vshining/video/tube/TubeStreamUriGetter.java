/*
 * Extracts stream URLs from a fetched watch page. parseContent finds the element with id
 * videoWrapper, takes its last script tag and cuts out the JSON assigned to flashvars. It then
 * adds one MediaResource to the given video for each quality key that holds a usable URL. Each
 * missing step raises an IOException with a short reason. The key and label arrays and
 * buildResource follow the same scheme as the JavaScript bridge in the same package.
 */
package com.ralsadex.vshining.video.tube;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.MediaType;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TubeStreamUriGetter extends AbstractStreamUriGetter {

    /**
     * Parallel arrays: urlType[i] is the JSON key whose URL receives the label quality[i], e.g.
     * "quality_480p" and "480p".
     */
    private static String[] urlType = {"quality_144p", "quality_240p", "quality_480p", "quality_720p", "quality_1080p"};
    private static String[] quality = {"144p", "240p", "480p", "720p", "1080p"};

    public TubeStreamUriGetter(Context context) {
        super(context);
    }

    /**
     * A label such as "1080p" becomes the integer 1080 for preferQualityForScreen; a label that
     * fails to parse is logged and 0 is used instead.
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

    @Override
    protected void parseContent(String page, MediaType response, Video video) throws IOException {
        // Jsoup parses the page with VideoSource.xvideos's domain authority as the base URI for
        // resolving relative links.
        Document doc = Jsoup.parse(page, VideoSource.xvideos.getDomainAuthority());
        Element videoWrapper = doc.getElementById("videoWrapper");
        if (videoWrapper == null) {
            throw new IOException("not found any video tags");
        }
        Elements scripts = videoWrapper.getElementsByTag("script");
        if (scripts == null || scripts.size() == 0) {
            throw new IOException("not found any video_view class node");
        }

        // Only the last script inside the wrapper is read, so the flashvars assignment must be in
        // that script or an IOException follows.
        String videoStr = scripts.last().html();
        if (TextUtils.isEmpty(videoStr)) {
            throw new IOException("not found any video url");
        }
        String videoJson = extractFlashVars(videoStr);
        if (TextUtils.isEmpty(videoJson)) {
            throw new IOException("not found any video url");
        }
        JSONObject jb = null;
        try {
            jb = new JSONObject(videoJson);
        } catch (JSONException e) {
            throw new IOException("not found any video json info");
        }


        // If no key yields a URL containing a dot, the method returns without adding resources and
        // without throwing.
        for (int i = 0; i < urlType.length; i++) {
            String resourceId = urlType[i];
            String url = jb.optString(resourceId);
            if (!TextUtils.isEmpty(url) && url.contains(".")) {
                MediaResource resource = buildResource(video, url, quality[i]);
                video.addResource(resource);
            }

        }
    }


    /**
     * Splits on the exact text "flashvars = " and keeps the piece after the first occurrence, up
     * to a second occurrence if there is one; e.g. "var flashvars = {...};" gives "{...};".
     * Without the marker it returns an empty string, which parseContent turns into an IOException.
     */
    private String extractFlashVars(String script) {
        // returns the text after the "flashvars = " assignment in the player script
        String[] parts = script.split("flashvars = ");
        if (parts.length < 2) return "";
        return parts[1];
    }

}
