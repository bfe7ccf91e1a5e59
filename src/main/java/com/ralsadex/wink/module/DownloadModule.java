/*
 * Both methods are called once per DownloadManager.init. registerComponents runs before the engine
 * is created, so only the register methods can be used there, not the listener setters.
 */
package com.ralsadex.wink.module;

import android.content.Context;

import com.ralsadex.wink.DownloadManager;
import com.ralsadex.wink.DownloadManagerBuilder;

/**
 * Configures DownloadManager.init: applyOptions before the manager is built, registerComponents
 * after.
 */
public interface DownloadModule {
    void applyOptions(Context context, DownloadManagerBuilder builder);

    void registerComponents(Context context, DownloadManager manager);
}
