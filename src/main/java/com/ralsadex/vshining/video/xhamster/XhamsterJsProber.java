/*
 * Injects xhamster.js into the WebView on every page progress update, with no check for an earlier
 * injection, and at progress 0 also runs the script's probe_video(). If the script file cannot be
 * read, the error is logged and neither step happens.
 */
package com.ralsadex.vshining.video.xhamster;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;

import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class XhamsterJsProber extends JsInjector {
    @Override
    public void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);

        Context context = StorageHelper.getInstance().getContext();
        try {
            injectJs(context, view, "xhamster.js");
        } catch (IOException e) {
            AppLogger.error("JsProber", "read xhamster.js failed!");
            AppLogger.logException(e);
            return;
        }
        if (progress == 0) {
            view.loadUrl("javascript: probe_video();");
        }
    }
}
