/*
 * Binds one completed-download row: its texts, type icon and thumbnail, plus the selection check
 * box in edit mode. On each bind the adapter calls setEditMode, then bindData, then bindListeners.
 * The edit flag held here decides whether the more button or the check box is shown.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.util.CollectionUtils;

import gotube.video.downloader.lite.R;

public class DownloadedViewHolder extends DownloadViewHolder {
    /**
     * Stays false until the adapter sets it before each bind.
     */
    boolean editMode = false;

    public DownloadedViewHolder(Context context, View view) {
        super(context, view);
    }

    @Override
    protected void bindListeners(ClickableAdapter adt, int position) {
        super.bindListeners(adt, position);

        // Each listener is the adapter itself. The check box gets a click listener but no
        // long-click listener.
        this.bindClickListener(R.id.item_right_container, adt);
        this.bindClickListener(R.id.item_downloaded_container, adt);
        this.bindClickListener(R.id.item_delete_check, adt);

        this.bindLongClickListener(R.id.item_downloaded_container, adt);
        this.bindLongClickListener(R.id.item_right_container, adt);
    }

    @Override
    public void bindData(DownloadInfo itemData) {
        // getResource() must return a MediaResource, or the cast throws. When it is null, only the
        // title and size are bound and the tags are cleared, so a reused view keeps nothing of the
        // previous row.
        MediaResource resource = (MediaResource) itemData.getResource();
        if (resource != null) {
            setText(R.id.item_duration, resource.getDuration());
            setText(R.id.item_source, resource.getOwner().getSource().toString());
            setText(R.id.item_title, itemData.getTitle());
            setText(R.id.item_size, CollectionUtils.formatSize(itemData.getTotalSizeInBytes()));

            setTag(R.id.item_downloaded_container, itemData);
            setTag(R.id.item_right_container, itemData);
            setTag(R.id.item_delete_check, itemData);

            // avType 1 draws the music icon; every other value draws the video icon.
            if (resource.avType == 1) {
                setImageResource(R.id.item_downloaded_type, R.drawable.ic_list_music);
            } else {
                setImageResource(R.id.item_downloaded_type, R.drawable.ic_list_video);
            }

            // An empty thumbnail url sets the placeholder image directly instead of calling the
            // loader.
            if (!TextUtils.isEmpty(resource.getOwner().thumbnailUrl)) {
                loadThumbnail(resource.getOwner().thumbnailUrl);
            } else {
                setImageResource(R.id.item_icon, R.drawable.ic_video_thumb);
            }

            // In edit mode the check box replaces the more button and is set from selectedKeys, so
            // the selection survives scrolling. Outside edit mode the box is only hidden and keeps
            // its last checked state.
            if (editMode) {
                setVisibility(R.id.item_downloaded_more, View.GONE);
                setVisibility(R.id.item_delete_check, View.VISIBLE);
                setCheckedForKey(R.id.item_delete_check, itemData.getKey());
            } else {
                setVisibility(R.id.item_downloaded_more, View.VISIBLE);
                setVisibility(R.id.item_delete_check, View.GONE);
            }
        } else {
            bindWithoutResource(itemData);
        }
    }

    @Override
    protected void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
}
