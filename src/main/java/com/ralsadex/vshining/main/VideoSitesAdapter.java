/*
 * Binds each site's title, icon and no-download marker into a grid item, and keeps a delete-mode
 * flag that decides whether the delete button shows. A long press turns delete mode on and reports
 * the item, but it is only wired when a listener was set before the holder was created. The flag
 * itself never refreshes views, so callers rebind afterwards.
 */
package com.ralsadex.vshining.main;

import android.content.Context;
import android.view.View;

import com.ralsadex.vshining.main.adapter.BaseRecycleAdapter;
import com.ralsadex.vshining.main.adapter.BaseViewHolder;

import gotube.video.downloader.lite.R;

public class VideoSitesAdapter extends BaseRecycleAdapter<RequestParams> {

    private boolean deleteMode = false;

    private SiteLongClickListener<RequestParams> listener;

    public VideoSitesAdapter(Context context) {
        super(context, R.layout.recycle_item_video_sites);
    }

    @Override protected void onViewHolderCreated(final BaseViewHolder holder) {
        super.onViewHolderCreated(holder);

        if (listener != null) {
            holder.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    // getPosition can be -1 for a holder not bound to current data, so
                    // out-of-range positions are ignored and the press is not consumed.
                    int pos = holder.getPosition();
                    if (pos >= 0 && pos < items.size()) {
                        setDeleteMode(true);
                        listener.onSiteLongClick(v, pos, items.get(pos));
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override protected void bindItem(BaseViewHolder holder, RequestParams site) {
        holder.setText(R.id.item_desc, site.getTitle());
        holder.setImageResource(R.id.item_icon, site.getIconResId());

        holder.setVisible(R.id.item_no_download, site.isNoDownload());

        // setup the delete button
        if (listener != null && isDeleteMode()) {
            holder.setVisible(R.id.delete_btn, true);
        } else {
            holder.setVisible(R.id.delete_btn, false);
        }
    }

    public void setListener(SiteLongClickListener<RequestParams> listener) {
        this.listener = listener;
    }

    /**
     * Stores the flag only; views change on the next bind.
     */
    public void setDeleteMode(boolean deleteMode) {
        if (this.deleteMode != deleteMode) {
            this.deleteMode = deleteMode;
        }
    }

    public boolean isDeleteMode() {
        return deleteMode;
    }

    public interface SiteLongClickListener<SiteInfo> {

        public void onSiteLongClick(View view, int pos, SiteInfo siteInfo);
    }
}
