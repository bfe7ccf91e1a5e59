/*
 * Injects pornhost.js into the WebView on every progress callback and calls the page's
 * probe_video() function only when progress is 0. A failed read of the script is logged, and the
 * page is left as it is.
 */
package com.ralsadex.vshining.video.pornhost;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class PornhostProbeClient extends JsInjector {

    @Override
    public void onPageProgress (WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);
        Context context = StorageHelper.getInstance().getContext();
        try {
            injectJs(context, view, "pornhost.js");
            if (progress == 0) {
                view.loadUrl("javascript: probe_video();");
            }
        } catch (IOException e) {
            AppLogger.warn("JsProber", "read pornhost.js failed!");
            AppLogger.logError(e);
        }
    }

}
