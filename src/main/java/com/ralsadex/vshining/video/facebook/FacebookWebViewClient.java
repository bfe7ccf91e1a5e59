/*
 * Injects facebook.js into a WebView while a page loads, then calls a probe function in it chosen
 * by the progress value.
 */
package com.ralsadex.vshining.video.facebook;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class FacebookWebViewClient extends JsInjector {

    @Override
    public void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);

        // A page that already reported its injection gets no second one.
        if (matchesInjectedUrl(url)) {
            return;
        }

        Context context = StorageHelper.getInstance().getContext();
        try {
            injectJs(context, view, "facebook.js");
        } catch (IOException e) {
            AppLogger.warn("JsProber", "read facebook.js failed!");
            AppLogger.logException(e);
            return;
        }

        AppLogger.info("JsProber", "fb start inject js...");
        // Progress 0 runs probe_video and progress 1 runs probe_multi_videos. Any other value
        // leaves the script injected but not called. If the script cannot be read, no probe
        // starts.
        if (progress == 0) {
            view.loadUrl("javascript: probe_video();");
        } else if (progress == 1) {
            view.loadUrl("javascript: probe_multi_videos();");
        }
    }
}
