/*
 * JsBridge.onVideoProbed always passes resolved as true when video is non-null and false when it
 * is null.
 */
package com.ralsadex.vshining.video;

/**
 * Receives what a page's JS bridge resolved. url is the page URL as the page reports it; video is
 * null when nothing was found, and resolved tells whether the probed page still counts as a video.
 * Called on the WebView's JavaBridge thread.
 */
public interface ProbeSession {
    void onVideoResolved(String url, Video video, boolean resolved);
}
