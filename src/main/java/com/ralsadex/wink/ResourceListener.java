/*
 * Callbacks for a resource's start, its percent progress, completion, and failure with an int
 * error.
 */
package com.ralsadex.wink;

public interface ResourceListener {
    void onResourceStart(Resource resource);
    void onResourceProgress(Resource resource, int percent);
    void onResourceComplete(Resource resource);
    void onResourceFailed(Resource resource, int error);
}
