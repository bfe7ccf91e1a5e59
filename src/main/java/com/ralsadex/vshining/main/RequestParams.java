package com.ralsadex.vshining.main;

import com.ralsadex.vshining.video.VideoSource;

/**
 * Plain holder with no validation. page and count stay -1 until set. The two-argument constructor
 * leaves source null and enabled false.
 */
public class RequestParams {
    private String query;
    private String url;
    private int page = -1;
    private int count = -1;
    private boolean enabled;
    private VideoSource source;

    public RequestParams() {
    }

    public RequestParams(String query, String url) {
        this.query = query;
        this.url = url;
    }

    public VideoSource getSource() {
        return source;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setSource(VideoSource source) {
        this.source = source;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPage() {
        return page;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQuery() {
        return query;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }
}
