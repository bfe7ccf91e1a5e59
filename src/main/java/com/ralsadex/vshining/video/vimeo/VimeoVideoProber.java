/*
 * Classifies a URL by its path when its authority exactly equals the Vimeo domain; other hosts and
 * malformed URLs give null. The path "/ondemand/collections" gives ProbeResult.EMPTY. Every other
 * path gives a result for its metadata, with 0 or 1 as the second argument depending on which
 * pattern matches first.
 */
package com.ralsadex.vshining.video.vimeo;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class VimeoVideoProber extends BaseUrlProber {

    /**
     * The patterns are run with find and anchored only at the start, so a path such as
     * "/123/extra" still matches ID_PATTERN.
     */
    private final Pattern OUTRO_PATTERN = Pattern.compile("^/(\\d+)/_outro$");
    private final Pattern ID_PATTERN = Pattern.compile("^/(\\d+)");
    private final Pattern CHANNEL_PATTERN = Pattern.compile("^/channels/(\\w+)/(\\d+)");
    private final Pattern ONDEMAND_PATTERN = Pattern.compile("^/ondemand/(\\w+).*");
    private final Pattern DISCOVER_PATTERN = Pattern.compile("^/ondemand/discover/.*");


    @Override
    public ProbeResult probe(String url) {
        ProbeResult result = null;
        AppLogger.debug("VimeoVideoProber", "probeVideo url: %s", url);
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return result;
        }

        String path = u.getPath();
        String domain = VideoSource.vimeo.getDomain();
        if (domain.equals(u.getAuthority())) {
            if ("/ondemand/collections".equals(path)) {
                result = ProbeResult.EMPTY;
            } else {
                VideoMeta meta = new VideoMeta(VideoSource.vimeo);
                meta.resInfoUrl = url;
                if (OUTRO_PATTERN.matcher(path).find()) {
                    result = ProbeResult.of(meta, 0);
                } else if (ID_PATTERN.matcher(path).find()) {
                    result = ProbeResult.of(meta, 0);
                } else if (CHANNEL_PATTERN.matcher(path).find()) {
                    result = ProbeResult.of(meta, 0);
                } else if (DISCOVER_PATTERN.matcher(path).find()) {
                    result = ProbeResult.of(meta, 1);
                } else if (ONDEMAND_PATTERN.matcher(path).find()) {
                    result = ProbeResult.of(meta, 0);
                } else {
                    result = ProbeResult.of(meta, 1);
                }
            }
        }
        return result;
    }
}
