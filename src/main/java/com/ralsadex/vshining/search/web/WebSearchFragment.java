/*
 * Hosts the in-app web browser, a VideoBrowserHelper inflated into browserLayout, with a URL box,
 * progress bar and download-manager button with a live download count. The browser is built in
 * onActivityCreated, so loadUrl and canGoBack need isReady first. Browser callbacks mirror the
 * page URL into the box, hide the app bar in fullscreen, forward shares, and pass the final back
 * press to the SearchCallback from onAttach. The count starts from DownloadCounter and then
 * follows NotificationCenter updates under "DownloadCountHelper". The observer is added in
 * setupListeners and removed in onDetach, where the browser is destroyed.
 */
package com.ralsadex.vshining.search.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.vshining.main.DownloadCounter;
import com.ralsadex.vshining.manager.DownloadActivity;
import com.ralsadex.vshining.search.CallbackProvider;
import com.ralsadex.vshining.search.SearchAnalytics;
import com.ralsadex.vshining.search.SearchCallback;
import com.ralsadex.vshining.search.SearchFragment;
import com.ralsadex.vshining.search.VideoBrowserHelper;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationObserver;

import gotube.video.downloader.lite.R;

public class WebSearchFragment extends SearchFragment {

    private VideoBrowserHelper browser;
    private AppBarLayout appBar;
    private FrameLayout downloadButton;
    private EditText urlInput;
    private TextView downloadCountView;
    private SearchCallback searchListener;
    private RelativeLayout browserLayout;

    private String currentUrl = "";

    /**
     * Reacts only to notifications under the "DownloadCountHelper" key, even if it gets others.
     */
    private NotificationObserver<Integer> downloadCountListener = new NotificationObserver<Integer>() {
        @Override
        public void onNotify(String key, Integer value) {
            if (isDownloadCountKey(key)) {
                updateDownloadCount(value);
            }
        }

        private boolean isDownloadCountKey(String key) {
            return TextUtils.equals("DownloadCountHelper", key);
        }
    };

    private ProgressBar progressBar;

    /**
     * Must run after the browser exists in onActivityCreated.
     */
    private void setupListeners() {
        NotificationCenter.getInstance().addObserver("DownloadCountHelper", downloadCountListener);

        browser.setListener(
                (new VideoBrowserHelper.VideoBrowserListener() {
                    @Override
                    public void onBack() {
                        browser.stopStreamLoading();
                        // When the requested URL equals currentUrl, the page and history are wiped
                        // before the back step is tried.
                        if(currentUrl != null && currentUrl.equals(browser.getRequestedUrl())){
                            browser.clearPage();
                            // clear history
                            browser.clearHistoryAndCache();
                        }
                        if (!browser.handleBack()) {
                            browser.clearHistoryAndCache();
                            browser.clearPage();
                            searchListener.onPositionSelected(3);
                        }
                    }

                    @Override
                    public void onUrlChanged(String url) {
                        // Keeps the box showing the page actually loaded, including redirects the
                        // browser reports.
                        urlInput.setText(url);
                    }

                    @Override
                    public void onShare(String title, String url) {
                        // A share is submitted as a query whose text is the page title, together
                        // with its URL.
                        searchListener.onSearchSubmitted(title, url);
                    }

                    @Override
                    public void onFullscreenEnter() {
                        // The app bar is hidden for the whole time fullscreen is on and shown
                        // again when it ends.
                        appBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFullscreenExit() {
                        appBar.setVisibility(View.VISIBLE);
                    }
                })
        );

        browser.setProgressBar(progressBar);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The download button opens DownloadActivity.
                Intent intent = new Intent(context, DownloadActivity.class);
                startActivity(intent);
            }
        });

        urlInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the URL box hands its current text to the callback instead of editing in
                // place.
                searchListener.onTextSelected(urlInput.getText().toString());
            }
        });
    }

    /**
     * A count of 0 hides the badge; any other value, e.g. 3, shows it as "3".
     */
    private void updateDownloadCount(Integer count) {
        downloadCountView.setText(String.valueOf(count));
        downloadCountView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_search_web, container, false);
        browserLayout = (RelativeLayout) fragment.findViewById(R.id.video_browser_layout);
        appBar = (AppBarLayout) fragment.findViewById(R.id.searchTitleLayout);
        urlInput = (EditText) fragment.findViewById(R.id.search_text);
        downloadButton = (FrameLayout) fragment.findViewById(R.id.search_download_manager);
        downloadCountView = (TextView) fragment.findViewById(R.id.download_count);
        progressBar = (ProgressBar)fragment.findViewById(R.id.progress);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        CallbackProvider provider = (CallbackProvider) activity;
        if (provider == null) {
            throw new NullPointerException("activity must implements ISearchHandle");
        }
        searchListener = provider.getCallback();
        if (searchListener == null) {
            throw new NullPointerException("ISearchListener can not be null");
        }
    }

    /**
     * An http or https URL that didn't come from typed input and lacks a trailing slash gets "/"
     * appended; typed URLs and other schemes are loaded unchanged.
     */
    public void loadUrl(final String url, boolean fromInput) {
        // Append a trailing slash to bare http(s) URLs
        String u = url;
        if((url.startsWith("http://")||url.startsWith("https://"))
                &&!url.endsWith("/")
                &&!fromInput){
            u = url+"/";
        }
        
        //before load url, clear last page
        browser.clearPage();

        urlInput.setText(u);
        browser.loadUrl(u);

        // Analytics records the URL after any slash was appended.
        SearchAnalytics.trackVisitWeb(u);
    }

    /**
     * True once onActivityCreated has built the browser, so loadUrl can be called.
     */
    public boolean isReady() {
        return browser != null;
    }

    /**
     * Returns handleBack's result, the same call onBack uses to decide whether to leave the
     * browser.
     */
    public boolean canGoBack() {
        return browser.handleBack();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Casts the context to Activity, so the host must be an Activity.
        browser = new VideoBrowserHelper((Activity) context, R.layout.video_browser, browserLayout);

        // Shows the current count at once; later changes arrive through the observer.
        updateDownloadCount(DownloadCounter.getInstance().getCount());

        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the fragment's resume on to the browser.
        browser.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the fragment's pause on to the browser.
        browser.onPause();
    }

    @Override
    public void onDetach() {
        // Removes the observer before the browser is destroyed, so no count update reaches a
        // detached fragment.
        NotificationCenter.getInstance().removeObserver("DownloadCountHelper", downloadCountListener);
        browser.destroy();
        searchListener = null;
        super.onDetach();
        
        context = null;
    }
}
