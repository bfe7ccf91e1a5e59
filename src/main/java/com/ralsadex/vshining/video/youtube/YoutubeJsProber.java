/*
 * Runs the page's video probe script in a WebView. On each progress callback the bundled script is
 * read and injected through JsInjector, and probe_video is called only when progress is 0.
 */
package com.ralsadex.vshining.video.youtube;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class YoutubeJsProber extends JsInjector {

    /**
     * Injects youtube.js on every progress callback, then probes the watch page at progress 0.
     */
    @Override
    public void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);
        Context context = StorageHelper.getInstance().getContext();
        try {
            injectJs(context, view, "youtube.js");
        } catch (IOException e) {
            AppLogger.warn("JsProber", "read youtube.js failed!");
            AppLogger.logException(e);
            // When the script cannot be read, the probe call is skipped for this callback, and the
            // next progress callback tries the read again.
            return;
        }

        if (progress == 0) {
            view.loadUrl("javascript: probe_video();");
        }
    }
}
