/*
 * Binds the last visible downloading row while the section is collapsed. It binds like a plain
 * downloading item through an inner DownloadingItemHolder and adds the "more" button, which makes
 * the adapter show every item.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.view.View;

import com.ralsadex.wink.request.DownloadInfo;

import gotube.video.downloader.lite.R;

public class DownloadingMoreHolder extends DownloadViewHolder {
    boolean editMode = false;
    DownloadingItemHolder itemHolder;


    public DownloadingMoreHolder(Context context, View view) {
        super(context, view);
        itemHolder = new DownloadingItemHolder(context, view);
    }


    @Override
    protected void bindListeners(ClickableAdapter adapter, int position) {
        itemHolder.bindListeners(adapter, position);
        // The adapter's handling for item_more sets showAllDownloading and redraws every row.
        bindClickListener(R.id.item_more, adapter);

    }

    @Override
    public void bindData(DownloadInfo info) {

        itemHolder.setEditMode(editMode);
        itemHolder.bindData(info);
        setViewSelected(R.id.item_container, editMode);

    }

    @Override
    protected void setEditMode(boolean mode) {
        this.editMode = mode;
    }


}
