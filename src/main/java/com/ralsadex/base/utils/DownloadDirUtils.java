/*
 * Keeps one shared instance that holds the application context and the storage managers registered
 * by name, and resolves DirType values through the manager registered as "dir". Nothing here
 * assigns instance, so it must be set before the static lookups run, or they throw
 * NullPointerException.
 */
package com.ralsadex.base.utils;

import android.content.Context;

import com.briteria.framework.storage.StorageManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the application context for the app and finds its storage directories.
 */
public class DownloadDirUtils {

    protected static DownloadDirUtils instance;

    private final Context context;
    private final Map<String, StorageManager> managers = new HashMap<String, StorageManager>();

    protected DownloadDirUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DownloadDirUtils getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    protected void register(String name, StorageManager manager) {
        managers.put(name, manager);
    }

    public StorageManager getDirectory() {
        return managers.get("dir");
    }

    public static File getDirectory(DirType type) {
        StorageManager manager = instance.getDirectory();
        // Every other type looks up the directory named after the constant, e.g. "image"; an
        // unknown name gives null.
        return type == DirType.root ? manager.getRoot() : manager.getDirectory(type.toString());
    }

    public static File getDownloadDir(DirType type) {
        return getDirectory(type);
    }
}
