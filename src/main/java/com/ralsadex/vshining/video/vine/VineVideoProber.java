/*
 * Claims any URL that starts with the Vine domain authority and returns a ProbeResult with an
 * empty Vine VideoMeta and 0; any other URL yields null.
 */
package com.ralsadex.vshining.video.vine;

import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;

import com.briteria.framework.log.AppLogger;

public class VineVideoProber extends BaseUrlProber {

    @Override
    public ProbeResult probe(String url) {
        AppLogger.debug("VineVideoProber", "probeVideo url: %s", url);

        ProbeResult probeResult = null;

        // This is a plain string prefix test with no URL parsing, so a malformed URL cannot throw
        // here.
        if (url.startsWith(VideoSource.vine.getDomainAuthority())) {
            final VideoMeta videoMeta = new VideoMeta(VideoSource.vine);
            probeResult = ProbeResult.of(videoMeta, 0);
        }

        return probeResult;
    }
}
