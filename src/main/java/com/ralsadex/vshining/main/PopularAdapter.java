/*
 * Binds feed video items to rows of the main list layout through the base adapter. Each row gets
 * the title, channel and date, view count, duration and thumbnail. Taps on a row's download button
 * go to a listener that the owner registers.
 */
package com.ralsadex.vshining.main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.ralsadex.vshining.image.ImageLoader;
import com.ralsadex.vshining.main.adapter.BaseRecycleAdapter;
import com.ralsadex.vshining.main.adapter.BaseViewHolder;

import gotube.video.downloader.lite.R;

public class PopularAdapter extends BaseRecycleAdapter<FeedResult.VideoItem> {
    private OnDownloadClickListener listener;

    public PopularAdapter(Context context) {
        super(context, R.layout.recyele_main_info_list);
    }

    @Override
    protected void onViewHolderCreated(final BaseViewHolder holder) {
        super.onViewHolderCreated(holder);
        // The button is wired only if a listener already exists when the holder is created.
        // setOnDownloadClickListener therefore has to be called before rows are made, and the
        // fragment does so before attaching the adapter.
        if (listener != null) {
            holder.findView(R.id.download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up at click time, not captured at bind time; a row being
                    // rebound or removed has no position and its tap is dropped.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onDownloadClick(items.get(position));
                    }
                }
            });
        }
    }

    @Override
    protected void bindItem(BaseViewHolder holder, FeedResult.VideoItem item) {
        holder.setText(R.id.title, item.title);

        // Channel name and publish date share one text view, separated by a tab.
        String from = item.channelName + "\t" + item.publishDate;
        holder.setText(R.id.from, from);
        holder.setText(R.id.total_views, item.viewCount);
        holder.setText(R.id.duration, item.durationText);

        ImageView thumb = holder.findView(R.id.thumb);
        ImageLoader.getInstance().displayVideoThumb(context, item.thumbnailUrl, thumb);
    }

    /**
     * Receives the item whose download button was tapped.
     */
    interface OnDownloadClickListener {
        void onDownloadClick(FeedResult.VideoItem item);
    }

    public void setOnDownloadClickListener(OnDownloadClickListener listener) {
        this.listener = listener;
    }
}
