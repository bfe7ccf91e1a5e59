/*
 * Outcome of one probe: a status code, optional video metadata, and a progress value for status 3.
 * Results are made by the of factories or taken from EMPTY. They are ordered and compared by
 * status alone, so two results with different metadata but the same status are equal.
 */
package com.ralsadex.vshining.video.probe;

import com.ralsadex.vshining.video.VideoMeta;
import com.ralsadex.wink.util.CompareUtils;

// status: 0 empty, 2 video found, 3 page script to run with progress
public class ProbeResult implements Comparable {
    /**
     * isInvalid compares by identity, so a separately built status-0 result is not treated as
     * empty.
     */
    public static final ProbeResult EMPTY = new ProbeResult(0, null);

    /**
     * Package-private, so outside code obtains results through the of factories or EMPTY.
     */
    ProbeResult(int status, VideoMeta data) {
        this.status = status;
        this.meta = data;
    }

    public static ProbeResult of(VideoMeta data) {
        return new ProbeResult(2, data);
    }

    /**
     * Status 3 carries the progress value. The other factory leaves progress at 0.
     */
    public static ProbeResult of(VideoMeta meta, int progress) {
        ProbeResult result = new ProbeResult(3, meta);
        result.progress = progress;
        return result;
    }

    /**
     * Checks identity, so null and the shared EMPTY instance are the only invalid results.
     */
    public static boolean isInvalid(ProbeResult result) {
        return result == null || result == EMPTY;
    }

    /**
     * Needs both status 2 and non-empty meta, so of(null) yields a result with no video.
     */
    public boolean hasVideo() {
        return status == 2 && !VideoMeta.isNullOrEmpty(meta);
    }

    /**
     * A null other ranks this result higher and returns 1.
     */
    public int compareStatus(ProbeResult other) {
        return other == null ? 1 : CompareUtils.compare(status, other.status);
    }

    public boolean hasPageProgress() {
        return status == 3;
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when given something that is not a ProbeResult.
        return compareStatus((ProbeResult) another);
    }

    /**
     * meta, progress and keepProbing are ignored, which keeps equals consistent with hashCode
     * returning status.
     */
    @Override
    public boolean equals(Object o) {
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
    /**
     * Defaults to false and is not read anywhere in this class.
     */
    public boolean keepProbing = false;
    public final int status;
    public int progress;

    @Override
    public String toString() {
        return "ProbeResult{" +
                "meta=" + meta +
                ", status=" + status +
                '}';
    }
}
