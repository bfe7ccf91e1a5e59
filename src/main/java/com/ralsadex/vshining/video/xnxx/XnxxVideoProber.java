/*
 * Accepts watch-page URLs and wraps each in a VideoMeta whose resInfoUrl is the page itself, for
 * later stream lookup; any other URL returns null.
 */
package com.ralsadex.vshining.video.xnxx;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

public class XnxxVideoProber extends BaseUrlProber {
    @Override
    public ProbeResult probe(String url) {
        AppLogger.logVerbose("XnxxVideoProberextends", "probeVideo url: %s", url);
        // This is a plain substring test, so the pattern may appear anywhere in the URL.
        if (!url.contains("xnxx.com/video")) {
            return null;
        }

        // The id is the current time in milliseconds, so probing the same URL twice gives
        // different ids.
        String vid = String.valueOf(System.currentTimeMillis());
        VideoMeta meta = new VideoMeta(VideoSource.xnxx);
        meta.vid = vid;
        meta.resInfoUrl = url;
        AppLogger.logVerbose("XnxxVideoProberextends", "probeVideo meta.vid: %s, videoinfoUrl: %s", meta.vid, meta.resInfoUrl);
        return ProbeResult.of(meta, 0);
    }
}
