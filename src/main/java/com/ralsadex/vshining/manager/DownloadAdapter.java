/*
 * Supplies download items to a RecyclerView and handles the taps on each row. onBindViewHolder
 * gives the holder the adapter's edit flag, then the data, then registers this adapter as the
 * row's click and long-click listener, so onClick and onLongClick see every tap. Selection is kept
 * in the static DownloadViewHolder.selectedKeys map, which other lists share, and each change to
 * it is announced with a DownloadListRefreshEvent. setItems replaces the list without notifying
 * the view, so callers call notifyDataSetChanged afterwards.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.ralsadex.analytics.Analytics;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.play.MediaUtil;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadAdapter extends ClickableAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<DownloadInfo> items;
    private boolean editMode;
    /**
     * Outside listener that onLongClick calls before it turns on edit mode.
     */
    private View.OnLongClickListener longClickListener;

    public DownloadAdapter(Context context, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.longClickListener = longClickListener;

        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }

    /**
     * A layout id of 0 from getLayoutRes falls back to createCustomView, and a null view from
     * either path throws. Each holder built here is a DownloadedViewHolder, whatever the viewType.
     */
    public DownloadViewHolder createHolder(ViewGroup parent, int viewType) {

        View contentView = null;
        int layoutId = getLayoutRes(viewType);
        if (layoutId == 0) {
            contentView = createCustomView(viewType);
        } else {
            contentView = inflater.inflate(layoutId, parent, false);
        }

        if (contentView == null) {
            throw new RuntimeException("no content view for viewType = " + viewType);
        }

        return new DownloadedViewHolder(context, contentView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        DownloadInfo itemData = getItem(position);
        // The flag has to be set before bindData, because DownloadedViewHolder reads it to choose
        // between showing the more button and the check box.
        holder.setEditMode(this.editMode);
        holder.bindData(itemData);
        holder.bindListeners(this, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Only one view type, so the base adapter passes 0 to getLayoutRes and createCustomView.
        return 0;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to data are not seen here.
     * A null or empty collection leaves the list empty. The view is not refreshed.
     */
    public void setItems(Collection<DownloadInfo> data) {
        items.clear();
        if (!ListUtils.isEmpty(data)) {
            items.addAll(data);
        }
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Redraws every row so each holder picks up the new flag.
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return editMode;
    }

    protected int getLayoutRes(int viewType) {
        return R.layout.item_video_downloaded;
    }

    protected View createCustomView(int viewType) {
        return null;
    }

    public DownloadInfo getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public void onClick(View v) {
        // The tag is the row's DownloadInfo, set in bindData. It is null for rows bound without a
        // resource.
        DownloadInfo info = (DownloadInfo) v.getTag();
        if (v.getId() == R.id.item_downloaded_container) {
            playVideo(info);
        } else if (v.getId() == R.id.item_right_container) {
            // In edit mode, a tap on the right area toggles the row's key and flips the check box
            // inside the tapped view, which keeps the box and the map in step without a rebind.
            if (editMode) {
                if (info != null) {
                    DownloadViewHolder.toggleSelected(info.getKey());
                }

                CheckBox checkBox = (CheckBox) v.findViewById(R.id.item_delete_check);
                if (checkBox != null) {
                    checkBox.setChecked(!checkBox.isChecked());
                }

                postRefreshEvent();
            } else {
                // The whole items list is passed, so a delete from the popup also removes the
                // entry from this adapter's list.
                MorePopup.showMorePopup(context, v, items);
            }
        } else if (v.getId() == R.id.item_delete_check) {
            if (info != null) {
                DownloadViewHolder.toggleSelected(info.getKey());
                postRefreshEvent();

            }
        }
    }

    private void playVideo(DownloadInfo info) {
        // Only infos whose resource is a MediaResource are played. An IOException is taken to mean
        // the file is gone: a toast is shown and the record is deleted, which also posts
        // DownloadsChangedEvent.
        if (info != null && info.fromResource(MediaResource.class)) {
            try {
                MediaUtil.playDownload(context, info);
            } catch (IOException ioe) {
                AppLogger.logException(ioe);
                ToastHelper.showToastResId(context, R.string.toast_file_not_exists, true);

                DownloadManager.getInstance().deleteDownload(info);
            } catch (Exception e) {
                AppLogger.logException(e);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Analytics.logEvent("file_edit", new Bundle());
        if (longClickListener != null) {
            longClickListener.onLongClick(v);
        }

        // Long press only turns edit mode on; turning it off goes through setEditMode. Returning
        // false reports the long press as not consumed.
        if (!editMode) {
            editMode = true;
        }

        postRefreshEvent();
        notifyDataSetChanged();

        return false;
    }

    /**
     * Toggles select-all, announces the change, then redraws the rows so their check boxes follow
     * selectedKeys.
     */
    public void refresh() {
        selectAll();

        postRefreshEvent();
        notifyDataSetChanged();
    }

    /**
     * Selects every row unless all of them are already selected, in which case the selection is
     * cleared. The keys are compared, since selectedKeys is shared with other lists.
     */
    private void selectAll() {
        // Example: items A and B with only A selected gives false, so both are added. A second
        // call finds both and clears the map. With an empty list the flag stays true, so the
        // shared selection is cleared.
        boolean allSelected = true;
        for (DownloadInfo item : items) {
            allSelected &= DownloadViewHolder.selectedKeys.containsKey(item.getKey());
        }
        if (!allSelected) {
            for (DownloadInfo item : items) {
                DownloadViewHolder.setChecked(item.getKey(), true);
            }
        } else {
            DownloadViewHolder.clearSelected();
        }
    }

    private void postRefreshEvent() {
        // List screens listen for this event to refresh their selection-dependent UI.
        NotificationCenter.getInstance().post(new DownloadListRefreshEvent());
    }
}
