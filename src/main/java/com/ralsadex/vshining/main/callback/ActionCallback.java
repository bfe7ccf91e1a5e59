/*
 * Pair of hooks called when an action starts and when it ends.
 */
package com.ralsadex.vshining.main.callback;

public interface ActionCallback {
    void onBegin();
    void onEnd();
}
