/*
 * Drives a RecyclerView with two sections, downloads in progress followed by finished ones. The
 * in-progress section shows at most five rows until the "more" row is tapped. View types 1 to 5
 * choose the downloading header, plain downloading, "more", downloaded header and downloaded rows,
 * each mapped to a layout and a holder class. Holders route clicks back to onClick, which
 * dispatches by view id to play, pause, resume, delete, select or expand. While attached it
 * listens for DownloadEvent to redraw single visible rows. Selection lives in DownloadViewHolder's
 * static map, and selection changes post DownloadListRefreshEvent.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.ralsadex.analytics.Analytics;
import com.ralsadex.app.DownloadEvent;
import com.ralsadex.base.toast.DialogHelper;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.download.DownloadHelper;
import com.ralsadex.vshining.download.DownloadInfoCallback;
import com.ralsadex.vshining.play.MediaUtil;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.DownloadEngine;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadListAdapter extends ClickableAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<DownloadInfo> downloadedItems;
    private final List<DownloadInfo> downloadingItems;
    /**
     * Maps section 0 to downloadingItems and section 1 to downloadedItems. Both lists are final
     * and refilled in place, so these entries stay valid.
     */
    private SparseArray<List<DownloadInfo>> sectionItems;

    // indexed by view type
    private int[] layoutIds = new int[]{
            R.layout.item_no_content,
            R.layout.item_group_downloading,
            R.layout.item_video_downloading,
            R.layout.item_group_downloading_more,
            R.layout.item_group_downloaded,
            R.layout.item_video_downloaded};
    private View.OnLongClickListener longClickListener;

    /**
     * Type 2 redraws the matching visible row. Type 1 does the same but skips infos already in
     * state 5. Both ignore rows beyond the fifth while the section is collapsed.
     */
    private NotificationListener<DownloadEvent> downloadEventListener = new NotificationListener<DownloadEvent>() {
        @Override
        public void onNotify(String key, DownloadEvent event) {
            if (event.type == 2) {
                refreshDownloading(event.info);
            } else if (event.type == 1) {
                onDownloadUpdated(event.info);
            }
        }
    };
    private boolean editMode;
    private boolean showAllDownloading = false;

    /**
     * Only error code 0 posts a state-change DownloadEvent for the resumed item; failures post
     * nothing.
     */
    private DownloadInfoCallback downloadCallback = new DownloadInfoCallback() {
        @Override
        public void onDownloadInfo(DownloadInfo info, int errorCode) {
            if (errorCode == 0)
                NotificationCenter.getInstance().post(DownloadEvent.forStateChange(info, null));
        }
    };

    public DownloadListAdapter(Context context, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.longClickListener = longClickListener;
        inflater = LayoutInflater.from(context);

        downloadedItems = new ArrayList<>();
        downloadingItems = new ArrayList<>();

        sectionItems = new SparseArray<>();
        sectionItems.put(0, downloadingItems);
        sectionItems.put(1, downloadedItems);

    }

    /**
     * States 0, 3 and 4 resume, 1 and 2 pause, and 5 plays; other states do nothing. The icon
     * (R.id.item_icon under the clicked view) changes at once, and on resume only when
     * DownloadHelper returns true.
     */
    private void onItemAction(View view, DownloadInfo info) {
        if (info == null) return;

        ImageView imageView = (ImageView) view.findViewById(R.id.item_icon);

        switch (info.getDownloadState()) {
            case 0:
            case 3:
            case 4:
                Analytics.logEvent("downloading_continue", null);
                if (DownloadHelper.resumeDownload(context, info, this.downloadCallback)) {
                    imageView.setImageResource(R.drawable.ic_list_pause);
                }
                break;
            case 1:
            case 2:
                Analytics.logEvent("downloading_pause", null);

                DownloadEngine.getInstance().pause(info.getKey());
                imageView.setImageResource(R.drawable.icon_list_download_continue);
                break;
            case 5:
                playMedia(info);
                break;
        }

    }

    private void refreshDownloading(DownloadInfo info) {
        // indexOf finds the row by DownloadInfo equality, so a different instance of the same task
        // can still match before refreshItem swaps it in.
        int idx = downloadingItems.indexOf(info);
        if (idx == -1 || idx >= visibleDownloadingCount()) return;

        refreshItem(idx, info);
    }

    private void onDownloadUpdated(DownloadInfo info) {
        int idx = downloadingItems.indexOf(info);
        if (info.getDownloadState() == 5)
            return;
        if (idx == -1 || idx >= visibleDownloadingCount()) {
            return;
        }
        refreshItem(idx, info);
    }

    /**
     * Caps the in-progress rows at five while collapsed. For example, 8 items give 5 collapsed and
     * 8 once expanded, and 3 items give 3 either way.
     */
    private int visibleDownloadingCount() {
        int count = downloadingItems.size();
        if (count > 5 && !showAllDownloading) count = 5;
        return count;
    }

    /**
     * Plays only items whose resource is a MediaResource. An IOException shows the "file not
     * exists" toast and deletes the record through DownloadManager; any other exception is only
     * logged.
     */
    private void playMedia(DownloadInfo info) {
        if (info == null || !info.fromResource(MediaResource.class)) return;
        try {
            MediaUtil.playDownload(context, info);
        } catch (IOException e) {
            AppLogger.logError(e);
            ToastHelper.showToastResId(context, R.string.toast_file_not_exists, true);
            DownloadManager.getInstance().deleteDownload(info);
        } catch (Exception e) {
            AppLogger.logError(e);
        }

    }

    /**
     * Removes the item from the local list before deleting it by key in DownloadManager, so the
     * redraw that follows no longer shows it.
     */
    private void deleteDownload(DownloadInfo info) {
        if (info == null) return;
        downloadingItems.remove(info);

        DownloadManager.getInstance().deletePendingByKey(info.getKey());

        refresh();

    }

    private boolean hasHiddenItems() {
        return downloadingItems.size() > 5 && !showAllDownloading;
    }

    /**
     * For example, 8 downloading items while collapsed plus 4 downloaded gives 5 + 4 = 9 rows;
     * expanded it gives 12.
     */
    @Override
    public int getItemCount() {
        if (hasHiddenItems())
            return 5 + downloadedItems.size();

        return downloadingItems.size() + downloadedItems.size();
    }

    /**
     * Group headers are also data rows: types 1 and 4 bind the first item of their section. With 8
     * downloading items collapsed and 4 downloaded, position 0 gives 1, positions 1–3 give 2, 4
     * gives 3, 5 gives 4, and 6–8 give 5. With no downloading items visibleCount is 0, so position
     * 0 falls to type 4.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = 1;
        int visibleCount = visibleDownloadingCount();

        if (position < visibleCount - 1) {  // downloading items except the last one
            if (position == 0) {
                viewType = 1;
            } else {
                viewType = 2;
            }
        } else if (position == visibleCount - 1) {

            if (hasHiddenItems()) viewType = 3;
            else {
                if (position == 0)
                    viewType = 1;
                else
                    viewType = 2;
            }

        } else if (position == visibleCount) {
            viewType = 4;
        } else {
            viewType = 5;
        }

        return viewType;

    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createHolder(parent, viewType);
    }

    /**
     * getLayoutId gives 0 for a type past the array, and an unknown type returns a null holder.
     */
    public DownloadViewHolder createHolder(ViewGroup parent, int viewType) {

        int layoutId = getLayoutId(viewType);

        View view = inflater.inflate(layoutId, parent,
                false);
        if (view == null) {
            throw new RuntimeException("no content view for viewType = " + viewType);
        }

        if (viewType == 1)
            return new DownloadingGroupHolder(context, view);
        else if (viewType == 2)
            return new DownloadingItemHolder(context, view);
        else if (viewType == 3)
            return new DownloadingMoreHolder(context, view);
        else if (viewType == 4)
            return new DownloadedGroupHolder(context, view);
        else if (viewType == 5)
            return new DownloadedItemHolder(context, view);
        else
            return null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Registered only while attached, so a detached adapter stops reacting to DownloadEvent.
        NotificationCenter.getInstance().register(DownloadEvent.class, downloadEventListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        NotificationCenter.getInstance().unregister(DownloadEvent.class, downloadEventListener);
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadInfo info = getItem(position);
        // Edit mode is set before bindData because each holder reads its own flag while binding.
        holder.setEditMode(editMode);
        holder.bindData(info);
        holder.bindListeners(this, position);
    }

    /**
     * Copies into the existing list instead of replacing it, keeping the sectionItems entry valid;
     * a null or empty input leaves the section empty.
     */
    public void setDownloadingItems(Collection<DownloadInfo> downloadingItems) {
        this.downloadingItems.clear();

        if (!ListUtils.isEmpty(downloadingItems)) {
            this.downloadingItems.addAll(downloadingItems);
        }
    }

    public void setDownloadedItems(Collection<DownloadInfo> downloadedItems) {
        this.downloadedItems.clear();

        if (!ListUtils.isEmpty(downloadedItems)) {
            this.downloadedItems.addAll(downloadedItems);
        }
    }

    public void setEditMode(boolean mode) {
        this.editMode = mode;

        refresh();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Compares counts only. For example, with 4 downloaded items and 2 selected keys all 4 are
     * checked; with 4 or more selected keys the selection is cleared.
     */
    private void toggleAllSelected() {

        if (downloadedItems.size() > DownloadViewHolder.selectedKeys.size()) {
            for (DownloadInfo info : downloadedItems) {
                DownloadViewHolder.setChecked(info.getKey(), true);
            }
        } else {
            DownloadViewHolder.clearSelected();
        }
    }


    public int getSectionSize(int section) {
        return ListUtils.sizeOf(sectionItems.get(section));
    }


    protected int getLayoutId(int viewType) {
        return viewType < layoutIds.length ? layoutIds[viewType] : 0;
    }

    /**
     * Positions below the visible downloading count index the downloading list, and the rest are
     * offset. For example, with visibleCount 5, position 7 gives downloadedItems[2].
     */
    public DownloadInfo getItem(int position) {
        int visibleCount = visibleDownloadingCount();
        return position < visibleCount ? downloadingItems.get(position) : downloadedItems.get(position - visibleCount);
    }


    @Override
    public void onClick(View v) {
        // Holders tag each clickable view with its DownloadInfo in bindData, so the tag is the
        // row's current item or null.
        DownloadInfo info = (DownloadInfo) v.getTag();
        if (v.getId() == R.id.item_downloaded_container) {
            Analytics.logEvent("file_play", new Bundle());
            playMedia(info);
        } else if (v.getId() == R.id.item_right_container) {

            if (editMode) {
                if (info != null)
                    DownloadViewHolder.toggleSelected(info.getKey());
                // The check box is flipped by hand because selection changes here do not trigger a
                // rebind.
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_delete_check);

                if (checkBox != null) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
                postRefreshEvent();
            } else {
                Analytics.logEvent("file_more", new Bundle());

                MorePopup.showMorePopup(context, v, downloadedItems);
            }
        } else if (v.getId() == R.id.item_downloading_container) {
            if (!editMode) {
                onItemAction(v, info);
            }
        } else if (v.getId() == R.id.item_downloading_delete) {
            if (!editMode) {
                Analytics.logEvent("downloading_delete", new Bundle());

                DialogHelper.showResAlertDialogTwoButtons(context, R.string.tip_delete, 0, R.string.btn_ok,
                        R.string.btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The dialog callback uses the info captured when the row was
                                    // clicked.
                                    deleteDownload(info);
                                }
                            }
                        });
            }
        } else if (v.getId() == R.id.item_delete_check && info != null) {

            DownloadViewHolder.toggleSelected(info.getKey());

            postRefreshEvent();
        } else if (v.getId() == R.id.item_delete_all) {
            toggleAllSelected();
            postRefreshEvent();
            // A full redraw is needed so every visible check box reflects the new selection.
            refresh();
        } else if (v.getId() == R.id.item_more) {
            // Once set, nothing in this adapter collapses the section again.
            showAllDownloading = true;
            refresh();
        }

    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The updated info replaces the row's entry, which may be an older copy of the same task.
     */
    private void refreshItem(int position, DownloadInfo info) {
        downloadingItems.set(position, info);
        // The position is also the adapter position, because downloading rows come first.
        notifyItemChanged(position);
    }

    private void postRefreshEvent() {
        NotificationCenter.getInstance().post(new DownloadListRefreshEvent());
    }

    @Override
    public boolean onLongClick(View v) {
        Analytics.logEvent("file_edit", new Bundle());

        if (longClickListener != null)
            longClickListener.onLongClick(v);

        if (!editMode) {
            this.editMode = true;

        }
        postRefreshEvent();
        refresh();
        return false;
    }

}
