/*
 * Matches a video in two steps. A view-page URL carrying the id in its i parameter is remembered
 * in urlByVid, and a later tracking-pixel URL whose url parameter names the same page produces the
 * VideoMeta. Each step on its own returns null, so the view page must be probed before its pixel
 * request.
 */
package com.ralsadex.vshining.video.liveleak;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.ralsadex.base.utils.net.UrlUtils;
import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.probe.BaseUrlProber;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.briteria.framework.log.AppLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class LiveleakVideoProber extends BaseUrlProber {

    private static final String TAG = "LiveleakVideoProber";

    /**
     * Keyed by vid; entries are only ever added, and a repeat view of the same id replaces the
     * stored page URL.
     */
    private Map<String, String> urlByVid = new HashMap<String, String>();

    private String extractVid(String url) {
        // Returns null for a null URL or one that doesn't start with the view path; the i value
        // itself may still be null when it is absent.
        if (url == null || !url.startsWith(VideoSource.liveleak.getDomainAuthority() + "/view?i=")) {
            return null;
        }
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter("i");
    }

    @Override
    public ProbeResult probe(String url) {
        AppLogger.info(TAG, "probeVideo url: %s", url);

        String vid = extractVid(url);
        if (!TextUtils.isEmpty(vid)) {
            AppLogger.info(TAG, "find vid: %s,  url: %s", vid, url);
            urlByVid.put(vid, url);
            return null;
        }

        if (!url.startsWith("http://pixel.quantserve.com/pixel;")) {
            return null;
        }

        if (!TextUtils.isEmpty(MimeTypeMap.getFileExtensionFromUrl(url))) {
            return null;
        }

        // the pixel url separates its parameters with ';', turn it into a regular query
        url = url.replaceFirst(";", "?").replaceAll(";", "&");
        // For example, "...pixel;a=1;url=x" becomes "...pixel?a=1&url=x".
        URL uri;
        try {
            uri = new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        vid = extractVid(UrlUtils.parseQuery(UrlUtils.getDecodedQuery(uri, "utf-8")).get("url"));
        if (TextUtils.isEmpty(vid)) {
            return null;
        }
        if (!urlByVid.containsKey(vid)) {
            return null;
        }

        VideoMeta meta = new VideoMeta(VideoSource.liveleak);
        meta.vid = vid;
        meta.resInfoUrl = urlByVid.get(vid);
        AppLogger.info(TAG, "probeVideo meta.vid: %s, videoinfoUrl: %s", meta.vid, meta.resInfoUrl);
        return ProbeResult.of(meta, 0);
    }

}
