/*
 * Names one app folder and lets subclasses list the StorageDir entries inside it; StorageManager
 * reads that list once, when it is constructed, and resolves every directory against getRoot.
 */
package com.briteria.framework.storage;

import android.content.Context;

import java.io.File;
import java.util.Collection;

/**
 * Describes a storage folder of the app: its name and the directories it holds.
 */
public abstract class StorageConfig {

    private final Context context;
    private final String name;

    public StorageConfig(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    protected abstract Collection<StorageDir> getDirectories();

    /**
     * The folder under the app's own external files directory (internal files when there is no
     * external storage).
     */
    File getRoot() {
        File base = context.getExternalFilesDir(null);
        // Built anew on each call, so the root follows external storage as it becomes available or
        // unavailable.
        return new File(base != null ? base : context.getFilesDir(), name);
    }
}
