/*
 * Task states, each tied to a fixed int that is stored in the tasks table, so changing a value
 * misreads saved rows.
 */
package com.ralsadex.wink.request;

/**
 * The states of a task; value() is the int that DownloadInfo.getDownloadState() returns.
 */
public enum DownloadState {
    deleted(-1), pending(0), waiting(1), downloading(2), paused(3), failed(4), completed(5);

    private final int value;

    DownloadState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
