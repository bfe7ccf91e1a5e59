package com.ralsadex.vshining.video.probe;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.wink.util.CompareUtils;

// status: 0 empty, 2 success, 3 retry
public class ProbeResult implements Comparable {
    /**
     * isEmptyResult compares by identity, so a separately built status-0 result is not treated as
     * empty.
     */
    public static final ProbeResult EMPTY = new ProbeResult(0, null);

    ProbeResult(int status, VideoMeta data) {
        this.status = status;
        this.meta = data;
    }

    public static ProbeResult success(VideoMeta data) {
        return new ProbeResult(2, data);
    }

    public static ProbeResult retry(VideoMeta meta, int retryDelay) {
        ProbeResult result = new ProbeResult(3, meta);
        result.retryDelay = retryDelay;
        return result;
    }

    public static boolean isEmptyResult(ProbeResult result) {
        return result == null || result == EMPTY;
    }

    public boolean isFailed() {
        return status == 2 && !VideoMeta.isNullOrEmpty(meta);
    }

    /**
     * Orders by status only; any result ranks above null.
     */
    public int compareStatus(ProbeResult other) {
        return other == null ? 1 : CompareUtils.compare(status, other.status);
    }

    public boolean isRetry() {
        return status == 3;
    }

    @Override
    public int compareTo(Object another) {
        return compareStatus((ProbeResult) another);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use status alone, so results with different meta compare equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeResult that = (ProbeResult) o;

        if (status != that.status) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return status;
    }

    public final VideoMeta meta;
    public boolean cached = false;
    public final int status;
    public int retryDelay;

    @Override
    public String toString() {
        return "ProbeResult{" +
                "meta=" + meta +
                ", status=" + status +
                '}';
    }
}
