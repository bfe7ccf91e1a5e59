/*
 * Shows the pending and completed downloads in one vertical list and reports list sizes and time
 * on screen to analytics. onCreateView finds the views, builds the adapter, loads both lists from
 * DownloadManager and then registers for DownloadsChangedEvent. Each such event reloads both
 * lists, and onDestroyView unregisters. The host activity must implement View.OnLongClickListener;
 * onAttach captures it and the adapter receives it. Deletion in edit mode reads the keys held in
 * DownloadViewHolder's shared selection map.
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
import com.ralsadex.widget.DividerDecoration;
import com.ralsadex.wink.request.DownloadInfo;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

import java.util.List;
import java.util.Set;

public class DownloadFragment extends BaseFragment implements NotificationListener<DownloadsChangedEvent> {

    private View rootView;

    RecyclerView recyclerView;
    DownloadListAdapter adapter;
    private RelativeLayout noContentView;
    private View.OnLongClickListener longClickListener;

    /**
     * Must run after onAttach, which sets longClickListener, and after initViews, which finds
     * recyclerView; otherwise the adapter gets a null listener or setLayoutManager hits a null
     * view.
     */
    private void initRecyclerView() {
        adapter = new DownloadListAdapter(getActivity(), longClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        recyclerView.setAdapter(adapter);
    }

    /**
     * Refills both adapter sections from DownloadManager and redraws every row. The empty view
     * shows only when both lists are empty by ListUtils' test, so one pending download alone hides
     * it. Any open "more" popup is closed.
     */
    private void loadDownloads() {
        List<DownloadInfo> pendingList = DownloadManager.getInstance().getPendingList();
        List<DownloadInfo> downloadedList = DownloadManager.getInstance().getCompletedList();

        if (ListUtils.isEmpty(pendingList) && ListUtils.isEmpty(downloadedList)) {
            noContentView.setVisibility(View.VISIBLE);
        } else {
            noContentView.setVisibility(View.GONE);
        }
        adapter.setDownloadingItems(pendingList);
        adapter.setDownloadedItems(downloadedList);
        adapter.refresh();
        MorePopup.dismissPopup();
    }

    /**
     * Section 0 is the downloading list and section 1 the downloaded list. When the adapter is
     * null only the stay duration is sent, under the same event name.
     */
    private void reportStats() {
        Bundle bundle = new Bundle();
        if (adapter != null) {
            bundle.putInt("downloading_size", adapter.getSectionSize(0));
            bundle.putInt("downloaded_size", adapter.getSectionSize(1));
        }
        bundle.putLong("duration", this.getStayDuration());
        Analytics.logEvent("fragment_downloaded", bundle);
    }

    private void initViews() {
        noContentView = (RelativeLayout) rootView.findViewById(R.id.item_no_content);
        noContentView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports on every pause, regardless of which fragment the activity shows.
        this.reportStats();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isEditing() {
        return adapter == null ? false : adapter.isEditMode();
    }

    /**
     * Logs the selection size and the completed count as they are before anything is removed, then
     * deletes each selected key through DownloadManager and redraws the list.
     */
    @Override
    public void onDeleted() {
        AppLogger.logDebug("DownloadFragment", "delete download size: %d", DownloadViewHolder.selectedKeys.size());
        Bundle bundle = new Bundle();
        bundle.putInt("file_delete_size", DownloadViewHolder.selectedKeys.size());
        bundle.putInt("downloaded_size", DownloadManager.getInstance().getCompletedCount());
        Analytics.logEvent("fragment_downloaded", bundle);
        Set<String> keys = DownloadViewHolder.selectedKeys.keySet();
        for (String key : keys) {
            DownloadManager.getInstance().deleteDownloadByKey(key);
        }

        adapter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_download, container, false);
        initViews();
        initRecyclerView();
        loadDownloads();
        // Paired with the unregister in onDestroyView, so a recreated view registers once per
        // view.
        NotificationCenter.getInstance().register(DownloadsChangedEvent.class, this);
        return rootView;

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes the cast throw ClassCastException,
        // which is rethrown as a NullPointerException with this message.
        try {
            this.longClickListener = (View.OnLongClickListener) context;
        } catch (Exception e) {
            throw new NullPointerException("Activity must implements View.OnLongClickListener");
        }
    }

    /**
     * Every DownloadsChangedEvent, whatever its key, triggers a full reload rather than a
     * single-row update.
     */
    @Override
    public void onNotify(String key, DownloadsChangedEvent event) {

        loadDownloads();
    }

    @Override
    public void setEditMode(boolean editMode) {
        if (adapter != null) {
            adapter.setEditMode(editMode);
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
        // Reports only while this fragment is the activity's current one. The cast assumes the
        // host is a DownloadActivity.
        if (((DownloadActivity) getActivity()).getCurrentFragment() instanceof DownloadFragment) {
            reportStats();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.getInstance().unregister(DownloadsChangedEvent.class, this);
    }
}
