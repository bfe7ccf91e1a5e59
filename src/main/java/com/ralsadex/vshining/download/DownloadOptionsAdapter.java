/*
 * Turns a video's resources into one flat list of group header rows and selectable option rows,
 * and fetches missing sizes in the background. setVideo groups the resources by kind, counts the
 * rows and records each header's position in groupStarts. bindHolder, getItemViewType and
 * getSelectedResource map a flat position back to a group and an index by binary search on that
 * array. Each resource with a URL but no size gets a LengthRequestTask on a two-thread pool, and
 * its callback refreshes the row, or marks it unsupported, on the main thread. cancelPendingTasks
 * stops the tasks and the pool.
 */
package com.ralsadex.vshining.download;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadOptionsAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Indexed by view type: 1 is a group header and 2 an option row; type 0 maps to no layout, so
     * createView is asked instead.
     */
    private int[] layoutIds = {0, R.layout.popup_download_group, R.layout.popup_download_item};

    private final LayoutInflater inflater;
    /**
     * Flat positions whose length request failed with an unsupported error; every later bind
     * disables these rows.
     */
    private Set<Integer> unsupportedPositions = new HashSet<>();
    /**
     * Flat position of the checked option row, -1 for none.
     */
    private int selectedPosition = -1;
    private RecyclerView recyclerView;
    /**
     * True only between attach and detach; notify calls and holder lookups are made only then.
     */
    private boolean attached;
    private ExecutorService executor;
    /**
     * Tasks that have not reported back yet, each with its row's callback, which the task holds
     * only weakly; cancelPendingTasks aborts them.
     */
    private final Map<LengthRequestTask, LengthCallback> pendingTasks = new HashMap<>();
    /**
     * Keyed by group key; SparseArray keeps its keys ascending, so the audio group (1) comes
     * before the video group (3).
     */
    private SparseArray<List<MediaResource>> groups;
    /**
     * Headers plus option rows, e.g. 2 audio and 3 video resources give 2 + 1 + 3 + 1 = 7.
     */
    private int itemCount;
    /**
     * Flat position of each group's header, in key order; for the example above this is [0, 3], so
     * option rows sit at 1-2 and 4-6.
     */
    private int[] groupStarts;
    private CompoundButton.OnCheckedChangeListener checkListener;

    public DownloadOptionsAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = new SparseArray<>(2);
    }

    /**
     * Runs on the main thread with the task's result. Only a holder that is currently shown is
     * refreshed; rows off screen read the new size from the shared MediaResource when they are
     * next bound.
     */
    private void onTaskFetched(LengthRequestTask task, int position, MediaResource resource) {
        pendingTasks.remove(task);
        if (attached && null != recyclerView) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (null != holder) {
                // RecyclerView rejects change notifications while it computes layout, so in that
                // case the visible holder is rebound directly.
                if (!recyclerView.isComputingLayout()) {
                    notifyItemChanged(position);
                } else {
                    ItemViewHolder viewHolder = (ItemViewHolder) holder;
                    viewHolder.bindResourceWithClick(resource);
                }
            }
        }
    }

    /**
     * Same path as onTaskFetched, but the position is recorded first so that every later bind
     * disables the row.
     */
    private void onTaskUnsupported(LengthRequestTask task, int position, MediaResource resource) {
        pendingTasks.remove(task);
        unsupportedPositions.add(position);

        if (attached && null != recyclerView) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                if (!recyclerView.isComputingLayout()) {
                    notifyItemChanged(position);
                } else {
                    ItemViewHolder viewHolder = (ItemViewHolder) holder;
                    viewHolder.bindResourceWithClick(resource);
                }
            }
        }
    }

    /**
     * Drops the previous video's grouping and selection; this is skipped when nothing is held.
     */
    private void clearItems() {
        if (itemCount != 0) {
            groups.clear();
            unsupportedPositions.clear();
            selectedPosition = -1;
            itemCount = 0;
            groupStarts = null;
        }
    }

    /**
     * Starts one length request for each resource with a URL and no known size. The pool is
     * created on first use with two threads named length-io and is reused until cancelPendingTasks
     * shuts it down.
     */
    private void startLengthTasks() {
        final SparseArray<List<MediaResource>> groups = this.groups;
        final int groupCount = groups.size();
        if (groupCount == 0) {
            return;
        }

        if (executor == null) {
            executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "length-io");
                }
            });
        }

        for (int gi = 0; gi < groupCount; ++gi) {
            List<MediaResource> rows = groups.valueAt(gi);
            final int startPos = groupStarts[gi];
            for (int ri = 0; ri < rows.size(); ri++) {
                MediaResource resource = rows.get(ri);
                if (!TextUtils.isEmpty(resource.getUrl()) && resource.sizeInBytes <= 0) {
                    // Flat row position is the header position plus one plus the row index, e.g.
                    // the second video row with starts [0, 3] is 3 + 1 + 1 = 5.
                    LengthCallback callback = new LengthCallback(startPos + ri + 1);
                    LengthRequestTask task = new LengthRequestTask(callback);
                    pendingTasks.put(task, callback);
                    task.executeOnExecutor(executor, resource);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Inflates the layout for the view type, or asks createView when there is none. createView
     * returns null here, so any type without a layout throws.
     */
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        int layoutId = getLayoutId(viewType);
        View view;
        if (layoutId == 0) {
            view = createView(viewType);
        } else {
            view = inflater.inflate(layoutId, parent, false);
        }

        if (view != null) {
            if (viewType == 1) {
                return new GroupViewHolder(context, view);
            } else if (viewType == 2) {
                return new ItemViewHolder(context, view);
            }
        } else {
            throw new RuntimeException("no content view for viewType = " + viewType);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        attached = true;
    }

    public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        checkListener = listener;
    }

    /**
     * An exact hit in groupStarts is a header; otherwise the insertion point minus one is the
     * row's group. Example with [0, 3] and position 5: the search returns -3, the insertion point
     * is 2, the group is 1 starting at 3, and the index is 5 - 3 - 1 = 1.
     */
    public void bindHolder(BaseViewHolder holder, int position) {
        int gi = Arrays.binarySearch(groupStarts, position);
        if (gi >= 0) {
            int key = groups.keyAt(gi);
            ((GroupViewHolder) holder).bind(key);
        } else {
            final int groupIdx = -gi - 1;
            final int groupPos = groupStarts[groupIdx - 1];
            List<MediaResource> rows = groups.valueAt(groupIdx - 1);
            final int indexInGroup = position - groupPos - 1;

            MediaResource resource = rows.get(indexInGroup);
            ItemViewHolder ivh = (ItemViewHolder) holder;
            ivh.bindResourceWithClick(resource);
            // Set on every bind because holders are recycled and would otherwise keep another
            // row's check state.
            ivh.setRowChecked(selectedPosition == position);
            if (unsupportedPositions.contains(position)) {
                ivh.setRowEnabled(false);
            }

            if (checkListener != null) {
                // Attached after the check state is set; the wrapper also ignores programmatic
                // checks, so binding never reports a selection.
                ivh.setCheckListener(position, checkListener);
            }
        }
    }

    /**
     * Rebuilds all rows for a new video. A video with no resources leaves the list empty and
     * starts no requests. Length tasks of an earlier video are not cancelled here; only
     * cancelPendingTasks does that.
     */
    public void setVideo(Video video) {
        clearItems();
        if (ListUtils.isEmpty(video.resources)) {
            if (attached) {
                notifyDataSetChanged();
            }
            return;
        }

        SparseArray<List<MediaResource>> map = groups;
        List<MediaResource> resources = new ArrayList<>(video.resources);
        for (MediaResource resource : resources) {
            // group key: 1 for audio only, 3 for the video group
            int key = 0;

            // avType 1 goes under audio key 1; other types whose value with bit 2 set is positive
            // go under key 3.
            if (resource.avType == 1) {
                key = 1;
            } else if ((resource.avType | 2) > 0) {
                key = 3;
            }

            List<MediaResource> list = map.get(key);
            // The first resource of a group also adds one header row to itemCount.
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);

                itemCount += 1;
            }

            list.add(resource);
            itemCount += 1;
        }

        int groupCount = map.size();
        groupStarts = new int[groupCount];
        // Each header follows the previous header and that group's rows: start[gi] = start[gi-1] +
        // size + 1, so [0, 3] for 2 audio rows.
        for (int gi = 0; gi < groupCount; ++gi) {
            if (gi == 0) {
                groupStarts[0] = 0;
            } else {
                groupStarts[gi] = groupStarts[gi - 1] + map.valueAt(gi - 1).size() + 1;
            }
        }

        if (attached) {
            notifyDataSetChanged();
        }

        // Task positions are derived from groupStarts, so this must come after the starts are
        // computed.
        startLengthTasks();
    }

    public int getGroupCount() {
        return groupStarts == null ? 0 : groupStarts.length;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        int groupCount = groups.size();
        if (groupCount != 0 && null != groupStarts) {

            if (groupCount != groupStarts.length) {
                throw new IllegalStateException("groups not match");
            }

            if (Arrays.binarySearch(groupStarts, position) >= 0) {
                type = 1;
            } else {
                type = 2;
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.attached = false;
        this.recyclerView = null;
    }

    /**
     * Maps selectedPosition back to its resource the same way bindHolder does. It expects an
     * option row position, which is what the check listener supplies.
     */
    public MediaResource getSelectedResource() {
        MediaResource selected = null;
        if (selectedPosition != -1 && itemCount != 0) {
            int pos = selectedPosition;
            int i = Arrays.binarySearch(groupStarts, pos);
            final int gi = -i - 1;
            final int groupPos = groupStarts[gi - 1];
            final int indexInGroup = pos - groupPos - 1;
            selected = groups.valueAt(gi - 1).get(indexInGroup);
        }

        return selected;
    }

    /**
     * The old row and the new row are both notified, so rebinding unchecks the old radio button
     * and checks the new one. Passing the current position again does nothing.
     */
    public void setSelected(int position) {
        if (selectedPosition != position) {
            // cancel old check
            int old = selectedPosition;
            // update new
            selectedPosition = position;
            if (attached) {
                if (old >= 0) {
                    notifyItemChanged(old);
                }
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Type 0 and types past the end of the array map to 0, meaning no layout.
     */
    protected int getLayoutId(int viewType) {
        return viewType < layoutIds.length ? layoutIds[viewType] : 0;
    }

    /**
     * Hook for view types without a layout; here it always returns null, which makes createHolder
     * throw.
     */
    protected View createView(int viewType) {
        return null;
    }


    /**
     * Ties a task's result to the flat position the task was started for; the task calls it on the
     * main thread.
     */
    private class LengthCallback implements LengthRequestTask.LengthResultListener {
        final int position;

        public LengthCallback(int position) {
            this.position = position;
        }

        @Override
        public void onLengthFetched(LengthRequestTask task, MediaResource resource) {
            onTaskFetched(task, position, resource);
        }

        /**
         * -10 comes from a URL that is not http(s), and -3 from a missing or unparsable
         * Content-Range. Other errors change nothing on screen and leave the task in pendingTasks
         * until cancelPendingTasks runs.
         */
        @Override
        public void onLengthError(LengthRequestTask task, int error, MediaResource resource) {
            // these errors mark the resource as not downloadable
            if (error == -10 ||
                    error == -8 ||
                    error == -3) {
                onTaskUnsupported(task, position, resource);
            }
        }
    }


    /**
     * Copied and cleared before cancelling, because cancelled tasks never call back to remove
     * themselves. The pool's threads are let go too; the next setVideo starts a new pool.
     */
    public void cancelPendingTasks() {
        if (!pendingTasks.isEmpty()) {
            ArrayList<LengthRequestTask> tasks = new ArrayList<>(pendingTasks.keySet());
            pendingTasks.clear();

            for (LengthRequestTask task : tasks) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so these tasks
                // deliver no result afterwards.
                task.cancelRequest();
            }
        }
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
