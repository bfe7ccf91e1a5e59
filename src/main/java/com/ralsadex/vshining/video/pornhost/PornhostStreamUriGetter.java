/*
 * Fills a Video from a downloaded pornhost page parsed with Jsoup. The title is always taken from
 * the page. resInfoUrl, thumbnail, duration and vid are filled only where they are still empty.
 * One MediaResource is added for each player child whose src path contains "videos". A missing
 * player or details block, a player with no children, or a malformed src ends parsing with an
 * IOException.
 */
package com.ralsadex.vshining.video.pornhost;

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
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** pornhost - download steam Uri Getter */
public class PornhostStreamUriGetter extends AbstractStreamUriGetter {

    /**
     * @param context context
     */
    public PornhostStreamUriGetter (Context context) {
        super(context);
    }

    /**
     * parse the page Elements in a jsoup document
     *
     * @param content source html page
     * @param resp    response
     * @param vm      target video, output
     * @throws java.io.IOException if the player, details or download urls cannot be found
     */
    @Override
    protected void parseContent (String content, MediaType resp, Video vm) throws IOException {
        Document document = Jsoup.parse(content, VideoSource.pornhost.getDomainAuthority());
        // The title is overwritten unconditionally and before any check that can throw, so it
        // stays set even when parsing fails later.
        vm.title = document.title();

        if (TextUtils.isEmpty(vm.resInfoUrl)) {
            vm.resInfoUrl = vm.watchLink;
        }

        Element player = document.getElementById("ts_videoplayer");
        // Without the ts_videoplayer element there is nothing to download, so parsing stops before
        // any resource is added.
        if (player == null) {
            throw new IOException("cannot find download url");
        }

        if (TextUtils.isEmpty(vm.thumbnailUrl)) {
            vm.thumbnailUrl = player.attr("poster");
        }

        // Each child of video-details whose text contains "Length:" overwrites the duration, so
        // the last such child wins. For "Length: 12:34" the text after the first colon, once
        // trimmed, gives "12:34".
        if (TextUtils.isEmpty(vm.duration)) {
            Element videoDetails = document.getElementById("video-details");
            if (videoDetails != null) {
                Elements details = videoDetails.children();
                for (int i = 0; i < details.size(); i++) {
                    final String txt = details.get(i).text();
                    if (!TextUtils.isEmpty(txt) && txt.contains("Length:")) {
                        int pos0 = txt.indexOf(':');
                        int pos1 = txt.length();
                        vm.duration = txt.substring(pos0 + 1, pos1).trim();
                    }
                }
            } else {
                throw new IOException("cannot find duration");
            }
        }

        // video-details is looked up again because it is required even when the duration was
        // already known. It supplies the vid through its data-id attribute.
        Element videoDetails = document.getElementById("video-details");
        if (videoDetails == null) {
            throw new IOException("cannot find vid");
        }
        if (TextUtils.isEmpty(vm.vid)) {
            vm.vid = videoDetails.attr("data-id");
        }

        Elements playerChildren = player.children();
        if (playerChildren == null || playerChildren.isEmpty()) {
            throw new IOException("cannot find download url");
        } else {
            for (int i = 0; i < playerChildren.size(); i++) {
                Element source = playerChildren.get(i);
                String url = source.attr("src");
                URL urlObj;
                // Jsoup's attr returns "" for a child without src, and that also fails here. One
                // bad source therefore fails the whole parse instead of being skipped, and
                // resources added before it stay on the Video.
                try {
                    urlObj = new URL(url);
                } catch (MalformedURLException e) {
                    throw new IOException("cannot find download url");
                }
                String path = urlObj.getPath();
                // Sources whose path lacks "videos" are skipped without any error.
                if (!TextUtils.isEmpty(path) && path.contains("videos")) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    if (TextUtils.isEmpty(extension)) {
                        extension = "mp4";
                    }
                    MediaResource mr = new MediaResource(vm);
                    mr.ext = extension;
                    String mime = MimeTypes.getMimeType(mr.ext);
                    if (TextUtils.isEmpty(mime)) {
                        mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mr.ext);
                    }
                    mr.setMimeType(mime);
                    mr.url = url;
                    // Quality is read only from the part of the path from mobile_mp4 onward, so
                    // "hd" or "sd" earlier in the path is ignored. For example,
                    // "/videos/mobile_mp4/hd/x.mp4" gives hd720. Paths without mobile_mp4 get
                    // auto.
                    if (path.contains("mobile_mp4")) {
                        path = path.substring(path.indexOf("mobile_mp4"), path.length());
                        if (path.contains("hd")) {
                            mr.quality = VideoQuality.hd720;
                        } else if (path.contains("sd")) {
                            mr.quality = VideoQuality.medium;
                        } else {
                            mr.quality = VideoQuality.small;
                        }
                    } else {
                        mr.quality = VideoQuality.auto;
                    }
                    vm.addResource(mr);
                }
            }
        }
    }

}
