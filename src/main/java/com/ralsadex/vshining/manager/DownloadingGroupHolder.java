/*
 * Binds the header row of the downloading section, which also shows that section's first item. An
 * inner DownloadingItemHolder binds the item on the same view, and this class adds the title with
 * the section count and a selected state that marks edit mode.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.wink.request.DownloadInfo;

import gotube.video.downloader.lite.R;

public class DownloadingGroupHolder extends DownloadViewHolder {
    boolean editMode = false;
    DownloadingItemHolder itemHolder;

    public DownloadingGroupHolder(Context context, View view) {
        super(context, view);
        itemHolder = new DownloadingItemHolder(context, view);
    }

    @Override
    public void setText(int id, CharSequence text) {
        if (id == R.id.item_group) {
            TextView textView = (TextView) itemView.findViewById(id);
            textView.setText(text);

        } else {
            itemHolder.setText(id, text);

        }
    }

    @Override
    protected void bindListeners(ClickableAdapter adapter, int position) {
        itemHolder.bindListeners(adapter, position);
        // Counts the whole downloading list, including rows hidden while the section is collapsed.
        int size = ((DownloadListAdapter) adapter).getSectionSize(0);
        setText(R.id.item_group, getContext().getResources().getString(R.string.text_downloading, size));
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
