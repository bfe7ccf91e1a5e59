/*
 * Receives probe results from JavaScript in a WebView, exposed on the window as pornhost_handler,
 * and turns them into a Video. probeVideo parses the JSON text through buildVideo and reports back
 * through onVideoProbed exactly once. It passes null when the text is empty or when building
 * throws. Each non-empty string in the video_json_url array becomes one MediaResource, with a
 * quality guessed from the URL text.
 */
package com.ralsadex.vshining.video.pornhost;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PornhostJsBridge extends JsBridge {

    /** bridger name appears on js window */
    public PornhostJsBridge () {
        super("pornhost_handler");
    }

    @JavascriptInterface
    public void probeVideo (String url, String probeResult) {
        AppLogger.info("PornhostJSBridger", "probeVideo data: %s", probeResult);
        if (AppLogger.isDebugEnabled()) {
            debugProbeData(VideoSource.pornhost, probeResult);
        }
        // Every exception is caught here, including a JSON syntax error or a missing array, so
        // onVideoProbed is still called with null rather than not at all.
        try {
            Video vm = buildVideo(url, probeResult);
            onVideoProbed(url, vm);
        } catch (Exception e) {
            AppLogger.logError(e);
            onVideoProbed(url, null);
        }
    }

    /**
     * getVideo stream info
     *
     * @param resultUrl   MUST NOT EMPTY
     * @param probeResult parsed js result
     * @return media obj. may null
     * @throws org.json.JSONException if probeResult is not valid JSON
     */
    private Video buildVideo (String resultUrl, String probeResult) throws JSONException {
        Video vm = null;
        if (TextUtils.isEmpty(probeResult)) {
            vm = null;
        } else {
            JSONObject jsonObject = new JSONObject(probeResult);
            // optString gives "" for a missing key, so title, thumbnail, vid and duration become
            // empty strings, not null, when the JSON lacks them.
            String title = jsonObject.optString("title");
            if (!TextUtils.isEmpty(title)) {
                title = title.trim();
            }
            String thumbnail = jsonObject.optString("thumbnail");
            vm = new Video(VideoSource.pornhost);
            vm.vid = jsonObject.optString("vid");
            vm.title = title;
            vm.watchLink = resultUrl;
            vm.resInfoUrl = resultUrl;
            vm.thumbnailUrl = thumbnail;
            vm.duration = jsonObject.optString("duration");
            // optJSONArray returns null when the key is missing or not an array. The length() call
            // then throws a NullPointerException, which probeVideo turns into a null result.
            JSONArray jsonArray = jsonObject.optJSONArray("video_json_url");
            for (int index = 0; index < jsonArray.length(); index++) {
                String downloadUrl = jsonArray.getString(index);
                if (!TextUtils.isEmpty(downloadUrl)) {
                    // The extension comes from the URL, with "mp4" as the fallback. The MIME type
                    // is looked up in the app's own table first and then in Android's MimeTypeMap.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                    if (TextUtils.isEmpty(extension)) {
                        extension = "mp4";
                    }
                    MediaResource mr = new MediaResource(vm);
                    mr.ext = extension;
                    String mime = MimeTypes.getMimeType(mr.ext);
                    if (TextUtils.isEmpty(mime)) {
                        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mr.ext);
                    }
                    mr.setMimeType(mime);
                    mr.url = downloadUrl;
                    // The substrings are matched anywhere in the URL and "hd" is tested first. A
                    // URL containing both, such as ".../hd/sd.mp4", becomes hd720, and one with
                    // neither becomes small.
                    if (downloadUrl.contains("hd")) {
                        mr.quality = VideoQuality.hd720;
                    } else if (downloadUrl.contains("sd")) {
                        mr.quality = VideoQuality.medium;
                    } else {
                        mr.quality = VideoQuality.small;
                    }
                    vm.addResource(mr);
                }
            }
        }
        return vm;
    }
}
