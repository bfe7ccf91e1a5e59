/*
 * Implemented once per site; VideoStreamFactory picks the one for a Video's source.
 */
package com.ralsadex.vshining.video;

/**
 * Fills a Video's resources with its streams. fetchVideoSteams blocks and returns 0 on success,
 * or a negative error code.
 */
public interface VideoStreamUriGetter {
    int fetchVideoSteams(Video video);

    void cancel();

    boolean isCancelled();
}
