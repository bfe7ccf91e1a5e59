/*
 * An immutable pair of result code and HTTP status; DownloadRequest.execute builds it only with
 * code 0.
 */
package com.ralsadex.wink.request;

/**
 * The outcome of a DownloadRequest: 0 or a negative / 4099 result code, and the HTTP status
 * (0 when no response came).
 */
public class DownloadResponse {
    public final int code;
    public final int status;

    public DownloadResponse(int code, int status) {
        this.code = code;
        this.status = status;
    }

    public boolean isSuccessful() {
        return code == 0;
    }
}
