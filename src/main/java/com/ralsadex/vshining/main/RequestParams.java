/*
 * Mutable value object pairing a display title and request URL with an optional VideoSource, two
 * separate icon fields and a noDownload flag. Each field is exposed through a plain getter and
 * setter, and nothing here reads or checks the values itself.
 */
package com.ralsadex.vshining.main;

import com.ralsadex.vshining.video.VideoSource;

/**
 * Plain holder with no validation. iconResId and iconIndex stay -1 until set. The two-argument
 * constructor leaves source null and noDownload false.
 */
public class RequestParams {
    private String title;
    private String url;
    private int iconResId = -1;
    private int iconIndex = -1;
    private boolean noDownload;
    private VideoSource source;

    /**
     * Leaves title and url null as well, so callers fill them through setTitle and setUrl.
     */
    public RequestParams() {
    }

    public RequestParams(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public VideoSource getSource() {
        return source;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setSource(VideoSource source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNoDownload(boolean noDownload) {
        this.noDownload = noDownload;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isNoDownload() {
        return noDownload;
    }

    public int getIconIndex() {
        return iconIndex;
    }
}
