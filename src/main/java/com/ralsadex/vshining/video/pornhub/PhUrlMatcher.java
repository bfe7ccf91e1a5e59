/*
 * Recognises watch-page URLs for this source and returns a VideoMeta whose vid is the viewkey
 * query value. Any other URL, or one that is malformed, gives null.
 */
package com.ralsadex.vshining.video.pornhub;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhUrlMatcher extends BaseUrlProber {

    /**
     * The pattern is anchored at the start but not the end, so the viewkey must be the first query
     * parameter while anything may follow it. The key must be 6 to 30 letters, digits, dashes or
     * underscores.
     */
    final Pattern urlPattern = Pattern.compile("^/view_video.php\\?viewkey=([a-zA-Z0-9-_]{6,30})");

    @Override
    public ProbeResult probe(String url) {
        URL purl = null;
        try {
            purl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        // getAuthority includes any port, so the URL must match the source's domain string
        // exactly, with no other subdomain or explicit port.
        if (!VideoSource.pornhub.getDomain().equals(purl.getAuthority())) {
            return null;
        }
        // getFile returns the path plus the query, which the pattern needs because the key sits in
        // the query.
        String file = purl.getFile();
        Matcher matcher = urlPattern.matcher(file);
        if (matcher.find()) {
            final String vid = matcher.group(1);
            VideoMeta meta = new VideoMeta(VideoSource.pornhub);
            meta.vid = vid;
            meta.resInfoUrl = url;
            return ProbeResult.of(meta, 0);
        }
        return null;
    }
}
