package com.ralsadex.vshining.video.vine;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;

import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class VineJsProber extends JsInjector {
    @Override
    public void onPageProgress(WebView view, String url, int progress) {
        super.onPageProgress(view, url, progress);

        // vine.js is injected on every progress update for URLs not yet reported as injected.
        // probe_video() runs only at progress 0, and a failed script read skips it.
        if (!matchesInjectedUrl(url)) {
            Context context = StorageHelper.getInstance().getContext();
            try {
                injectJs(context, view, "vine.js");
            } catch (IOException e) {
                AppLogger.error("JsProber", "read vine.js failed!");
                AppLogger.logException(e);
                return;
            }
            AppLogger.info("JsProber", "vn start inject js...");
            if (progress == 0) {
                view.loadUrl("javascript: probe_video();");
            }
        }
    }
}
