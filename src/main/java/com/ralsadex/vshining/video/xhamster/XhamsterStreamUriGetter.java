/*
 * Fills a xhamster Video from watch page HTML that AbstractStreamUriGetter hands to parseContent,
 * parsed with Jsoup. Steps run in a fixed order: title, resInfoUrl fallback, duration, thumbnail,
 * vid, then download links. Fields that already hold a value are kept, except title, which is
 * always replaced. A missing required element aborts with an IOException, so resources are added
 * only after every earlier check has passed.
 */
package com.ralsadex.vshining.video.xhamster;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.squareup.okhttp.MediaType;
import com.ralsadex.mime.MimeTypes;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.briteria.framework.log.AppLogger;

public class XhamsterStreamUriGetter extends AbstractStreamUriGetter {
    public XhamsterStreamUriGetter(Context context) {
        super(context);
    }

    @Override
    protected void parseContent(String content, MediaType response, Video video) throws IOException {
        Document document = Jsoup.parse(content, VideoSource.xhamster.getDomainAuthority());
        video.title = document.title();
        // Without a resInfoUrl, the watch link is used as the resource info URL.
        if (TextUtils.isEmpty(video.resInfoUrl)) {
            video.resInfoUrl = video.watchLink;
        }

        // Duration comes from a child whose class attribute is exactly "time" inside an element of
        // class "other". The inner break stops at the first such child, but the outer loop
        // continues, so the last matching "other" element wins. No "other" element at all fails
        // the parse, while "other" elements with no "time" child just leave duration empty.
        if (TextUtils.isEmpty(video.duration)) {
            Elements elements = document.getElementsByClass("other");
            if (elements == null || elements.isEmpty()) {
                throw new IOException("cannot find duration");
            }

            for (int i = 0; i < elements.size(); i++) {
                Elements clsElements = elements.get(i).children();
                for (int j = 0; j < clsElements.size(); j++) {
                    Element clsElement = clsElements.get(j);
                    if ("time".equals(clsElement.className())) {
                        video.duration = clsElement.text();
                        break;
                    }
                }
            }
        }

        // The video_thumb element is required even when thumbnailUrl and vid are already set; its
        // absence fails the parse.
        Element thumbElement = document.getElementById("video_thumb");
        if (thumbElement == null) {
            throw new IOException("cannot find thumbnail");
        }

        if (TextUtils.isEmpty(video.thumbnailUrl)) {
            // Takes the src of the first child whose src attribute is non-empty.
            Elements imageElements = thumbElement.children();
            for (int i = 0; i < imageElements.size(); i++) {
                Element imageElement = imageElements.get(i);
                String dataUrl = imageElement.attr("src");
                if (!TextUtils.isEmpty(dataUrl)) {
                    video.thumbnailUrl = dataUrl;
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(video.vid)) {
            if (TextUtils.isEmpty(thumbElement.attr("href"))) {
                throw new IOException("cannot find vid");
            }
            try {
                final String href = thumbElement.attr("href");
                // For an href ending ".../videos/12345.html", vid is "12345". If the last '.'
                // comes before the last '/', substring throws and the error is reported as "cannot
                // find vid".
                video.vid = href.substring(href.lastIndexOf('/') + 1, href.lastIndexOf('.'));
            } catch (Exception e) {
                throw new IOException("cannot find vid");
            }
        }

        // Download links are the elements of class "play"; at least one must exist or the parse
        // fails.
        Elements videoUrlMapElements = document.getElementsByClass("play");
        if (videoUrlMapElements == null || videoUrlMapElements.isEmpty()) {
            throw new IOException("cannot find download url");
        }

        String[] videoNames = {"Low", "High", "Mid"};
        int videoNameIndex = 0;
        for (int i = 0; i < videoUrlMapElements.size(); i++) {
            Element videoUrlElement = videoUrlMapElements.get(i);
            String downloadUrl = videoUrlElement.attr("href");
            if (!TextUtils.isEmpty(downloadUrl)) {
                final String clsStr = videoUrlElement.className();
                // className() returns the whole class attribute, so an element whose classes
                // include text containing "thumb", such as "play thumb", is skipped.
                if (TextUtils.isEmpty(clsStr) || !clsStr.contains("thumb")) {
                    String downloadExt = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                    if (TextUtils.isEmpty(downloadExt)) {
                        downloadExt = "mp4";
                    }
                    final MediaResource resource = new MediaResource(video);
                    resource.ext = downloadExt;
                    String mimeType = MimeTypes.getMimeType(resource.ext);
                    if (TextUtils.isEmpty(mimeType)) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(resource.ext);
                    }
                    resource.setMimeType(mimeType);
                    resource.url = downloadUrl;
                    // Naming follows the same rule as XhamsterJsBridge.parseVideo. "=480k" in the
                    // URL gives "480p"; otherwise the names Low, High and Mid are used in order.
                    // Any exception falls back to "Low" with auto quality.
                    try {
                        Pattern pattern = Pattern.compile("=(\\d+)k");
                        Matcher matcher = pattern.matcher(downloadUrl);
                        if (matcher.find()) {
                            final String res = matcher.group().replace("=", "").replace("k", "");
                            resource.name = res + "p";
                            resource.quality = VideoQuality.preferQualityForScreen(Integer.parseInt(res), 0);
                        } else if (videoNameIndex < videoNames.length) {
                            resource.name = videoNames[videoNameIndex++];
                            resource.quality = VideoQuality.auto;
                        }
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        resource.name = videoNames[0];
                        resource.quality = VideoQuality.auto;
                    }
                    video.addResource(resource);
                }
            }
        }

    }
}
