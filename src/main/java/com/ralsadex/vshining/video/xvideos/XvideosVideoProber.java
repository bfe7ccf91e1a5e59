/*
 * Accepts watch-page URLs and builds a VideoMeta whose resInfoUrl is the page URL itself; other
 * URLs return null. The id is the fourth path segment when one exists.
 */
package com.ralsadex.vshining.video.xvideos;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

public class XvideosVideoProber extends BaseUrlProber {
    @Override
    public ProbeResult probe(String url) {
        AppLogger.logVerbose("XvideosVideoProber", "probeVideo url: %s", url);
        if (!url.contains("xvideos.com/video")) {
            return null;
        }

        String vid;
        String[] split = url.split("/");
        if (split.length > 3) {
            vid = split[3];
        } else {
            // URLs with too few segments fall back to the current time in milliseconds, which
            // differs on every call.
            vid = String.valueOf(System.currentTimeMillis());
        }

        VideoMeta meta = new VideoMeta(VideoSource.xvideos);
        meta.vid = vid;
        meta.resInfoUrl = url;
        AppLogger.logVerbose("XvideosVideoProber", "probeVideo meta.vid: %s, videoinfoUrl: %s", meta.vid, meta.resInfoUrl);
        return ProbeResult.of(meta, 0);
    }
}
