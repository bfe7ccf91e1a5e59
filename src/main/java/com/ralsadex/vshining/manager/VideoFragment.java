/*
 * Lists completed downloads from DownloadManager in a RecyclerView and shows an empty-state view
 * when there are none. onCreateView inflates the layout, finds the views, builds the adapter,
 * loads data, and then registers for DownloadsChangedEvent so that every change reloads the list
 * through refreshData. The host context must implement View.OnLongClickListener, which is handed
 * to the adapter for item long-presses. Edit mode, select-all and deletion come in through
 * BaseFragment overrides, and deletion works from the keys held in
 * DownloadViewHolder.selectedKeys. Analytics events carry the item count and stay time when the
 * fragment pauses or stops.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralsadex.analytics.Analytics;
import com.ralsadex.widget.ListDividerDecoration;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationObserver;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

import java.util.List;

public class VideoFragment extends BaseFragment implements NotificationObserver<DownloadsChangedEvent> {
    private View rootView;
    RecyclerView recyclerView;
    private RelativeLayout emptyView;
    DownloadAdapter adapter;
    private View.OnLongClickListener longClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_download, container, false);
        // Order matters: initViews sets recyclerView and emptyView, which initRecyclerView and
        // refreshData use, and refreshData also needs the adapter created in initRecyclerView.
        initViews();
        initRecyclerView();
        refreshData();
        // The matching unregister is in onDestroyView(); both must stay paired or events keep arriving after
        // that.
        NotificationCenter.getInstance().register(DownloadsChangedEvent.class, this);
        return rootView;
    }

    private void initRecyclerView() {
        // longClickListener was set in onAttach, which runs before onCreateView, so the adapter
        // gets the host's listener.
        adapter = new DownloadAdapter(getActivity(), longClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails this cast with
            // ClassCastException, which is logged and rethrown as a NullPointerException with a
            // readable message.
            longClickListener = (View.OnLongClickListener) context;
        } catch (Exception e) {
            AppLogger.logException(e);
            throw new NullPointerException("Activity must implements View.OnLongClickListener");
        }
    }

    private void refreshData() {
        List<DownloadInfo> items = DownloadManager.getInstance().getCompletedVideos();
        // The empty view depends only on whether ListUtils.isEmpty reports the list empty, and the
        // adapter receives the items in both cases.
        if (ListUtils.isEmpty(items)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        //dismiss popup menu
        MorePopup.dismissPopup();
    }


    @Override
    public void onNotify(String key, DownloadsChangedEvent event) {
        // The key is ignored, so any event reloads the whole list from DownloadManager.
        refreshData();
    }

    private void sendStatistics() {
        Bundle bundle = new Bundle();
        // downloaded_size is left out of the bundle if the view was never created, but duration
        // from getStayDuration is always sent.
        if (adapter != null) {
            bundle.putInt("downloaded_size", adapter.getItemCount());
        }
        long duration = getStayDuration();
        bundle.putLong("duration", duration);
        Analytics.logEvent("fragment_video", bundle);
    }

    private void initViews() {
        emptyView = (RelativeLayout) rootView.findViewById(R.id.item_no_content);
        emptyView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        sendStatistics();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isEditing() {
        // Reports false before onCreateView has built the adapter.
        return adapter == null ? false : adapter.isEditMode();
    }

    @Override
    protected void selectAll() {
        adapter.refresh();
    }

    @Override
    public void onDeleted() {
        // The counts are logged before the deletes run, so downloaded_size is the completed count
        // from before removal.
        AppLogger.debug("VideoFragment", "delete download size: %d", DownloadViewHolder.selectedKeys.size());
        Bundle bundle = new Bundle();
        bundle.putInt("file_delete_size", DownloadViewHolder.selectedKeys.size());
        bundle.putLong("downloaded_size", DownloadManager.getInstance().getCompletedCount());
        Analytics.logEvent("fragment_video", bundle);
        for (String key : DownloadViewHolder.selectedKeys.keySet()) {
            DownloadManager.getInstance().deleteDownloadByKey(key);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setEditMode(boolean showCheckbox) {
        // The host may switch edit mode before this fragment's view exists, so a missing adapter
        // is skipped.
        if (adapter != null) {
            adapter.setEditMode(showCheckbox);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        // The object from getActivity() must be a DownloadActivity; statistics go out only while this
        // fragment is its current one.
        if (((DownloadActivity) getActivity()).getCurrentFragment() instanceof VideoFragment) {
            sendStatistics();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.getInstance().unregister(DownloadsChangedEvent.class, this);
    }
}
