/*
 * Forwards the WebView's custom-view, progress, title and prompt events to one
 * VideoChromeCallback. It tracks in a flag whether a custom view is currently shown. onBackPressed
 * reads that flag to decide whether Back hides the video or is left to the caller.
 */
package com.ralsadex.widget;

import android.app.Activity;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that hands the page's events to a VideoChromeCallback and remembers whether a
 * full-screen video (custom) view is showing, so that Back can close it first.
 */
public class VideoEnabledChromeClient extends WebChromeClient {

    /**
     * The callback is called without null checks, so the constructor must receive a non-null
     * implementation.
     */
    public interface VideoChromeCallback {
        void onHideCustomView();

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

        void onProgressChanged(WebView view, int progress);

        void onReceivedTitle(WebView view, String title);

        boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);
    }

    private final VideoChromeCallback callback;
    private View loadingView;
    private boolean fullscreen;

    /**
     * The activity argument is not stored or used.
     */
    public VideoEnabledChromeClient(Activity activity, VideoChromeCallback callback) {
        this.callback = callback;
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Falls back to the platform's default progress view until setLoadingView supplies one.
        return loadingView != null ? loadingView : super.getVideoLoadingProgressView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        fullscreen = true;
        callback.onShowCustomView(view, customViewCallback);
    }

    @Override
    public void onHideCustomView() {
        fullscreen = false;
        callback.onHideCustomView();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        callback.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        callback.onReceivedTitle(view, title);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Under the WebChromeClient contract, returning true means the callback handles the prompt
        // and must confirm or cancel result itself.
        return callback.onJsPrompt(view, url, message, defaultValue, result);
    }

    /**
     * Closes the full-screen video if one is showing.
     *
     * @return true when Back was used for that
     */
    public boolean onBackPressed() {
        if (fullscreen) {
            // This goes through this class's own onHideCustomView, which clears the flag and
            // notifies only the VideoChromeCallback. The CustomViewCallback from onShowCustomView
            // is not kept here.
            onHideCustomView();
            return true;
        }
        return false;
    }
}
