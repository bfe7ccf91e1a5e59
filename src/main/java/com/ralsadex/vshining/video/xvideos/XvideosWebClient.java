/*
 * Each page-progress callback injects the bundled xvideos.js into the WebView. For progress 0 it
 * then invokes the script's single-video probe, and for progress 1 its multi-video probe; answers
 * arrive through the JS bridge. When the script cannot be read, the callback returns without
 * probing.
 */
package com.ralsadex.vshining.video.xvideos;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class XvideosWebClient extends JsInjector {
    @Override
    public void onPageProgress(WebView webView, String url, int progress) {
        super.onPageProgress(webView, url, progress);

        final Context context = StorageHelper.getInstance().getContext();

        try {
            // Injection happens on every callback ahead of the switch, so the script is loaded
            // again each time progress is reported.
            injectJs(context, webView, "xvideos.js");
        } catch (IOException e) {
            AppLogger.logWarning("JsProber", "read xvideos.js failed!");
            AppLogger.logException(e);
            return;
        }

        // Progress values other than 0 and 1 only inject the script.
        switch (progress) {
            case 0:
                webView.loadUrl("javascript: probe_video();");
                break;
            case 1:
                webView.loadUrl("javascript: probe_multi_videos();");
                break;
            default:
                break;
        }
    }
}
