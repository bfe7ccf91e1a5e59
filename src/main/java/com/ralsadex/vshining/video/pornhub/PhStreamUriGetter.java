/*
 * Fills a Video from a fetched watch page by scanning its HTML for inline script variables that
 * hold one stream URL per height. parseContent is the hook the base class calls. A response whose
 * content type is not HTML is rejected with an IOException. Otherwise each height found adds a
 * resource, and a page with none of them leaves the video without resources and raises no error.
 */
package com.ralsadex.vshining.video.pornhub;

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
import com.briteria.framework.log.AppLogger;

import java.io.IOException;
import java.util.Locale;

public class PhStreamUriGetter extends AbstractStreamUriGetter {
    private static final String TAG = "PhStreamUriGetter";
    public PhStreamUriGetter(Context context) {
        super(context);
    }

    /**
     * Uses the same buckets as the JS bridge. The heights scanned here map to hd1080, hd720,
     * medium and small.
     */
    private VideoQuality qualityForHeight(int height) {
        return height >= 1080 ? VideoQuality.hd1080 :
                height >= 720 ? VideoQuality.hd720 :
                        height >= 480 ? VideoQuality.medium : VideoQuality.small ;
    }

    /**
     * The MIME type must be exactly "text/html", as derived by mediaTypeToMime. Anything else,
     * including a null result, throws.
     */
    private void parseHtmlContent(String content, MediaType mediaType, Video video) throws IOException {
        AppLogger.debug(TAG, "parseHtml");
        final String mime = mediaTypeToMime(mediaType);
        if(!"text/html".equals(mime)) {
            throw new IOException("unknown content type " + mediaType);
        }
        if (AppLogger.isDebugEnabled()) {
            debugContent(VideoSource.pornhub, content, "html");
        }
        extractStreams(content, video);
    }

    // Stream urls are embedded in the page as "var player_quality_<height>p = '<url>';"
    private void extractStreams(String content, Video video) {
        // Heights are checked from highest to lowest, so resources are added in descending
        // quality. Only the first occurrence of each variable is read.
        final int[] heights = new int[] { 1080, 720, 480,  240 };
        for (int i=0; i<heights.length; i++) {
            final int height = heights[i];
            // The key includes the opening quote, for example "var player_quality_720p = '". Any
            // difference in spacing means that height is not found.
            final String key = String.format(Locale.US, "var player_quality_%dp = '", height);
            int pos = content.indexOf(key);
            if (pos >= 0) {
                pos += key.length();
                // The URL runs up to the first "';" after the key. Without that terminator the
                // height is skipped.
                final int last = content.indexOf("';", pos);
                if (last >= 0) {
                    final String url = content.substring(pos, last);
                    if (!TextUtils.isEmpty(url)) {
                        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                        // HLS playlists are skipped
                        if (!"m3u8".equals(ext)) {
                            if(TextUtils.isEmpty(ext)) {
                                ext = "mp4";
                            }
                            MediaResource mr = new MediaResource(video);
                            mr.name = height + "p";
                            mr.quality = qualityForHeight(height);
                            mr.url = url;
                            mr.ext = ext;
                            String mime = MimeTypes.getMimeType(mr.ext);
                            if (TextUtils.isEmpty(mime)) {
                                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mr.ext);
                            }
                            mr.setMimeType(mime);

                            video.addResource(mr);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void parseContent(String content, MediaType mediaType, Video video) throws IOException {
        parseHtmlContent(content, mediaType, video);
    }
}
