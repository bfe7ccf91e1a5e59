/*
 * After each page-progress callback, injects the bundled script for this source into the WebView
 * and runs one of its probe functions. The type argument chooses which function runs.
 */
package com.ralsadex.vshining.video.pornicom;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class PornicomProber extends JsInjector {

    @Override
    public void onPageProgress(WebView view, final String url, int type) {
        super.onPageProgress(view, url, type);
        Context context = StorageHelper.getInstance().getContext();
        try {
            injectJs(context, view, "pornicom.js");
        } catch (IOException e) {
            AppLogger.error("JsProber", "read pornicom.js failed!");
            AppLogger.logException(e);
            return;
        }
        if (type == 0) {
            view.loadUrl("javascript: probe_video();");
        } else if (type == 1) {
            view.loadUrl("javascript: probe_multi_videos();");
        }
    }
}
