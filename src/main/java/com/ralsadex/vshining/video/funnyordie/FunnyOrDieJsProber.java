/*
 * Injects funnyordie.js into the WebView on each page-progress callback. It then calls probe_video
 * for progress 0 or probe_multi_videos for progress 1, the same 0 and 1 that FunnyOrDieVideoProber
 * passes to ProbeResult.of for video and feed pages.
 */
package com.ralsadex.vshining.video.funnyordie;

import android.content.Context;
import android.webkit.WebView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.vshining.video.probe.JsInjector;
import com.briteria.framework.log.AppLogger;

import java.io.IOException;

public class FunnyOrDieJsProber extends JsInjector {

  @Override
  public void onPageProgress(WebView view, String url, int progress) {
    super.onPageProgress(view, url, progress);
    Context context = StorageHelper.getInstance().getContext();
    try {
      // If the script cannot be read, neither probe function is called.
      injectJs(context, view, "funnyordie.js");
    } catch (IOException e) {
      AppLogger.warn("JsProber", "read funnyordie.js failed!");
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
