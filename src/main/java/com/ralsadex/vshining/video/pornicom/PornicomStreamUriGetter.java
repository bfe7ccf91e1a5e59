/*
 * Fills a Video from a fetched watch page parsed with Jsoup. The first video element supplies the
 * poster, id, MIME type and source URL. The microdata meta tags inside the first "video_view"
 * element supply the title, width, height and bitrate. Fields the video already holds are kept,
 * and one resource is added. An IOException is thrown when the video tag, its type or src, or the
 * "video_view" node is missing.
 */
package com.ralsadex.vshining.video.pornicom;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.MediaType;
import com.ralsadex.vshining.video.AbstractStreamUriGetter;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.VideoSource;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PornicomStreamUriGetter extends AbstractStreamUriGetter {

    public PornicomStreamUriGetter(Context context) {
        super(context);
    }

    @Override
    protected void parseContent(String content, MediaType mediaType, Video video) throws IOException {
        // The base URI only affects absolute-URL lookups. attr below returns attribute values as
        // written.
        Document doc = Jsoup.parse(content, VideoSource.pornicom.getDomainAuthority());
        Elements elems = doc.getElementsByTag("video");
        if (elems == null || elems.isEmpty()) {
            throw new IOException("not found any video tags");
        }
        Element e = elems.first();
        // A thumbnail or vid set by earlier probing wins over the page values.
        if (TextUtils.isEmpty(video.thumbnailUrl)) {
            video.thumbnailUrl = e.attr("poster");
        }
        if (TextUtils.isEmpty(video.vid)) {
            video.vid = e.id();
        }

        // Type and src are read from the video element itself, not from any child source elements.
        String type = e.attr("type");
        String src = e.attr("src");
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(src)) {
            throw new IOException("cannot find mime or url");
        }
        int width = 0;
        int height = 0;
        int bitrate = 0;
        // A missing "video_view" node fails the whole parse even though the size and bitrate are
        // optional and default to 0.
        elems = doc.getElementsByClass("video_view");
        if (elems == null || elems.isEmpty()) {
            throw new IOException("not found any video_view class node");
        }
        Elements metas = elems.first().getElementsByTag("meta");
        if (metas != null) {
            // Later meta tags overwrite width, height and bitrate, but the title keeps the first
            // value, because it is only set while empty.
            for (Element meta : metas) {
                String prop = meta.attr("itemprop");
                if ("name".equals(prop)) {
                    if (TextUtils.isEmpty(video.title)) {
                        video.title = meta.attr("content");
                    }
                } else if ("width".equals(prop)) {
                    String val = meta.attr("content");
                    if (!TextUtils.isEmpty(val)) {
                        // "px" is stripped, so "480px" gives 480. A value that still fails to
                        // parse keeps the previous number.
                        val = val.replace("px", "");
                        try {
                            width = Integer.parseInt(val);
                        } catch (NumberFormatException e1) {}
                    }
                } else if ("height".equals(prop)) {
                    String val = meta.attr("content");
                    if (!TextUtils.isEmpty(val)) {
                        val = val.replace("px", "");
                        try {
                            height = Integer.parseInt(val);
                        } catch (NumberFormatException e1) {}
                    }
                } else if ("bitrate".equals(prop)) {
                    String val = meta.attr("content");
                    if (!TextUtils.isEmpty(val)) {
                        try {
                            bitrate = Integer.parseInt(val);
                        } catch (NumberFormatException e2) {}
                    }
                }
            }
        }

        MediaResource mr = new MediaResource(video);
        // Quality is bucketed from height: a height of 720 gives hd720 and 480 gives medium. A
        // zero height gives auto.
        mr.quality = (height > 0 ? PornicomJsBridge.qualityForHeight(height) : VideoQuality.auto);
        mr.url = src;
        mr.width = width;
        mr.height = height;
        mr.bitrate  = bitrate;
        mr.setMimeType(type);
        video.addResource(mr);
    }
}
