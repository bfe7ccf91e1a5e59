/*
 * Recognises xhamster mobile movie URLs. A URL on authority m.xhamster.com whose path matches
 * /movies/<digits>/ yields a ProbeResult with a VideoMeta holding that number as vid and the full
 * URL as resInfoUrl. Other paths on that authority give ProbeResult.EMPTY, while malformed URLs
 * and other hosts give null.
 */
package com.ralsadex.vshining.video.xhamster;

import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.briteria.framework.log.AppLogger;

public class XhamsterVideoProber extends BaseUrlProber {

    /**
     * The pattern is anchored at the path start and needs a trailing slash:
     * "/movies/4567/clip.html" gives vid "4567", but "/movies/4567" does not match.
     */
    private final String moviePathRegex = "^/movies/(\\d+)/";

    @Override
    public ProbeResult probe(String url) {
        AppLogger.debug("XhamsterVideoProber", "probeVideo url: %s", url);
        ProbeResult probeResult = null;
        URL mUrl;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        if ("m.xhamster.com".equals(mUrl.getAuthority())) {
            final String path = mUrl.getPath();
            final Pattern pattern = Pattern.compile(moviePathRegex);
            final Matcher matcher = pattern.matcher(path);
            if (matcher.find()) {
                final String vid = matcher.group(1);
                final VideoMeta videoMeta = new VideoMeta(VideoSource.xhamster);
                videoMeta.vid = vid;
                videoMeta.resInfoUrl = url;
                probeResult = ProbeResult.of(videoMeta, 0);
            } else {
                probeResult = ProbeResult.EMPTY;
            }
        }

        return probeResult;
    }
}
