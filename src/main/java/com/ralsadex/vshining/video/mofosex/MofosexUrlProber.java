/*
 * Recognises mofosex video page URLs. The URL's authority must equal the mofosex domain, and the
 * whole URL must start with the domain authority plus "/videos/". The first run of digits then
 * becomes the vid. Malformed URLs, other URLs and URLs with no digits all give null.
 */
package com.ralsadex.vshining.video.mofosex;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MofosexUrlProber extends BaseUrlProber {

    private final Pattern digitPattern = Pattern.compile("\\d+");

    @Override
    public ProbeResult probe (String url) {
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        boolean validDomain = VideoSource.mofosex.getDomain().equals(urlObj.getAuthority());
        if (validDomain && url.startsWith(VideoSource.mofosex.getDomainAuthority() + "/videos/")) {
            // The digit search runs over the whole URL string, not just the path. For example, if
            // the only digits are "123" in ".../videos/clip-123", the vid is "123".
            Matcher matcher = digitPattern.matcher(url);
            if (matcher.find()) {
                VideoMeta meta = new VideoMeta(VideoSource.mofosex);
                meta.vid = matcher.group();
                meta.resInfoUrl = url;
                return ProbeResult.of(meta, 0);
            }
        }
        return null;
    }

}
