/*
 * Injects liveleak.js on each page progress callback, then starts a probe: progress 0 calls
 * probe_video, progress 1 calls probe_multi_videos, and any other value only injects the script.
 */
package com.ralsadex.vshining.video.liveleak;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class LiveleakWebClient extends JsInjector {

    @Override
    public void onPageProgress(WebView webView, String url, int progress) {
        super.onPageProgress(webView, url, progress);

        Context context = StorageHelper.getInstance().getContext();
        try {
            injectJs(context, webView, "liveleak.js");
        } catch (IOException e) {
            AppLogger.warn("JsProber", "read liveleak.js failed!");
            AppLogger.logException(e);
            // When the script can't be read, neither probe function is called.
            return;
        }

        if (progress == 0) { // auto probe one video
            webView.loadUrl("javascript: probe_video();");
        } else if (progress == 1) { // probe all videos on the page
            webView.loadUrl("javascript: probe_multi_videos();");
        }
    }
}
