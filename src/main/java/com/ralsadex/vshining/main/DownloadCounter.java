/*
 * Keeps a process-wide download count in a singleton that is created lazily. updateCount stores
 * the value and broadcasts it through NotificationCenter under the key DownloadCountHelper, while
 * setCount stores it without notifying anyone.
 */
package com.ralsadex.vshining.main;

import com.briteria.framework.notification.NotificationCenter;

public class DownloadCounter {
    private static class SingletonHolder {
        private static final DownloadCounter INSTANCE = new DownloadCounter();
    }

    public static DownloadCounter getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private void notifyCountChanged() {
        NotificationCenter.getInstance().dispatch("DownloadCountHelper", count);
    }

    private int count;

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void updateCount(int count) {
        this.count = count;
        notifyCountChanged();
    }

}
