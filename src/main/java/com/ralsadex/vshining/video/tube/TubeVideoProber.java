/*
 * Accepts any URL that contains "tube8.com" and returns a probe result whose metadata uses that
 * URL as resInfoUrl and the current time in milliseconds as vid. ProbeResult.of receives 0 as its
 * second argument. Any other URL gives null.
 */
package com.ralsadex.vshining.video.tube;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

public class TubeVideoProber extends BaseUrlProber {

    @Override
    public ProbeResult probe(String url) {
        AppLogger.debug("XvideosVideoProber", "probeVideo url: %s", url);
        ProbeResult result = null;
        if (url.contains("tube8.com")) {
            VideoMeta meta = new VideoMeta(VideoSource.tube8);
            meta.vid = String.valueOf(System.currentTimeMillis());
            meta.resInfoUrl = url;
            AppLogger.debug("XvideosVideoProber", "probeVideo meta.vid: %s, videoinfoUrl: %s", meta.vid, meta.resInfoUrl);
            result = ProbeResult.of(meta, 0);
        }
        return result;
    }
}
