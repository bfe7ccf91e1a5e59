/*
 * Binds the header row of the downloaded section, which also shows that section's first download.
 * An inner DownloadedItemHolder on the same view binds the item's fields and listeners. This class
 * adds the group title with the section count and a select-all button that is visible only in edit
 * mode.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.wink.request.DownloadInfo;

import gotube.video.downloader.lite.R;

public class DownloadedGroupHolder extends DownloadViewHolder {
    boolean editMode = false;
    DownloadedItemHolder itemHolder;

    public DownloadedGroupHolder(Context context, View view) {
        super(context, view);
        itemHolder = new DownloadedItemHolder(context, view);
    }

    @Override
    public void setText(int id, CharSequence text) {
        // Only the group title is set here; every other id goes to the inner item holder.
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
        // Uses the full size of section 1, the downloaded list.
        int size = ((DownloadListAdapter) adapter).getSectionSize(1);
        setText(R.id.item_group, getContext().getResources().getString(R.string.text_downloaded, size));
        bindClickListener(R.id.item_delete_all, adapter);

    }

    @Override
    public void bindData(DownloadInfo info) {
        // The inner holder has its own edit flag, so it is handed over before binding.
        itemHolder.setEditMode(editMode);
        itemHolder.bindData(info);
        if (editMode)
            setVisibility(R.id.item_delete_all, View.VISIBLE);
        else {
            setVisibility(R.id.item_delete_all, View.GONE);
        }
    }

    @Override
    protected void setEditMode(boolean mode) {
        this.editMode = mode;
    }

}
