package com.ralsadex.vshining.video.mofosex;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.briteria.framework.log.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is exposed to page script as "mofo_handler". It reads the same JSON keys as
 * MofosexStreamUriGetter, so keep the two in step.
 */
public class MofosexJsBridge extends JsBridge {

    /** bridger name appears on js window */
    public MofosexJsBridge () {
        super("mofo_handler");
    }

    /**
     * video
     *
     * @param url         webview result url. MUST NOT EMPTY
     * @param thumbnail   thumbnaitl link
     * @param probeResult js result data
     */
    @JavascriptInterface
    public void probeVideo (String url, String thumbnail, String probeResult) {
        // Methods marked @JavascriptInterface are called from the WebView's own background thread,
        // not the UI thread.
        AppLogger.info("MofoSexJsBridger", "url %s,probeVideo data: %s", url, probeResult);
        // Raw probe data is reported only when debug logging is on.
        if (AppLogger.isDebugEnabled()) {
            debugProbeData(VideoSource.mofosex, probeResult);
        }
        try {
            Video vm = buildVideo(url, thumbnail, probeResult);
            onVideoProbed(url, vm);
        } catch (Exception e) {
            AppLogger.logError(e);
            onVideoProbed(url, null);
        }
    }

    /**
     * build media
     *
     * @param resultUrl   input url MUST NOT EMPTY
     * @param thumbUrl    thumbnial link
     * @param probeResult parsed js result
     * @return media builded, MAY NULL
     * @throws org.json.JSONException if probeResult is not valid JSON
     */
    private Video buildVideo (String resultUrl, String thumbUrl, String probeResult) throws JSONException {
        Video vm = null;
        // An empty probe result yields null, which is delivered as no video.
        if (TextUtils.isEmpty(probeResult)) {
            vm = null;
        } else {
            JSONObject jsonObject = new JSONObject(probeResult);
            vm = new Video(VideoSource.mofosex);
            vm.title = jsonObject.optString("video_title");
            String value180 = jsonObject.optString("quality_180p");
            if (!TextUtils.isEmpty(value180)) {
                addQualityResource(vm, "180p", value180);
            }
            String value240 = jsonObject.optString("quality_240p");
            if (!TextUtils.isEmpty(value240)) {
                addQualityResource(vm, "240p", value240);
            }
            // video_url is the fallback only when neither quality key has a value. Without any of
            // the three there is no video.
            if (TextUtils.isEmpty(value180) && TextUtils.isEmpty(value240)) {
                String videoUrl = jsonObject.optString("video_url");
                if (TextUtils.isEmpty(videoUrl)) {
                    return null;
                }
                addQualityResource(vm, "videoUrl", videoUrl);
            }
            vm.thumbnailUrl = thumbUrl;
            // The page URL serves as both the watch link and the resource info URL.
            vm.watchLink = resultUrl;
            vm.resInfoUrl = resultUrl;
        }
        return vm;
    }

    /**
     * add video res to resources
     *
     * @param vm   target video,MUST NOT NULL
     * @param qual name, MUST NOT EMPTY
     * @param url  video download url, MUST NOT EMPTY
     */
    private void addQualityResource (Video vm, String qual, String url) {
        // This is the same as MofosexStreamUriGetter.addQualityResource: mp4 by default, MimeTypes
        // before the platform map, and always small quality.
        MediaResource mr = new MediaResource(vm);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (TextUtils.isEmpty(extension)) {
            extension = "mp4";
        }
        mr.url = url;
        mr.name = qual;
        mr.ext = extension;
        mr.quality = VideoQuality.small;
        String mime = MimeTypes.getMimeType(mr.ext);
        if (TextUtils.isEmpty(mime)) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mr.ext);
        }
        mr.setMimeType(mime);
        vm.addResource(mr);
    }
}
