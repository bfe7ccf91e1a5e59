/*
 * Recognizes Dailymotion video page URLs and API URLs and turns them into a VideoMeta whose
 * resInfoUrl points at the player metadata endpoint for the video id; every other URL gives null.
 */
package com.ralsadex.vshining.video.dailymotion;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;

public class DailyMotionVideoProber extends BaseUrlProber {

    private static final String TAG = "DailyMotionVideoProber";

    @Override
    public ProbeResult probe(String url) {
        AppLogger.info(TAG, "probeVideo url: %s", url);
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // A URL with a file extension, such as an .mp4 or .js request, is skipped.
        if (!TextUtils.isEmpty(ext)) {
            return null;
        }

        URL uri;
        try {
            uri = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        String host = uri.getAuthority(); // exactly authority
        if (!host.equals("api.dailymotion.com") && !host.equals(VideoSource.dailymotion.getDomain())) {
            return null;
        }
        String path = uri.getPath();
        if (!path.startsWith("/video/")) {
            return null;
        }
        path = path.replace("/video/", "");
        // Only a single segment after /video/ is accepted; "/video/" alone or "/video/a/b" gives
        // null.
        if (TextUtils.isEmpty(path) || path.contains("/")) {
            return null;
        }

        boolean apiMode = host.equals("api.dailymotion.com");
        VideoMeta meta = new VideoMeta(VideoSource.dailymotion);
        if (!apiMode) {
            // Page ids look like "x5abc_some-title_news": vid becomes "x5abc" and the text between
            // the first and last underscore becomes the title "some title". With one underscore no
            // title is set, and a missing or leading underscore gives null.
            int idx = path.indexOf('_');
            if (idx <= 0) {
                AppLogger.error(TAG, "path %s has none '_', Freak!", path);
                return null;
            }
            meta.vid = path.substring(0, idx);
            int lastIdx = path.lastIndexOf('_');
            if (lastIdx > idx) {
                meta.title = path.substring(idx + 1, lastIdx).replace("-", " ");
            }
            meta.watchLink = url;
        } else {
            // API paths carry the bare id, which is used as is.
            meta.vid = path;
        }
        meta.resInfoUrl = VideoSource.dailymotion.getDomainAuthority() + "/player/metadata/video/" + meta.vid + "?embedder=http%3A%2F%2Fwww.dailymotion.com%2F&integration=inline";
        return ProbeResult.of(meta);
    }
}
