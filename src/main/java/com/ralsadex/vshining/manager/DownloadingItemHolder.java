/*
 * Binds one in-progress download row: sizes, title, progress, type icon, thumbnail and a status
 * line. The status line reads "pending", the speed, or "paused", with a matching pause or continue
 * icon. The action container and delete button are tagged with the info and routed to the adapter.
 * In edit mode the row is marked selected and both controls are disabled.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.util.CollectionUtils;
import com.briteria.framework.log.AppLogger;

import gotube.video.downloader.lite.R;

public class DownloadingItemHolder extends DownloadViewHolder {
    boolean editMode = false;

    public DownloadingItemHolder(Context context, View view) {
        super(context, view);
    }

    /**
     * States 0 and 1 show "pending", state 2 shows the tracer speed with "/S", and states 3 and 4
     * show "paused" with the continue icon. Any other state clears the text and leaves the icon
     * unchanged.
     */
    private void updateActionState(DownloadInfo info) {
        int state = info.getDownloadState();
        ImageView imageView = (ImageView) itemView.findViewById(R.id.item_downloading_action);
        String txt = "";
        switch (state) {
            case 0:
            case 1:
                txt = getContext().getString(R.string.download_pending);
                imageView.setImageResource(R.drawable.ic_list_pause);
                break;
            case 2:
                txt = CollectionUtils.formatSpeed(info.getTracer().speed) + "/S";
                imageView.setImageResource(R.drawable.ic_list_pause);
                break;
            case 3:
            case 4:
                txt = getContext().getString(R.string.download_paused);
                imageView.setImageResource(R.drawable.icon_list_download_continue);
                break;
        }
        setText(R.id.item_speed, txt);
    }

    @Override
    protected void bindListeners(ClickableAdapter adapter, int position) {
        super.bindListeners(adapter, position);

        bindClickListener(R.id.item_downloading_container, adapter);
        bindClickListener(R.id.item_downloading_delete, adapter);

    }

    @Override
    public void bindData(DownloadInfo info) {
        MediaResource resource = (MediaResource) info.getResource();
        // With a null resource nothing is bound, so a reused row keeps whatever it last showed.
        if (resource == null) return;
        setText(R.id.item_duration, resource.getDuration());
        AppLogger.logInfo("DOWNLOADING", "DownloadedSizeInBytes : %d  , TotalSizeInBytes : %d ", info.getDownloadedSizeInBytes(), info.getTotalSizeInBytes());
        setText(R.id.item_downloaded, CollectionUtils.formatSize(info.getDownloadedSizeInBytes()) + "/" +
                CollectionUtils.formatSize(info.getTotalSizeInBytes()));
        setText(R.id.item_title, info.getTitle());

        setTag(R.id.item_action, info);

        // The row's progress bar comes from the info's own progress value.
        int progress = info.getDownloadProgress();
        setProgress(progress);
        setTag(R.id.item_downloading_delete, info);
        setTag(R.id.item_downloading_container, info);
        updateActionState(info);

        if (resource.avType == 1) {
            setImageResource(R.id.item_downloaded_type, R.drawable.ic_list_music);
        } else {
            setImageResource(R.id.item_downloaded_type, R.drawable.ic_list_video);
        }

        if (!TextUtils.isEmpty(resource.getOwner().thumbnailUrl))
            loadThumbnail(resource.getOwner().thumbnailUrl);
        else
            setImageResource(R.id.item_icon, R.drawable.ic_video_thumb);
        setViewSelected(R.id.item_downloading_enabled, editMode);

        // Disabled alongside the adapter, which already ignores these two clicks in edit mode.
        setViewDisabled(R.id.item_downloading_container, editMode);
        setViewDisabled(R.id.item_downloading_delete, editMode);

    }

    @Override
    protected void setEditMode(boolean mode) {
        this.editMode = mode;

    }


}
