/*
 * Lists search keywords in two modes chosen by setItems. In mode 1 it shows at most five
 * history-style rows; in mode 0 it shows every keyword with clock icons plus one trailing footer
 * row. Row clicks go to HistoryListener and are logged through SearchAnalytics as autofill or
 * history picks by mode, and a click on the footer title calls onMoreClick.
 */
package com.ralsadex.vshining.search.autocomplete;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.vshining.search.SearchAnalytics;

import gotube.video.downloader.lite.R;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter {
    private ArrayList<String> items;
    private int mode;
    private HistoryListener listener;

    public SearchHistoryAdapter() {
        this.items = new ArrayList<>();
        this.mode = 0;
    }

    /**
     * Example: mode 1 with 8 items gives 5 rows; mode 0 with 3 items gives 4 rows, the last being
     * the footer. An empty list in mode 0 still shows the footer.
     */
    @Override
    public int getItemCount() {
        return this.mode == 1 ? Math.min(items.size(), 5) : items.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Bindable bindable = (Bindable) holder;
        bindable.bind(position);
    }

    /**
     * Only the last row in mode 0 is the footer type 1; every other row is type 0.
     */
    @Override
    public int getItemViewType(int position) {
        return position == getItemCount() - 1 && mode == 0 ? 1 : 0;
    }

    /**
     * Only view types 0 and 1 are produced by getItemViewType, and both holders implement
     * Bindable, which onBindViewHolder relies on.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_item, parent, false);
                return new HistoryViewHolder(view1);
            case 1:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_bottom, parent, false);
                return new BottomViewHolder(view2);
            default:
                break;
        }
        return null;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to data do not reach it,
     * and redraws all rows.
     */
    public void setItems(int mode, List<String> data) {
        this.mode = mode;
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    public interface HistoryListener {
        void onHistoryClick(String text);

        void onMoreClick();
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder implements
            Bindable {
        private TextView titleText;
        private ImageView icon;
        private LinearLayout layout;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.search_history_layout);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            titleText = (TextView) itemView.findViewById(R.id.title);
        }

        /**
         * The position and keyword are captured at bind time for the click handler. Nothing is
         * logged when no listener is set.
         */
        public void bind(final int position) {
            final String keyword = items.get(position);
            titleText.setText(keyword);
            if (mode == 1) {
                icon.setImageResource(R.drawable.ic_history_small);
            } else {
                icon.setImageResource(R.drawable.ic_time);
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHistoryClick(keyword);
                        if (mode == 1) {
                            SearchAnalytics.trackAutoFillItem(position, keyword);
                        } else {
                            SearchAnalytics.trackHistoryItem(position, keyword);
                        }
                    }
                }
            });
        }
    }

    class BottomViewHolder extends RecyclerView.ViewHolder implements

            Bindable {
        private TextView titleView;

        public BottomViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
        }

        /**
         * The position is unused; binding only attaches the more-click handler.
         */
        public void bind(int position) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMoreClick();
                    }
                }
            });
        }
    }

    interface Bindable {
        void bind(int position);
    }

}
