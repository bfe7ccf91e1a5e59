/*
 * Generic RecyclerView adapter over a list of T that adds an optional footer row, view type 1092,
 * after the data to show a loading spinner or a retry message. getItemCount adds one slot when
 * hasLoadMore is set, getItemViewType maps slots past the data to 1092, and inflateHolder picks
 * include_load_more for that type or the resolved row layout otherwise. bindHolder switches the
 * footer between progress and failure from loadFailed and hands data rows to the subclass's
 * bindItem. Click and retry listeners are wired when a holder is created, so they must be set
 * before rows are first laid out.
 */
package com.ralsadex.vshining.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gotube.video.downloader.lite.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecycleAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    /**
     * Used as the layout resource id for every data row when no type resolver is set.
     */
    private int defaultViewType;
    /**
     * When true, one footer slot is counted after the data.
     */
    private boolean hasLoadMore = false;
    private ViewTypeResolver<T> itemTypeResolver;
    private LayoutInflater inflater;
    protected List<T> items;
    private OnItemClickListener<T> itemClickListener;
    /**
     * Chooses the footer's look: failure text when true, spinner when false; appendItems sets it
     * on a null list, and only setLoadFailed sets it back.
     */
    private boolean loadFailed = false;
    private OnRetryListener retryListener;

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int position, T item);
    }

    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * getViewType turns a view type into a layout id; getViewTypeFor picks a view type for one
     * data row.
     */
    public interface ViewTypeResolver<T> {
        int getViewType(int viewType);
        int getViewTypeFor(int position, T item);
    }

    public BaseRecycleAdapter(Context context, int defaultViewType) {
        this.context = context;
        items = new ArrayList();
        this.defaultViewType = defaultViewType;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Footer holders get the retry tap handler; every other holder goes through
     * onViewHolderCreated so subclasses can attach their own listeners.
     */
    private BaseViewHolder createHolder(View itemView, int viewType) {
        BaseViewHolder holder = new BaseViewHolder(context, itemView);
        switch (viewType) {
            case 1092:
                bindRetryListener(holder);
                return holder;
            default:
                onViewHolderCreated(holder);
                return holder;
        }
    }

    private boolean hasLoadMoreItem() {
        return hasLoadMore;
    }

    /**
     * Tapping the failure text puts the footer back on its spinner before asking for a retry, so
     * progress shows while the reload runs. Nothing is attached if no retry listener exists when
     * the footer holder is created.
     */
    private void bindRetryListener(final BaseViewHolder holder) {
        if (retryListener != null) {
            holder.setOnClick(R.id.fail_text, new View.OnClickListener() {
                public void onClick(View view) {
                    showLoadMoreProgress(holder);
                    retryListener.onRetry();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Example: five items with hasLoadMore true gives 6, and slot 5 is the footer.
        int itemCount = items.size();
        return hasLoadMoreItem() ? itemCount + 1 : itemCount;
    }

    private int getLoadMoreLayout(int viewType) {
        switch (viewType) {
            case 1092:
                return R.layout.include_load_more;
            default:
                return 0;
        }
    }

    private void showLoadMoreProgress(BaseViewHolder holder) {
        holder.setVisible(R.id.fail_text, false);
        holder.setVisible(R.id.progress, true);
    }

    /**
     * Returns 0 for the footer type or while the list is empty, which sends inflateHolder on to
     * the footer layout lookup.
     */
    private int resolveLayout(int viewType) {
        return (!items.isEmpty() && viewType != 1092) ? (itemTypeResolver == null ? defaultViewType : itemTypeResolver.getViewType(viewType)) : 0;
    }

    private void showLoadFailed(BaseViewHolder holder) {
        holder.setVisible(R.id.fail_text, true);
        holder.setVisible(R.id.progress, false);
    }

    public BaseViewHolder inflateHolder(ViewGroup viewGroup, int viewType) {
        int layout = resolveLayout(viewType);
        // A zero layout here means the type is the footer or unknown; an unknown type with no
        // layout ends in the exception below.
        if (layout == 0) {
            layout = getLoadMoreLayout(viewType);
        }
        if (layout != 0) {
            return createHolder(inflater.inflate(layout, viewGroup, false), viewType);
        }
        throw new RuntimeException("no recycle view holder layout for viewType = " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseViewHolder, int position) {
        bindHolder((BaseViewHolder) baseViewHolder, position);
    }

    public void setOnItemClickListener(OnItemClickListener<T> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnRetryListener(OnRetryListener retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Called for each data-row holder as it is made; subclasses add their own clicks after super.
     */
    protected void onViewHolderCreated(BaseViewHolder holder) {
        setupItemClick(holder);
    }

    /**
     * The listener is read once at holder creation, so a listener set later reaches only holders
     * made after it.
     */
    protected void setupItemClick(final BaseViewHolder holder) {
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    // A row being rebound or removed has no position; its tap is dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(view, position, items.get(position));
                    }
                }
            });
        }
    }

    /**
     * Footer slots have no data item, so they never reach items.get; every other type is treated
     * as a data row at the same index.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1092:
                if (loadFailed) {
                    showLoadFailed(holder);
                    return;
                } else {
                    showLoadMoreProgress(holder);
                    return;
                }
            default:
                bindItem(holder, items.get(position));
                return;
        }
    }

    protected abstract void bindItem(BaseViewHolder holder, T item);

    public void replaceAll(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * A null list signals a failed page load: the data and hasLoadMore stay as they were and the
     * footer switches to the failure text. Both paths notify so the footer is rebound.
     */
    public void appendItems(List<T> items, boolean hasLoadMore) {
        if (items != null) {
            this.hasLoadMore = hasLoadMore;
            this.items.addAll(items);
        } else {
            loadFailed = true;
        }
        notifyDataSetChanged();
    }

    // Positions past the data belong to the load-more footer (view type 1092).
    @Override
    public int getItemViewType(int position) {
        // Example: with 3 items, position 3 is the footer. Without a resolver, data rows take the
        // base adapter's type, which is 0.
        return position >= items.size() ? 1092 : (itemTypeResolver == null ? super.getItemViewType(position) : itemTypeResolver.getViewTypeFor(position, items.get(position)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateHolder(viewGroup, viewType);
    }

    /**
     * In a staggered grid the holder spans all columns only while the data list is empty, when the
     * footer is the sole row.
     */
    public void attachHolder(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        setFullSpanIfEmpty(holder);
    }

    public void setItems(List<T> items, boolean hasMore) {
        // The flag is set before replaceAll notifies, so the refreshed count already includes or
        // drops the footer.
        setHasLoadMore(hasMore);
        replaceAll(items);
    }

    public void setHasLoadMore(boolean hasMore) {
        hasLoadMore = hasMore;
    }

    /**
     * Returns the live list; changes made through it are not followed by notifyDataSetChanged().
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachHolder((BaseViewHolder) holder);
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }

    protected void setFullSpanIfEmpty(RecyclerView.ViewHolder holder) {
        if ((holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) && items.isEmpty()) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
        }
    }
}
