/*
 * Holds the settings for a download manager: thread count, priority, cache size and cache switch,
 * folder, user agent and debug flag. Package code builds it through the full constructor, the copy
 * constructor, or createDefault followed by the package setters. Code outside the package can only
 * read it through the getters.
 */
package com.ralsadex.wink;

/**
 * Configuration of {@link DownloadManager}.
 */
public class DownloadConfig implements Cloneable {

    private int threadCount;
    private int priority;
    private long cacheSize;
    private boolean cacheEnabled;
    private String folder;
    private String userAgent;
    private boolean debug;

    /**
     * Leaves every field at its Java default so that createDefault fills in only the ones it sets.
     */
    private DownloadConfig() {}

    /* package */ DownloadConfig(int threadCount, int priority, long cacheSize,
                                 boolean cacheEnabled, String folder, String userAgent,
                                 boolean debug) {
        this.threadCount = threadCount;
        this.priority = priority;
        this.cacheSize = cacheSize;
        this.cacheEnabled = cacheEnabled;
        this.folder = folder;
        this.userAgent = userAgent;
        this.debug = debug;
    }

    /* package */ DownloadConfig(DownloadConfig config) {
        // Copies all seven fields; folder and userAgent share the same String references, which is
        // enough because Strings are immutable.
        this.threadCount = config.threadCount;
        this.priority = config.priority;
        this.cacheEnabled = config.cacheEnabled;
        this.cacheSize = config.cacheSize;
        this.folder = config.folder;
        this.userAgent = config.userAgent;
        this.debug = config.debug;
    }

    // Return a download config with default values.
    /* package */ static DownloadConfig createDefault() {
        // Only four fields are set here, so folder and userAgent stay null and debug stays false.
        DownloadConfig config = new DownloadConfig();
        config.setThreadCount(3);
        config.setPriority(1);
        // 10 * 1024 * 1024 = 10485760, computed as an int and widened to long by setCacheSize.
        config.setCacheSize(10 * 1024 * 1024);
        config.setCacheEnabled(true);
        return config;
    }

    /* package */ void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /* package */ void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    /* package */ void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public int getThreadCount() {
        return this.threadCount;
    }

    /* package */ void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() already makes a shallow copy of every field, userAgent and debug included,
        // so the clone carries all seven values.
        DownloadConfig config = (DownloadConfig) super.clone();
        config.threadCount = this.threadCount;
        config.priority = this.priority;
        config.cacheEnabled = this.cacheEnabled;
        config.cacheSize = this.cacheSize;
        config.folder = this.folder;
        return config;
    }

    public long getCacheSize() {
        return this.cacheSize;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getFolder() {
        return folder;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public boolean isDebug() {
        return debug;
    }
}
