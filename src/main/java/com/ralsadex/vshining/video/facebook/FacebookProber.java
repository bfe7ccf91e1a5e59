/*
 * Decides whether a URL is a Facebook page that may hold a video and builds a VideoMeta for it. A
 * non-php extension, a malformed URL or another host yields null. Otherwise the video id comes
 * from a story or video link; if neither pattern matches, the result asks for the page itself to
 * be probed.
 */
package com.ralsadex.vshining.video.facebook;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookProber extends BaseUrlProber {
    /**
     * Group 1 captures the digits after story_fbid= or v=. For example,
     * /story.php?story_fbid=42&id=7 gives vid 42.
     */
    final Pattern storyPattern = Pattern.compile("/story.php\\?.*story_fbid=(\\d+).*");
    final Pattern videoPattern = Pattern.compile("/video.php\\?.*v=(\\d+).*");

    @Override
    public ProbeResult probe(String url) {
        AppLogger.verbose("FaceBookVideoProber", "probeVideo url: %s", url);

        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // getFileExtensionFromUrl ignores the query, so video.php?v=1 gives php and passes, while
        // a link ending in .mp4 is rejected.
        if (!TextUtils.isEmpty(ext) && !"php".equals(ext)) {
            return null;
        }

        URL pageUrl;
        try {
            pageUrl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }

        // The authority must equal the source's domain exactly, including any port.
        if (!VideoSource.facebook.getDomain().equals(pageUrl.getAuthority())) {
            return null;
        }

        VideoMeta meta;
        meta = new VideoMeta(VideoSource.facebook);
        meta.resInfoUrl = url;
        Matcher matcher = storyPattern.matcher(url);
        if (matcher.find()) {
            meta.vid = matcher.group(1);
            return ProbeResult.of(meta, 0);
        } else {
            matcher = videoPattern.matcher(url);
            if (matcher.find()) {
                meta.vid = matcher.group(1);
                return ProbeResult.of(meta, 0);
            } else {
                // no video id in the url, the page has to be probed for its videos
                return ProbeResult.of(meta, 1);
            }
        }
    }
}
