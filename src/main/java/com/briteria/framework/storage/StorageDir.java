/*
 * A fixed name and parent, plus a path, a cleaning flag and an expiry that StorageManager reads
 * directly through package access.
 */
package com.briteria.framework.storage;

/**
 * A directory of a StorageConfig, at path under its parent (or under the root without one).
 */
public class StorageDir {

    final String name;
    final StorageDir parent;
    /**
     * When null, the directory resolves to its parent itself.
     */
    String path;
    boolean autoClean;
    /**
     * In milliseconds; with autoClean set, files older than now minus this are deleted.
     */
    long expireTime;

    public StorageDir(String name, StorageDir parent) {
        this.name = name;
        this.parent = parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setAutoClean(boolean autoClean) {
        this.autoClean = autoClean;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
}
