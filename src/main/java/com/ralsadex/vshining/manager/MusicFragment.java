/*
 * Lists completed downloads whose resource avType is 1, and lets the host activity drive edit
 * mode, select-all and bulk delete. onCreateView builds the list, loads it from DownloadManager
 * and subscribes to DownloadsChangedEvent. Each event reloads the list, so a delete made anywhere
 * refreshes it. The host must implement View.OnLongClickListener, which onAttach checks, and
 * onStop casts it to DownloadActivity. Usage and delete counts go to Analytics.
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

public class MusicFragment extends BaseFragment implements NotificationListener<DownloadsChangedEvent> {
    DownloadAdapter adapter;
    RecyclerView recyclerView;
    private View rootView;
    private RelativeLayout noContentView;
    private View.OnLongClickListener longClickListener;
    /**
     * Size of the last loaded list, reported when items are deleted.
     */
    int downloadedCount = 0;

    private void initRecyclerView() {
        // onAttach runs before onCreateView, so longClickListener is already set here.
        adapter = new DownloadAdapter(getActivity(), longClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    }

    private void loadDownloads() {
        // A null result and an empty list both show the no-content view and set the count to 0.
        List<DownloadInfo> infoList = DownloadManager.getInstance().getCompletedByType(1);
        if (infoList != null) {
            downloadedCount = infoList.size();
        } else {
            downloadedCount = 0;
        }

        if (ListUtils.isEmpty(infoList)) {
            noContentView.setVisibility(View.VISIBLE);
        } else {
            noContentView.setVisibility(View.GONE);
        }

        // setItems does not notify, so the notify here is required. Any open more popup is closed,
        // since its row may be gone.
        adapter.setItems(infoList);
        adapter.notifyDataSetChanged();
        MorePopup.dismissPopup();
    }

    private void reportUsage() {
        Bundle bundle = new Bundle();
        if (adapter != null) {
            bundle.putInt("downloaded_size", adapter.getItemCount());
        }
        bundle.putLong("duration", getStayDuration());
        Analytics.logEvent("fragment_music", bundle);
    }

    private void findViews() {
        // Hidden at first; loadDownloads decides whether to show it.
        noContentView = (RelativeLayout) rootView.findViewById(R.id.item_no_content);
        noContentView.setVisibility(View.GONE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        reportUsage();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isEditing() {
        return adapter == null ? false : adapter.isEditMode();
    }

    @Override
    protected void selectAll() {
        // Toggles between every row selected and none.
        adapter.refresh();
    }

    @Override
    public void onDeleted() {
        AppLogger.d("MusicFragment", "delete download size: %d", DownloadViewHolder.selectedKeys.size());
        Bundle bundle = new Bundle();
        bundle.putInt("file_delete_size", DownloadViewHolder.selectedKeys.size());
        bundle.putLong("downloaded_size", downloadedCount);
        Analytics.logEvent("fragment_music", bundle);

        // Each deleteDownloadByKey posts a DownloadsChangedEvent, which reloads this list through
        // onNotify. selectedKeys is static and shared, so every key in it is deleted, whichever
        // list it was selected in. The map is not cleared here.
        for (String key : DownloadViewHolder.selectedKeys.keySet()) {
            DownloadManager.getInstance().deleteDownloadByKey(key);
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_download, container, false);
        findViews();
        initRecyclerView();
        loadDownloads();

        // Registered here and unregistered in onDestroyView().
        NotificationCenter.getInstance().register(DownloadsChangedEvent.class, this);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host without the interface fails the cast. The error is logged and rethrown as a
            // NullPointerException with a message.
            longClickListener = (View.OnLongClickListener) context;
        } catch (Exception ex) {
            AppLogger.logException(ex);
            throw new NullPointerException("Activity must implements View.OnLongClickListener");
        }
    }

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
        // Reports only when this fragment is the activity's current one, so the host must be a
        // DownloadActivity or the cast throws.
        if (((DownloadActivity) getActivity()).getCurrentFragment() instanceof MusicFragment) {
            reportUsage();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView, so a destroyed view no longer gets reloads.
        NotificationCenter.getInstance().unregister(DownloadsChangedEvent.class, this);
    }
}
