/*
 * Classifies URLs on m.pornhost.com. A malformed URL or another host gives null. A matching host
 * with no usable id gives ProbeResult.EMPTY. Otherwise the result is a VideoMeta carrying the id,
 * with the URL as resInfoUrl.
 */
package com.ralsadex.vshining.video.pornhost;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PornhostUrlProber extends BaseUrlProber {


    @Override
    public ProbeResult probe (String url) {
        AppLogger.debug("PornhostVideoProber", "probeVideo url: %s", url);
        URL urlObj;
        try {
            urlObj = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        if ("m.pornhost.com".equals(urlObj.getAuthority())) {
            String path = urlObj.getPath();
            Pattern pattern = Pattern.compile("/p-(\\d+)");
            Matcher matcher = pattern.matcher(path);
            // A path with "/p-" followed by digits is answered with EMPTY before the general digit
            // search runs.
            if (matcher.find()) {
                return ProbeResult.EMPTY;
            } else {
                // Group 1 is the first run of digits in the path, so "/12345/title" gives "12345".
                // A path with no digits gives EMPTY.
                pattern = Pattern.compile("\\-?(\\d+)");
                matcher = pattern.matcher(path);
                if (matcher.find()) {
                    String id = matcher.group(1);
                    VideoMeta meta = new VideoMeta(VideoSource.pornhost);
                    meta.vid = id;
                    meta.resInfoUrl = url;
                    return ProbeResult.of(meta, 0);
                }
                return ProbeResult.EMPTY;
            }
        }
        return null;
    }

}
