/*
 * Binds one finished download row: duration, source, title, size, type icon and thumbnail. It tags
 * the clickable views with the info for the adapter's onClick. In edit mode the "more" button
 * gives way to a check box whose state comes from the shared selection map by key. The downloaded
 * group header reuses it for its first row.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.util.CollectionUtils;

import gotube.video.downloader.lite.R;

public class DownloadedItemHolder extends DownloadViewHolder {
    boolean editMode = false;

    public DownloadedItemHolder(Context context, View view) {
        super(context, view);
    }


    @Override
    protected void bindListeners(ClickableAdapter adapter, int position) {
        super.bindListeners(adapter, position);

        // The right container and the downloaded container also get long-click bindings, so a long
        // press on either one starts edit mode through the adapter.
        bindClickListener(R.id.item_right_container, adapter);
        bindClickListener(R.id.item_delete_check, adapter);
        bindClickListener(R.id.item_downloaded_container, adapter);
        bindLongClickListener(R.id.item_downloaded_container, adapter);
        bindLongClickListener(R.id.item_right_container, adapter);


    }

    @Override
    public void bindData(DownloadInfo info) {
        // The resource must be a MediaResource, or this cast throws. A null resource binds only the
        // title and size and clears the tags, so nothing of a reused row's previous download stays.
        MediaResource resource = (MediaResource) info.getResource();
        if (resource == null) {
            bindWithoutResource(info);
            return;
        }
        setText(R.id.item_duration, resource.getDuration());
        setText(R.id.item_source, resource.getOwner().getSource().toString());
        setText(R.id.item_title, info.getTitle());
        setText(R.id.item_size, CollectionUtils.formatSize(info.getTotalSizeInBytes()));
        setTag(R.id.item_delete_check, info);
        setTag(R.id.item_downloaded_container, info);
        setTag(R.id.item_right_container, info);

        // avType 1 shows the music icon; every other value shows the video icon.
        if (resource.avType == 1) {
            setImageResource(R.id.item_downloaded_type, R.drawable.ic_list_music);
        } else {
            setImageResource(R.id.item_downloaded_type, R.drawable.ic_list_video);
        }

        String thumbUrl = resource.getOwner().thumbnailUrl;
        // An empty or null thumbnail URL falls back to the bundled placeholder.
        if (!TextUtils.isEmpty(thumbUrl))
            loadThumbnail(thumbUrl);
        else
            setImageResource(R.id.item_icon, R.drawable.ic_video_thumb);

        if (editMode) {

            setVisibility(R.id.item_downloaded_more, View.GONE);
            setVisibility(R.id.item_delete_check, View.VISIBLE);


            setCheckedForKey(R.id.item_delete_check, info.getKey());
        } else {

            setVisibility(R.id.item_downloaded_more, View.VISIBLE);
            setVisibility(R.id.item_delete_check, View.GONE);
        }
    }

    @Override
    protected void setEditMode(boolean mode) {
        this.editMode = mode;
    }


}
