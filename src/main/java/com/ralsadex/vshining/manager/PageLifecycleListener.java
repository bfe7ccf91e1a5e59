/*
 * Declares callbacks for a page being switched out and switched in.
 */
package com.ralsadex.vshining.manager;

public interface PageLifecycleListener {
    void onSwitchOut();

    void onSwitchIn();
}
