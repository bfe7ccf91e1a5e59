/*
 * Recognises play-page URLs for this source and returns a VideoMeta whose vid is the numeric id
 * from the path. URLs with a file extension, a malformed form, another authority or a path that
 * does not match give null.
 */
package com.ralsadex.vshining.video.pornicom;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PornicomUrlMatcher extends BaseUrlProber {

    /**
     * The pattern is anchored at both ends, so the whole path must match.
     * "/videos/123456/some-title/play" gives the vid "123456". The id must be 5 to 20 digits.
     */
    final Pattern urlPattern = Pattern.compile("^/videos/([0-9]{5,20})/([a-zA-Z0-9-_]+)/play$");

    @Override
    public ProbeResult probe(String url) {
        // Any URL with a file extension, such as a direct ".mp4" stream link, is rejected before
        // the URL is parsed.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(ext)) { // urls with a file extension are skipped
            return null;
        }
        URL purl = null;
        try {
            purl = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        // The authority includes any port, so the URL must match the domain string exactly.
        if (!VideoSource.pornicom.getDomain().equals(purl.getAuthority())) {
            return null;
        }
        // getPath excludes the query, so query parameters do not affect the match.
        String path = purl.getPath();
        Matcher matcher = urlPattern.matcher(path);
        if (matcher.find()) {
            final String vid = matcher.group(1);
            VideoMeta meta = new VideoMeta(VideoSource.pornicom);
            meta.vid = vid;
            meta.resInfoUrl = url;
            return ProbeResult.of(meta, 0);
        }
        return null;
    }
}
