/*
 * Runs an in-app browser that loads pages in a VideoEnabledWebView, probes them for downloadable
 * videos and shows a floating action button once one is found. Page loads pass through
 * BrowserWebViewClient, whose onLoadResource notices a new page URL, asks a per-source UrlProber
 * for a ProbeResult and caches it in probeResults under the page URL. The video chrome callback,
 * the JavaScript onload bridge and the bridge resolve listener read or update that same cache and
 * forward page progress to the source's PageListener. The shared fields currentUrl, currentSource
 * and pageFinished tie these callbacks together. A caller builds the helper with the video_browser
 * layout, forwards onResume and onPause, and calls destroy when done.
 */
package com.ralsadex.vshining.search;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralsadex.base.utils.VersionUtils2;
import com.ralsadex.service.NotificationArg;
import com.ralsadex.vshining.ui.SslErrorDialog;
import com.ralsadex.vshining.download.DownloadHelper;
import com.ralsadex.vshining.main.MainActivity;
import com.ralsadex.vshining.video.ProbeSession;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoHolder;
import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.VideoSourceUtil;
import com.ralsadex.vshining.video.probe.JsBridge;
import com.ralsadex.vshining.video.probe.JsBridgeRegistry;
import com.ralsadex.vshining.video.probe.PageListener;
import com.ralsadex.vshining.video.probe.ProbeCache;
import com.ralsadex.vshining.video.probe.ProbeResult;
import com.ralsadex.vshining.video.probe.ProberRegistry;
import com.ralsadex.vshining.video.probe.UrlProber;
import com.ralsadex.vshining.video.youtube.YoutubeVideoProber;
import com.ralsadex.widget.VideoEnabledChromeClient;
import com.ralsadex.widget.VideoEnabledWebView;
import com.ralsadex.wink.util.ObjectUtils;
import com.briteria.common.config.ActivityTracker;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.briteria.framework.task.ParamRunnable;

import gotube.video.downloader.lite.R;

import java.util.HashMap;
import java.util.Map;

public class VideoBrowserHelper
{
    private ViewGroup fullscreenContainer;
    private View nonVideoView;
    /**
     * Requested orientation saved when a video enters fullscreen and restored when it exits.
     */
    int savedOrientation;
    private JsBridgeRegistry webViewScripts;
    private VideoEnabledWebView webView;
    private FrameLayout loadingProgress;
    private FrameLayout backButton;
    private FrameLayout refreshButton;
    private FrameLayout forwardButton;
    private FrameLayout homeButton;
    private VideoEnabledChromeClient videoChromeClient;
    private FloatingActionButton fab;
    private VideoBrowserListener listener;
    private ProgressBar progressBar;

    private RelativeLayout rootLayout;
    private Activity activity;

    /**
     * URL last passed to loadUrl. Back navigation stops at it, and a load error on it sets
     * currentUrl.
     */
    private String requestedUrl = "";
    /**
     * Selects the prober and page handler. It is guessed again from the URL suffix on each loadUrl
     * and each new page, so this starting value only matters before the first load.
     */
    private VideoSource currentSource = VideoSource.instagram;

    /**
     * Probe results keyed by page URL. The web client, the chrome callback, the JS onload bridge,
     * the resolve listener, download and share all read from it.
     */
    final ProbeCache probeResults = new ProbeCache();

    /**
     * Set when onPageFinished sees a non-redirect finish. After that the JS onload bridge ignores
     * its events and onReceivedTitle starts acting.
     */
    private boolean pageFinished = false;
    /**
     * URL of the page the helper treats as shown. Null means no page is recognised yet, so the
     * next resource load counts as a new page.
     */
    private String currentUrl = null;

    /**
     * Prober and page listener for each source, filled lazily by getSourceHandler.
     */
    Map<VideoSource, SourceHandlers> sourceHandlers = new HashMap<>();

    /**
     * Starts at -1 so the first progress report, even 0, is never dropped as a repeat.
     */
    int lastProgress = -1;
    /**
     * Fab visibility saved on entering fullscreen video so it can be restored on exit.
     */
    int fabVisibility = View.GONE;

    /**
     * 浏览器事件监听
     */
    public static class VideoBrowserListener
    {
        /**
         * Called by the back button in place of its own goBack handling whenever a listener is
         * set.
         */
        public void onBack() {
        }
		
        /**
         * Called when url of the page changes. 
         */
        public void onUrlChanged(String url) {
        }
		
        /**
         * Receives the current video's title and the WebView's URL from share().
         */
        public void onShare(String title, String url){
        	
        }

		/**
		 * Called when the web view exits full screen mode. 
		 */
        public void onFullscreenExit() {
		}

		/**
		 * Called after onShowCustomView has moved a video into the fullscreen container.
		 */
		public void onFullscreenEnter() {

		}
    }

    /**
     * Passes a null root, so bindViews looks the layout up in the activity by
     * R.id.video_browser_layout.
     */
    VideoBrowserHelper(Activity activity, int layout)
    {
        this(activity, layout, null);
    }

    /**
     * Only R.layout.video_browser is accepted because bindViews looks up that layout's ids. Views
     * must be bound before initViews attaches listeners and clients, and before setupFabClick uses
     * the fab.
     */
    public VideoBrowserHelper(final Activity activity, final int layoutRes, RelativeLayout rootLayout)
    {

	    if (layoutRes != R.layout.video_browser) {
		    throw new IllegalArgumentException("you must use R.layout.video_browser");
	    }

        this.rootLayout = rootLayout;
        this.activity = activity;
        bindViews();
        initViews();
        setupFabClick();
    }

    /**
     * Returns the cached prober and page listener for a source, building them through
     * ProberRegistry on first use. If building throws, the error is logged and null is returned
     * without caching, so a later call tries again. Callers treat null as no probing for this
     * source.
     */
    private SourceHandlers getSourceHandler(final VideoSource source) {

        SourceHandlers handlers = sourceHandlers.get(source);
        if (null == handlers) {

            try {
                final UrlProber prober = ProberRegistry.getInstance().createProber(activity, currentSource);
                final PageListener listener = ProberRegistry.getInstance().createInjector(activity.getApplicationContext(), currentSource, webViewScripts);
                handlers = new SourceHandlers(prober, listener);

                sourceHandlers.put(source, handlers);

            } catch (Exception e) {
                AppLogger.logException(e);
                handlers = null;
            }
        }

        return handlers;

    }

    private void bindViews()
    {
        if (rootLayout == null) {
            rootLayout = (RelativeLayout) activity.findViewById(R.id.video_browser_layout);
        }
        backButton = (FrameLayout) rootLayout.findViewById(R.id.webView_back);
        forwardButton = (FrameLayout) rootLayout.findViewById(R.id.webView_forward);
        refreshButton = (FrameLayout) rootLayout.findViewById(R.id.webView_refresh);
        homeButton = (FrameLayout) rootLayout.findViewById(R.id.webView_home);
        loadingProgress = (FrameLayout) rootLayout.findViewById(R.id.page_loading_progress);
        webView = (VideoEnabledWebView) rootLayout.findViewById(R.id.main_webView);
        fab = (FloatingActionButton) rootLayout.findViewById(R.id.fab);
    }

    /**
     * Exceptions are logged, not thrown, so back, forward and destroy carry on.
     */
    public void stopStreamLoading()
    {
        try {
            webView.stopLoading();
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    public void setProgressBar(final ProgressBar progressBar)
    {
        this.progressBar = progressBar;
    }

    public void setListener(final VideoBrowserListener listener)
    {
        this.listener = listener;
    }

    /**
     * History is cleared first so back navigation cannot leave the newly requested page.
     * requestedUrl and currentSource are set before the load so setYoutubeUrl and the web client
     * see them. The forward button stays disabled until updateNavigationTask checks canGoForward
     * again.
     */
    public void loadUrl(final String url)
    {
        showLoading();
        clearHistoryAndCache();
        requestedUrl = url;
        currentSource = VideoSource.guessSourceFromURLBySuffix(url);
        setYoutubeUrl(url);
        setLayoutEnabled(forwardButton, false);
        webView.loadUrl(url);
    }

    /**
     * Also true when currentUrl is null, as it is after refresh().
     */
    public boolean isNewPage(final WebView view)
    {
        return !ObjectUtils.equals(view.getUrl(), currentUrl);
    }

    /**
     * Returns whatever the chrome client's onBackPressed reports. destroy makes the same call.
     */
    public boolean isFullscreen()
    {
        return videoChromeClient.onBackPressed();
    }

    /**
     * Returns true after going back. It returns false when the caller should handle back itself:
     * there is no history, or WebHistoryHelper matches the view to requestedUrl. Before that,
     * updateNavigation(false) hides the fab when the current source is supported or preferred.
     */
    public boolean handleBack()
    {
        stopStreamLoading();
        updateNavigation(false);

        if (webView.canGoBack() && !WebHistoryHelper.isCurrentPage(requestedUrl, webView)) {
            webView.goBack();
            return true;
        }

        return false;
    }

    /**
     * resumeTimers undoes pauseTimers from onPause; those timers apply to every WebView in the
     * process, not just this one.
     */
    public void onResume()
    {
        webView.onResume();
        webView.resumeTimers();
    }

    public void onPause()
    {
        webView.onPause();
        webView.pauseTimers();
    }

    /**
     * Unregisters both notification listeners and lets the chrome client leave fullscreen. It
     * detaches the JS bridges and the appJavaHandler interface before destroying the view, and
     * clears the static JsBridge.injectedUrl. Since activity, webView and rootLayout become null,
     * most methods cannot be called after this.
     */
    public void destroy()
    {
        NotificationCenter.getInstance().unregister(NotificationArg.class, serviceListener);
        NotificationCenter.getInstance().unregister(VideoHolder.class, videoHolderListener);

        if (videoChromeClient != null) {
            videoChromeClient.onBackPressed();
        }
		
        if (webView != null) {
            if (webViewScripts != null) {
                webViewScripts.detachBridges(webView);
            }
            webView.removeJavascriptInterface("appJavaHandler");
            stopStreamLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
		
        JsBridge.injectedUrl = null;
        rootLayout = null;
        progressBar = null;
        listener = null;
        activity = null;
    }

    public String getRequestedUrl()
    {
        return requestedUrl;
    }
    /**
     * Asks the loaded page to send its URL and outer HTML to appJavaHandler.debugOutputSource. It
     * is skipped while currentUrl is empty or about:blank.
     */
    public void outputHtmlSource() {
        AppLogger.verbose("VideoBrowserHelper", "outputHtmlSource");
        if (TextUtils.isEmpty(currentUrl) || "about:blank".equals(currentUrl)) {

            AppLogger.error("VideoBrowserHelper", "no valid url to output");
            return;
        }

        String js = "javascript:(function(){";
        js += "var html = document.getElementsByTagName('html')[0];";
        js += "if(html)window.appJavaHandler.debugOutputSource(window.location.href, html.outerHTML);";

        js += "})()";
        webView.loadUrl(js);
    }
    /**
     * Registers the notification listeners, wires the toolbar buttons and builds the
     * fullscreen-capable chrome client. It enables JavaScript and DOM storage and installs both JS
     * bridges before setting the web client. The constructor calls it once.
     */
    public void initViews() {
        NotificationCenter.getInstance().register(VideoHolder.class, videoHolderListener);
        NotificationCenter.getInstance().register(NotificationArg.class, serviceListener);
        
        final View nonVideoView = rootLayout.findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = (ViewGroup) rootLayout.findViewById(R.id.videoLayout);
        final View loadingView = activity.getLayoutInflater().inflate(R.layout.view_loading_video, null);

		/**
         * Config backButton
         */
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{

                // A listener takes over back handling completely. Without one, the button goes
                // back unless the view is already on the requested page.
                if (listener != null) {
                    listener.onBack();
                } else {
                    stopStreamLoading();

                    if (webView.canGoBack() && !WebHistoryHelper.isCurrentPage(requestedUrl, webView)) {
                        webView.goBack();
                    }
                }

                SearchAnalytics.trackEvent("search_browser_back");
			}
		});
		/**
         * Config forwardButton
         */
		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
                stopStreamLoading();

                // Loading is stopped first so the forward step is not mixed with a pending load.
                if (webView.canGoForward()) {
                    webView.goForward();
                }

                SearchAnalytics.trackEvent("search_browser_forward");
            }
		});
		/**
         * Config refreshButton
         */

		refreshButton.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(final View v)
			{
				refresh();
			}
		});
		/**
         * Config homeButton
         */
		homeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View view)
			{
				// FLAG_ACTIVITY_CLEAR_TOP returns to a running MainActivity and closes the
				// activities above it in the task.
				Intent intent = new Intent();
			    intent.setClass(activity, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    activity.startActivity(intent);
                SearchAnalytics.trackEvent("search_browser_home");
			}
		});
		

		this.fullscreenContainer = videoLayout;
		this.nonVideoView = nonVideoView;
        // The WebView asks for this view while a video buffers, so the page loading overlay is
        // hidden then.
        this.videoChromeClient = new VideoEnabledChromeClient(activity, videoChromeCallback)
        {
            @Override
            public View getVideoLoadingProgressView()
            {
                hideLoading();
                return super.getVideoLoadingProgressView();
            }
        };
		
		videoChromeClient.setLoadingView(loadingView);

        /**
         * Config web settings
         */
        final WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // Wide viewport with overview mode fits pages to the screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //For JS callback
        webView.addJavascriptInterface(new JsBridge()
        {
            @JavascriptInterface
            @Override
            public void onLoad(final String url)
            {
                super.onLoad(url);

                activity.runOnUiThread(new ParamRunnable<String>(url)
                {
                    @Override
                    protected void onRun(String url)
                    {
                        // Once onPageFinished has handled the page, onload events are ignored so
                        // page progress is not sent to the handler again.
                        if (pageFinished) {
                            return;
                        }

                        final ProbeResult result = probeResults.get(url);

                        AppLogger.debug("VideoBrowserHelper", "ProbeResult: %s for url: %s", result, url);

                        if (result != null && result.hasPageProgress()) {
                            handleProbeProgress(webView, result.progress);
                        }
                    }
                });
            }
        }, "appJavaHandler");

        // The registry's bridges report resolved videos to videoResultListener.
        webViewScripts = JsBridgeRegistry.create();

        webViewScripts.attachBridges(webView, videoResultListener);

        webView.setWebChromeClient(videoChromeClient);
        webView.setWebViewClient(new BrowserWebViewClient());

        //Call it after JavaScript interface is added

		String js = "javascript:(function() { \n";
		js += "        window.onload = function() {\n";
		js += "            appJavaHandler.onLoad(window.location.href);\n";
		js += "        };\n";
		js += "    })()\n";

        // Running the script through loadUrl sets window.onload in the current document so it
        // calls appJavaHandler.onLoad.
        webView.loadUrl(js);
		
    }
    /**
     * Does nothing when the current URL has no valid cached result with a video.
     */
    public void download() {

        final Video video = getCurrentVideo();
        if (video == null) {

            return;
        }

        DownloadHelper.startDownload(activity, video);
        SearchAnalytics.trackEvent("search_web_download");
    }
    /**
     * Shares only when the current video has a non-empty title and a listener is set.
     */
    public void share()
	{
        final Video video = getCurrentVideo();
		if (video == null || TextUtils.isEmpty(video.title))
		{
			return;
		}

        if (listener != null) {
            listener.onShare(video.title, webView.getUrl());
        }
	}
	public void clearHistoryAndCache()
	{
		if (webView != null) {
            webView.clearHistory();
            // Passing true also removes the disk cache, not just memory.
            webView.clearCache(true);
		}
	}


	public void showLoading()
	{
		if (loadingProgress.getVisibility() != View.VISIBLE)
		{
            loadingProgress.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * From API 18, loading about:blank replaces the clearView call. hideLoadingTask and
	 * updateNavigationTask both treat about:blank as no page.
	 */
	public void clearPage()
	{
		if (VersionUtils2.isAtLeast(18)) {

            webView.loadUrl("about:blank");

        } else {

            webView.clearView();
        }
	}
	/**
	 * Keeps probe state for the page being shown. Its flags reset whenever onLoadResource sees a
	 * new page URL.
	 */
	private class BrowserWebViewClient extends WebViewClient
	{

		/**
		 * Whether later resource URLs of the current page still need probing.
		 */
		boolean shouldProbe = true;
        boolean pageLoaded = false;
        boolean redirecting = false;
        boolean videoFound = false;

        /**
         * Form data is always re-posted, with no confirmation shown.
         */
        @Override
        public void onFormResubmission(final WebView view, final Message dontResend, final Message resend)
        {
            resend.sendToTarget();
        }
		
    	/**
    	 * Runs for every resource the page loads, so it also notices page changes that do not pass
    	 * through loadUrl.
    	 */
    	@Override
        public void onLoadResource(final WebView view, final String url)
        {
            super.onLoadResource(view, url);

            // Set only when the page is new and its source is known. It decides whether the page
            // URL itself is probed below.
            boolean isNewPage = false;

            // On a new page the fab is hidden and currentUrl updated before the source is guessed,
            // because the guess reads currentUrl.
            if (isNewPage(view)) {
                fab.setVisibility(FloatingActionButton.GONE);
                onPageUrlChanged(view);
                logHistory(view);

                currentSource = VideoSource.guessSourceFromURLBySuffix(currentUrl);
                isNewPage = currentSource != VideoSource.unknown;

                shouldProbe =  (currentSource != VideoSource.unknown);
                pageLoaded = false;
                videoFound = false;

                // A cached result for this URL decides whether probing is still needed. One with a
                // video shows the button again without probing.
                final ProbeResult result = probeResults.get(currentUrl);

                if (result != null) {
                    shouldProbe = ProbeResult.isInvalid(result);
                    videoFound = result.hasVideo();
                }

                updateNavigation(videoFound);
            }

            final SourceHandlers handlers = getSourceHandler(currentSource);
            final UrlProber extractor = handlers != null ? handlers.extractor : null;

            // With no prober for the source, probing stops here; the page-change work above has
            // already run.
            if (null == extractor) {

                return;
            }

            // For a new page of a known source, the page URL is probed once. A valid result is
            // cached and turns off per-resource probing; a failing probe leaves shouldProbe as it
            // was.
            if (isNewPage) {

                String newUrl = view.getUrl();
                ProbeResult result = probeResults.get(newUrl);

                if (ProbeResult.isInvalid(result)) {

                    try {
                        result = extractor.probe(newUrl);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                        result = null;
                    }

                    if (!ProbeResult.isInvalid(result)) {

                        probeResults.put(newUrl, view.getTitle(), result);
                        shouldProbe = false;

                        if (result.hasVideo()) {
                            videoFound = true;
                            updateNavigation(true);
                        }
                    }
                } else {
                    shouldProbe = false;

                    if (result.hasVideo()) {
                        videoFound = true;
                        updateNavigation(true);
                    }
                }
            }

            // While shouldProbe holds, each resource URL is probed and a valid result is stored
            // under the page URL. A result with keepProbing set lets later resources be probed
            // even after a video is found.
            if (shouldProbe) {

                ProbeResult result = null;

                try {
                    result = extractor.probe(url);
                } catch (Exception e) {
                    AppLogger.logException(e);
                }

                if (!ProbeResult.isInvalid(result)) {

                    probeResults.put(view.getUrl(), view.getTitle(), result);

                    if (result.hasVideo()) {

                        if (!result.keepProbing) {
                            shouldProbe = false;
                        }

                        videoFound = true;
                        updateNavigation(true);
                    }
                }
            }
        }
		
    	/**
    	 * A non-blank page counts as finished only when not redirecting. Then pageFinished is set
    	 * and the cached result's page progress goes to the source handler. A finish seen while
    	 * redirecting only clears the flag, so the next finish completes the page.
    	 */
    	@Override
        public void onPageFinished(final WebView view, final String url)
        {
            super.onPageFinished(view, url);

			AppLogger.debug("VideoBrowserHelper", "onPageFinished url = %s", url);
            if ("about:blank".equals(url))
            {
                pageLoaded = true;
            } else {
                if (!redirecting) {
                    pageLoaded = true;
                }
			    if (pageLoaded && !redirecting)
			    {
                    AppLogger.debug("VideoBrowserHelper", "onPageFinished ===== END");

                    pageFinished = true;
				
				    ProbeResult result = probeResults.get(url);

                    AppLogger.debug("VideoBrowserHelper", "ProbeResult: %s for url: %s", result, url);

                    if (result != null && result.hasPageProgress()) {
                        handleProbeProgress(view, result.progress);
                    }
			    }
			    else
			    {
				    AppLogger.debug("VideoBrowserHelper", "onPageFinished ===== Redirect");
                    redirecting = false;
                }
            }
            
        }
		
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

			AppLogger.debug("VideoBrowserHelper", "onPageStarted url = %s", url);
			
			// Cleared so the coming finish is judged again for this load.
			pageLoaded = false;
        }
    	
    	@Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
			
			AppLogger.warn("VideoBrowserHelper", "errorCode: %d, description: %s, failingUrl: %s", errorCode, description, failingUrl);
			
			// When the requested page itself fails, currentUrl takes its value so refresh() has a
			// URL.
			if (failingUrl.equals(requestedUrl))
            {
                currentUrl = requestedUrl;
            }
        }

        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
        {
            super.onReceivedError(view, request, error);
        }

        /**
         * The dialog receives the handler and decides whether the load goes on or is cancelled.
         */
        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
        {
            SslErrorDialog.showSslErrorDialog(activity, view, handler, error);
        }

        /**
         * Returning null lets the WebView fetch every request itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
		{
            AppLogger.verbose("VideoBrowserHelper", "shouldInterceptRequest url: %s", url);

            return null;
        }
        
		/**
		 * http, https and about:blank load in this same view. Any other scheme goes to an
		 * ACTION_VIEW intent, and a missing handler app is logged. It always returns true, so the
		 * WebView never navigates on its own.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{	
			AppLogger.verbose("VideoBrowserHelper", "shouldOverrideUrlLoading url=%s", url);

            pageLoaded = false;
            
			if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))
			{
                view.loadUrl(url);

                return true;
            }
            if ("about:blank".equals(url.toLowerCase()))
            {
                view.loadUrl(url);
                return true;
            }
            
			try
            {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            catch (final Exception e)
            {
                AppLogger.logException(e);
            }
			return true;
		}
	}
	

    /**
     * Fullscreen video, page progress and title events from the chrome client all land here.
     */
    private VideoEnabledChromeClient.VideoChromeCallback videoChromeCallback = new VideoEnabledChromeClient.VideoChromeCallback()
    {

        // Held from onShowCustomView until onHideCustomView, which must tell it the view was
        // hidden.
        private WebChromeClient.CustomViewCallback customViewCallback;
        private FrameLayout customView;

        // Undoes onShowCustomView. It restores orientation, window flags and system UI, removes
        // the video from the fullscreen container, shows the page layout again and restores the
        // fab. Nothing happens while the activity is finishing.
        @Override
        public void onHideCustomView()
        {
			if (activity.isFinishing()) {
                return;
            }
			
            activity.setRequestedOrientation(savedOrientation);

            if (customView != null) {
                customView.setVisibility(FrameLayout.GONE);
                customView = null;
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            if (fullscreenContainer != null) {

                fullscreenContainer.removeAllViews();
                fullscreenContainer.setVisibility(View.GONE);
            }
            if (nonVideoView != null) {
                nonVideoView.setVisibility(View.VISIBLE);
            }

            final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

			 if (listener != null) {
                 listener.onFullscreenExit();
            }

            if (fab != null) {
                fab.setVisibility(fabVisibility);
            }

		}

        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback)
        {

			if (activity.isFinishing()) {
                return;
            }

			// A second custom view while one is shown is refused by telling its callback it was
			// hidden.
			if (customView != null && callback != null) {
                callback.onCustomViewHidden();
                return;
            }

			// Only FrameLayout custom views are handled; any other kind is ignored.
			if (!(view instanceof FrameLayout)) {
                return;
            }

			// Orientation and fab visibility are saved before they change so onHideCustomView can
			// put them back.
			savedOrientation =  activity.getRequestedOrientation();


			if (fab != null) {
                fabVisibility = fab.getVisibility();
                fab.setVisibility(FloatingActionButton.GONE);
            }
            customViewCallback = callback;
			customView = (FrameLayout) view;

			if (fullscreenContainer != null) {
                fullscreenContainer.addView(customView);
            }

            if (nonVideoView != null) {
                nonVideoView.setVisibility(View.GONE);
            }

			if (fullscreenContainer != null) {
                fullscreenContainer.setVisibility(View.VISIBLE);
            }

            // Forces landscape, turns on fullscreen and keep-screen-on, and dims system bars.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			 // Hide status bar
            final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            activity.getWindow().setAttributes(attrs);
            if (Build.VERSION.SDK_INT >= 14) {
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }


			if (listener != null) {
                listener.onFullscreenEnter();
            }
        }

		// Repeats of the same value are skipped. Once progress reaches the source's minimum, the
		// loading overlay is hidden. For example, with a minimum of 60, progress 45 keeps the
		// overlay and 60 hides it.
		@Override
		public void onProgressChanged(final WebView webView, final int progress){
			if (lastProgress == progress) {
				return;
			}

			if (VideoBrowserHelper.this.webView == null) {
				return;
			}

			lastProgress = progress;

            final VideoSource guessSource = VideoSource.guessSourceFromURLBySuffix(VideoBrowserHelper.this.webView.getUrl());
            final int minimumProgress = guessSource.minimumProgressForShow();

            AppLogger.debug("VideoBrowserHelper", "progress=%d%%, min progress: %d%% for %s", progress, minimumProgress, guessSource);

            if (progress >= minimumProgress) {
                hideLoading();
			}

			if (progressBar != null) {
				progressBar.setProgress(progress);

				// At 100 the bar is hidden; any later lower value shows it again.
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
				} else if (progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
						
			// At 100 the cached result's page progress is sent to the source handler.
			// onPageFinished and onReceivedTitle can also send it.
			if (progress == 100) {
                final String url = webView.getUrl();
				final ProbeResult result = probeResults.get(url);
				
				AppLogger.debug("VideoBrowserHelper", "ProbeResult: %s for url: %s", result, url);

				if (result != null && result.hasPageProgress()) {
                    handleProbeProgress(webView, result.progress);
				}
			}
		}
		@Override
		public void onReceivedTitle(final WebView view, final String title)
		{		
		      AppLogger.debug("VideoBrowserHelper", "onReceivedTitle title=%s", title);

            // Titles that arrive before the page is finished are ignored.
            if (!pageFinished) {
                return;
            }

			final String url = view.getUrl();
            final ProbeResult result = probeResults.get(url);
            AppLogger.debug("VideoBrowserHelper", "ProbeResult: %s for url: %s", result, url);

            if (result != null && result.hasPageProgress()) {
                handleProbeProgress(view, result.progress);
            }
        }

        @Override
        public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult promptResult)
        {
            // Returning false leaves JavaScript prompts to the WebView's default handling.
            return false;
        }
    };

    /**
     * Pairs the prober used by onLoadResource with the page listener used by handleProbeProgress.
     */
    static class SourceHandlers {

        public SourceHandlers(UrlProber extractor, PageListener webHandler) {
            this.extractor = extractor;
            this.webHandler = webHandler;
        }

        UrlProber extractor;
        PageListener webHandler;
    }

    private NotificationListener<NotificationArg> serviceListener = new NotificationListener<NotificationArg>()
    {
        @Override
        public void onNotify(String key, NotificationArg arg)
        {

            // A code of 0 dumps the page HTML, but only while this helper's activity is on top.
            if (ActivityTracker.getTopActivity() == activity && arg.code == 0) {

                outputHtmlSource();
            }
        }
    };

    /**
     * Bridge results may arrive off the UI thread, so they are posted to it. Results for URLs with
     * no valid cached probe are dropped.
     */
    private ProbeSession videoResultListener = new ProbeSession() {

        @Override
        public void onVideoResolved(final String url, final Video video, final boolean resolved) {

            if (!activity.isFinishing()) {

                activity.runOnUiThread(new ParamRunnable<Boolean>(resolved) {
                    @Override
                    protected void onRun(Boolean value) {

                        ProbeResult probeResult = VideoBrowserHelper.this.probeResults.get(url);

                        if (ProbeResult.isInvalid(probeResult)) {
                            return;
                        }

                        if (video != null) {


                            // Keeps the vid found while probing when the resolved video has none.
                            if (TextUtils.isEmpty(video.vid) && !TextUtils.isEmpty(probeResult.meta.vid)) {

                                video.vid = probeResult.meta.vid;
                            }

                            probeResult.meta.video = video;

                            // A new ProbeResult wraps the updated meta and replaces the cached
                            // entry, titled with the video's title.
                            final ProbeResult result = ProbeResult.of(probeResult.meta);

                            probeResults.put(url, video.title, result);

                            updateNavigation(true);

                        } else if (value) {

                            final ProbeResult result = ProbeResult.of(probeResult.meta);
                            probeResults.put(url, probeResult.meta.title, result);

                            updateNavigation(true);
                        } else {

                            // A failed resolve stores ProbeResult.EMPTY for the URL and hides the
                            // button.
                            probeResults.put(url, null, ProbeResult.EMPTY);
                            updateNavigation(false);
                        }
                    }
                });
            }
        }
    };

    /**
     * Posted by onPageUrlChanged. It tells the listener the URL, hides the fab and enables forward
     * from history; it is skipped for a null or about:blank URL.
     */
    Runnable updateNavigationTask = new Runnable() {

        @Override
        public void run() {

            if (currentUrl == null || "about:blank".equals(currentUrl)) {
                return;
            }

            if (listener != null) {

                listener.onUrlChanged(currentUrl);
            }

            updateNavigation(false);

            boolean canGoForward = webView.canGoForward();
            setLayoutEnabled(forwardButton, canGoForward);
        }
    };

    /**
     * Only the fab reflects navigation state here.
     */
    private void updateNavigation(boolean resolved) {
        updateFab(resolved);
    }

    /**
     * Writes the back/forward list to the info log.
     */
    private void logHistory(final WebView webView) {

        if (activity.isFinishing()) {
            return;
        }

        WebBackForwardList list = webView.copyBackForwardList();

        final int size = list.getSize();
        final int index = list.getCurrentIndex();

        AppLogger.info("VideoBrowserHelper", "WebBackForwardList size: %d, current index: %d", size, index);

        for (int i = 0; i < size; ++i) {

            WebHistoryItem item = list.getItemAtIndex(i);

            AppLogger.info("VideoBrowserHelper", "WebBackForwardList item %d ====url:%s, title: %s", i, item.getUrl(), item.getTitle());

        }

    }

    /**
     * Enables the container and its first child together, so an icon inside follows the button
     * state.
     */
    private void setLayoutEnabled(FrameLayout layout, boolean value) {

        View view = layout.getChildAt(0);

        layout.setEnabled(value);

        if (view != null) {
            view.setEnabled(value);
        }

    }

    /**
     * currentUrl must be set before the task is posted, because the task reads it.
     */
    private void onPageUrlChanged(final WebView view) {

        if (activity.isFinishing()) {
            return;
        }

        currentUrl = view.getUrl();
        activity.runOnUiThread(updateNavigationTask);

    }

    Runnable hideLoadingTask = new Runnable() {
        @Override
        public void run() {

            // The overlay stays on about:blank, since that is no real page.
            if (loadingProgress != null && !"about:blank".equals(currentUrl)) {
                loadingProgress.setVisibility(View.GONE);
            }
        }
    };

    private void hideLoading() {

        if (!activity.isFinishing()) {
            activity.runOnUiThread(hideLoadingTask);
        }
    }

    /**
     * Clearing JsBridge.injectedUrl, the cached result and currentUrl makes the reloaded page look
     * new to onLoadResource, so it is probed again. Nothing happens when there is no current URL.
     */
    private void refresh() {

        if (TextUtils.isEmpty(currentUrl)) {
            return;
        }

        updateFab(false);

        showLoading();

        JsBridge.injectedUrl = null;
        probeResults.remove(currentUrl);
        currentUrl = null;

        webView.reload();

        SearchAnalytics.trackEvent("search_browser_refresh");

    }

    /**
     * Builds the Video from the cached meta on first use and stores it in meta.video, so later
     * calls return the same object.
     */
    private Video getCurrentVideo() {

        String url = webView.getUrl();
        ProbeResult result = probeResults.get(url);
        VideoMeta meta = null;

        if (!ProbeResult.isInvalid(result) && result.hasVideo()) {
            meta = result.meta;

            if (meta.video == null) {
                meta.video = VideoMeta.toVideo(meta);
            }
        } else {
            AppLogger.error("VideoBrowserHelper", "video meta for current is invalid!");
        }

        return meta == null ? null : meta.video;

    }

    /**
     * The tag set in updateFabState picks the action. Mode 1 reloads directly, without clearing
     * the probe cache as refresh() does.
     */
    private void setupFabClick() {

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                int mode = (Integer) view.getTag();

                switch (mode) {
                    // download
                    case 0:
                        download();
                        break;

                    // refresh
                    case 1:
                        webView.reload();
                        break;

                    // share
                    case 2:

                        share();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void checkVideoMatches(final Video video) {

        // Throws unless currentUrl is non-empty and equals the video's watch link.
        if (!(!TextUtils.isEmpty(currentUrl) && ObjectUtils.equals(currentUrl, video.watchLink))) {

            throw new IllegalStateException("not match");
        }
    }

    /**
     * A mismatch is only logged; the holder is not used further.
     */
    private NotificationListener<VideoHolder> videoHolderListener = new NotificationListener<VideoHolder>()
    {
        @Override
        public void onNotify(String key, VideoHolder holder)
        {

            try {
                // Check if the video belongs to the current URL
                checkVideoMatches(holder.video);

            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    };

    /**
     * A supported source gets mode 0 with the download icon; a preferred one gets mode 2. For any
     * other source the button is left as it is.
     */
    private void updateFab(boolean availble) {

        VideoSource source = VideoSource.guessSourceFromURLBySuffix(currentUrl);

        if (VideoSourceUtil.isSupportedSource(source)) {

            updateFabState(0, availble);

        } else if (VideoSourceUtil.isPreferredSource(source)) {

            updateFabState(2, availble);
        }
    }

    // mode: 0 download, 1 refresh, 2 share
    private void updateFabState(int mode, boolean availble) {

        switch (mode) {
            case 0:
                fab.setImageResource(R.drawable.ic_download);
                break;
            case 1:
                fab.setImageResource(R.drawable.ic_refresh);
                break;
            case 2:
                fab.setImageResource(R.drawable.ic_search);
                break;
            default:
                break;
        }

        // The tag carries the mode to the click handler in setupFabClick.
        fab.setTag(mode);

        fab.setVisibility(availble ? FloatingActionButton.VISIBLE : FloatingActionButton.GONE);

        // The shake plays each time the button becomes available.
        if (availble) {
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.shake);
            fab.startAnimation(animation);
        }

    }

    /**
     * Sends page progress to the current source's PageListener. A missing handler or empty URL
     * ends the call, and exceptions are logged, not thrown.
     */
    private void handleProbeProgress(final WebView webView, final int progress) {

        try {
            final SourceHandlers handlers = getSourceHandler(currentSource);
            final PageListener webHandler = handlers != null ? handlers.webHandler : null;

            if (null == webHandler) {
                return;
            }

            String url = webView.getUrl();

            if (TextUtils.isEmpty(url)) {
                return;
            }

            webHandler.onPageProgress(webView, webView.getUrl(), progress);

        } catch (Exception e) {

            AppLogger.logException(e);
        }
    }

    /**
     * For YouTube loads, hands the requested URL to the YouTube prober before the page loads.
     */
    private void setYoutubeUrl(String url) {

        if (!VideoSource.youtube.equals(currentSource)) {
            return;
        }

        final SourceHandlers handlers = getSourceHandler(currentSource);
        final UrlProber extractor = handlers != null ? handlers.extractor : null;

        if (extractor instanceof YoutubeVideoProber) {
            ((YoutubeVideoProber) extractor).setWatchFile(url);
        }
    }
}
