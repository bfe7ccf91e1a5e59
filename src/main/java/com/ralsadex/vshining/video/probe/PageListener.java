/*
 * Receives a WebView page's load progress for a given URL.
 */
package com.ralsadex.vshining.video.probe;

import android.webkit.WebView;

public interface PageListener {
    void onPageProgress(WebView webView, String url, int progress);
}
