/*
 * Collects optional settings and turns them into a DownloadConfig for a new DownloadManager. Each
 * setter returns the builder so calls can be chained. build() replaces a zero thread count,
 * priority or cache size with the same values createDefault uses.
 */
package com.ralsadex.wink;

import android.content.Context;

public class DownloadManagerBuilder {

    private final Context context;
    private int threadCount;
    private int priority;
    private long cacheSize;
    private boolean cacheEnabled;
    private String folder;
    private String userAgent;
    private boolean debug;

    public DownloadManagerBuilder(final Context context) {
        // Keeps the application context rather than the one passed in, for the whole lifetime of
        // the manager.
        this.context = context.getApplicationContext();
    }

    DownloadManager build() {
        // Only an exact zero counts as unset, so a negative value passes through unchanged.
        if (threadCount == 0) {
            threadCount = 3;
        }
        if (priority == 0) {
            priority = 1;
        }
        if (cacheSize == 0) {
            cacheSize = 10 * 1024 * 1024;
        }
        // cacheEnabled and debug stay false, folder and userAgent null unless their setters were
        // called.
        DownloadConfig config = new DownloadConfig(threadCount, priority, cacheSize,
                cacheEnabled, folder, userAgent, debug);
        return new DownloadManager(context, config);

    }

    public DownloadManagerBuilder setFolder(String folder) {
        this.folder = folder;
        return this;
    }

    public DownloadManagerBuilder setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
        return this;
    }

    public DownloadManagerBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public DownloadManagerBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }
}
