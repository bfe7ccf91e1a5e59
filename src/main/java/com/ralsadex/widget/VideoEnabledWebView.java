/*
 * Adds nothing to WebView and only exposes the (Context, AttributeSet) constructor that layout
 * inflation calls.
 */
package com.ralsadex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browser's WebView; full-screen video is handled by VideoEnabledChromeClient.
 */
public class VideoEnabledWebView extends WebView {
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
