/*
 * Lists the app's storage directories; each constant carries a fixed path string, and
 * DownloadDirUtils looks directories up by the constant's name.
 */
package com.ralsadex.base.utils;

/**
 * The app's storage directories; value() is the path under the app folder.
 */
public enum DirType {
    root(""), log("log"), image("image"), crash("crash"), cache("cache"), video("video");

    private final String value;

    DirType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
