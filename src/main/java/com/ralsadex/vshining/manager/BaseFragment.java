/*
 * Base page for the download manager tabs: it records when the page was last switched in or
 * resumed, reports how long it has stayed visible, and offers edit-mode hooks that subclasses
 * override, with no-op defaults. Selections go through the static selection kept by
 * DownloadViewHolder.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.framework.log.AppLogger;

public class BaseFragment extends Fragment implements PageLifecycleListener {
    protected Context context;
    protected long switchStartTime = 0;
    private boolean hasBeenShown = false;

    @Override
    public void onSwitchOut() {
        AppLogger.debug("Fragment ", "onSwitchOut");
    }

    /**
     * A clock moved backwards could give a negative span, which is clamped to 0.
     */
    public long getStayDuration() {
        long stayDuration = System.currentTimeMillis() - this.switchStartTime;
        if (stayDuration < 0) {
            stayDuration = 0;
        }
        return stayDuration;
    }

    @Override
    public void onSwitchIn() {
        AppLogger.debug("Fragment ", "onSwitchIn");
        this.switchStartTime = System.currentTimeMillis();
    }

    protected boolean isEditing() {
        return false;
    }

    protected void selectAll() {
    }

    protected void onDeleted() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Marks the item's key as checked through DownloadViewHolder's static setChecked.
     */
    protected void addToSelection(DownloadInfo key) {
        DownloadViewHolder.setChecked(key.getKey(), true);
    }

    protected void setEditMode(boolean isEditMode) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !this.hasBeenShown) {
            this.hasBeenShown = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        this.switchStartTime = System.currentTimeMillis();
    }
}
