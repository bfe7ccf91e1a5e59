/*
 * Injects the bundled vimeo.js script into the WebView on every progress callback and then
 * triggers the matching probe function. Progress 0 calls probe_video, progress 1 calls
 * probe_multi_videos, and any other value only injects the script. If reading the script fails,
 * the failure is logged and no probe function is called.
 */
package com.ralsadex.vshining.video.vimeo;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class VimeoJsProber extends JsInjector {

    @Override
    public void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);
        Context context = StorageHelper.getInstance().getContext();
        try {
            injectJs(context, view, "vimeo.js");
        } catch (IOException e) {
            AppLogger.warn("JsProber", "read vimeo.js failed!");
            AppLogger.logException(e);
            return;
        }

        if (progress == 0) {
            view.loadUrl("javascript: probe_video();");
        } else if (progress == 1) {
            view.loadUrl("javascript: probe_multi_videos();");
        }
    }
}
