/*
 * Indexes a config's directories by name, then creates them and finds them on disk. prepare makes
 * the root and every directory and deletes old files in auto-clean ones; getDirectory resolves one
 * by walking up its parents to the root. Nothing is cached, so every path is rebuilt from the
 * config on each call.
 */
package com.briteria.framework.storage;

import com.briteria.framework.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes the directories of a StorageConfig and finds them by name.
 */
public class StorageManager {

    private final StorageConfig config;
    private final Map<String, StorageDir> dirs = new HashMap<String, StorageDir>();

    public StorageManager(StorageConfig config) {
        this.config = config;
        // A later directory with the same name replaces an earlier one.
        for (StorageDir dir : config.getDirectories())
            dirs.put(dir.name, dir);
    }

    /**
     * Creates the root and each directory, and drops the expired files of auto-clean ones.
     * False when a directory cannot be made.
     */
    public boolean prepare() {
        if (!FileUtils.ensureDir(getRoot()))
            return false;
        for (StorageDir dir : dirs.values()) {
            File file = resolve(dir);
            // Stops at the first directory that cannot be made and leaves the rest unmade; HashMap
            // order decides which those are.
            if (!FileUtils.ensureDir(file))
                return false;
            if (dir.autoClean)
                clean(file, System.currentTimeMillis() - dir.expireTime);
        }
        return true;
    }

    public File getRoot() {
        return config.getRoot();
    }

    public File getDirectory(String name) {
        StorageDir dir = dirs.get(name);
        return dir == null ? null : resolve(dir);
    }

    private File resolve(StorageDir dir) {
        // The recursion follows parent links, so a parent need not be registered in the config
        // itself.
        File parent = dir.parent == null ? getRoot() : resolve(dir.parent);
        return dir.path == null ? parent : new File(parent, dir.path);
    }

    private static void clean(File dir, long before) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            // Only plain files directly inside are checked; subdirectories are left alone, and a
            // failed delete is ignored.
            if (f.isFile() && f.lastModified() < before)
                f.delete();
        }
    }
}
