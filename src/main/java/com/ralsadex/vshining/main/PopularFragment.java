/*
 * Shows the popular video feed in a pull-to-refresh list. onCreateView binds and sets up the views
 * and creates a PopularPresenterImpl, which starts the first load and later calls back into
 * showFirstPage, appendPage and setRefreshing. Scrolling to the end, or the adapter's retry
 * callback, loads the next page; canLoadMore stops repeated scroll triggers while that load runs.
 * Refreshes and load-mores are timed and logged with the source that started them, and
 * onDestroyView ends the presenter.
 */
package com.ralsadex.vshining.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.download.DownloadHelper;
import com.ralsadex.vshining.main.adapter.BaseRecycleAdapter;
import com.ralsadex.vshining.main.adapter.OnRecycleScrollListener;
import com.ralsadex.vshining.manager.BaseFragment;
import com.ralsadex.vshining.search.DetailActivity;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.briteria.framework.log.AppLogger;
import com.briteria.framework.network.NetworkHelper;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

public class PopularFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        PopularContract.PopularView {
    private ProgressView progressView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private Activity activity;

    private PopularAdapter adapter;
    private PopularContract.PopularPresenter presenter;

    //是否能继续加载
    private boolean canLoadMore = true;
    /**
     * Stays 0 until the user refreshes by pulling or by tapping the error view. While it is 0,
     * showFirstPage skips its timing log unless the result is null, so the load that setupViews
     * starts is not logged.
     */
    private long requestStartTime = 0;
    private long loadMoreStartTime = 0;

    private String refreshSource = "";
    private String loadMoreSource = "";

    private OnRecycleScrollListener scrollListener = new OnRecycleScrollListener() {
        @Override
        public void onLoadMore() {
            // The flag is cleared before loading so that further scroll callbacks do nothing until
            // appendPage or showFirstPage sets it again.
            if (canLoadMore) {
                AppLogger.log("PopularFragment", "LOAD MORE ");
                canLoadMore = false;
                loadMoreSource = "pull";
                loadNextPage();
            }
        }
    };

    /**
     * Until the first page arrives only the loading view shows. The refresh layout stays hidden
     * and disabled, so pulling cannot start a second first-page load.
     */
    private void setupViews() {
        progressView.showLoading();
        progressView.setOnErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSource = "click";
                // With no network the tap only shows a toast and the error view stays. Otherwise
                // the loader reappears and a timed first-page load begins.
                if (!NetworkHelper.getInstance().isNetworkAvailable()) {
                    ToastHelper.showToastResId(activity, R.string.toast_fail_none_network, false);
                    swipeRefresh.setRefreshing(false);
                } else {
                    progressView.showLoading();
                    requestStartTime = System.currentTimeMillis();
                    presenter.onBegin();
                }
            }
        });

        //设置SwipeRefreshLayout
        swipeRefresh.setVisibility(View.GONE);
        swipeRefresh.setColorSchemeResources(
                R.color.color_1,
                R.color.color_2,
                R.color.color_3,
                R.color.color_4);

        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setEnabled(false);

        //设置recyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new OrientedDividerDecoration(activity, LinearLayoutManager.VERTICAL));

        adapter = new PopularAdapter(activity);
        // Opening a detail needs the network, so an offline tap shows a toast instead. Each opened
        // item is logged as view_item with its id.
        adapter.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener<FeedResult.VideoItem>() {
            @Override
            public void onItemClick(View view, int pos, FeedResult.VideoItem item) {
                if (!NetworkHelper.getInstance().isNetworkAvailable()) {
                    ToastHelper.showToastResId(activity, R.string.toast_fail_none_network, false);
                } else {
                    Bundle args = new Bundle();
                    args.putString("dm_item_id", item.videoId);
                    Analytics.logEvent("view_item", args);
                    DetailActivity.start(activity, item.watchLink);
                }
            }
        });
        adapter.setOnDownloadClickListener(new PopularAdapter.OnDownloadClickListener() {
            @Override
            public void onDownloadClick(FeedResult.VideoItem item) {
                downloadItem(item);
            }
        });
        // A retry is labelled click and calls loadNextPage directly, without consulting
        // canLoadMore.
        adapter.setOnRetryListener(new BaseRecycleAdapter.OnRetryListener() {
            @Override
            public void onRetry() {
                loadMoreSource = "click";
                loadNextPage();
            }
        });
        recyclerView.setAdapter(adapter);

        // The presenter constructor also hands itself to onResult; this assignment stores the
        // same instance.
        presenter = new PopularPresenterImpl(this);
        presenter.onBegin();
    }

    /**
     * Shared by scrolling and retry. It records the start for load-more timing and clears the
     * adapter's failed state before asking the presenter for the next page.
     */
    private void loadNextPage() {
        loadMoreStartTime = System.currentTimeMillis();
        adapter.setLoadFailed(false);
        presenter.loadNextPage();
    }

    private void bindViews(View view) {
        progressView = (ProgressView) view.findViewById(R.id.progress_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_widget);
    }

    /**
     * Copies the feed item into a Video, logs main_download_click with its id, and passes the
     * Video to DownloadHelper.
     */
    private void downloadItem(FeedResult.VideoItem videoBean) {
        Video info = new Video(VideoSource.youtube);
        info.vid = videoBean.videoId;
        info.title = videoBean.title;
        info.duration = videoBean.durationText;
        info.durationSeconds = videoBean.durationSeconds;
        info.watchLink = videoBean.watchLink;
        info.resInfoUrl = videoBean.resInfoUrl;
        info.thumbnailUrl = videoBean.thumbnailUrl;

        Bundle args = new Bundle();
        args.putString("dm_item_id", info.vid);
        Analytics.logEvent("main_download_click", args);

        DownloadHelper.startDownload(activity, info);
    }

    //region ----------生命周期相关----------

    @Override
    public void onPause() {
        super.onPause();
        // Logs the time spent on this screen, as returned by BaseFragment's getStayDuration, each
        // time the fragment pauses.
        Analytics.logPopularFragment(getStayDuration());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popular, container, false);
        // activity must be set before setupViews, which builds the layout manager, adapter and
        // decoration from it.
        activity = getActivity();
        bindViews(view);
        setupViews();
        return view;
    }
    //endregion

    //region ---------交互相关----------
    @Override
    public void onRefresh() {
        // On pull-to-refresh this clears any failed load-more state. When online it restarts from
        // the first page with timing; when offline it stops the spinner at once.
        adapter.setLoadFailed(false);
        refreshSource = "pull";
        if (!NetworkHelper.getInstance().isNetworkAvailable()) {
            ToastHelper.showToastResId(activity, R.string.toast_fail_none_network, false);
            swipeRefresh.setRefreshing(false);
        } else {
            requestStartTime = System.currentTimeMillis();
            presenter.onBegin();
        }
    }

    @Override
    public void showFirstPage(FeedResult result) {
        // A null or empty first page leaves existing rows in place. Only an empty list switches to
        // the error view, and the no-data text is used only when the network is up.
        if (result == null || ListUtils.isEmpty(result.items)) {
            if (ListUtils.isEmpty(adapter.getItems())) {
                //当前列表无数据
                if (NetworkHelper.getInstance().isNetworkAvailable()) {
                    progressView.setErrorText(getString(R.string.no_data_try_later));
                }
                progressView.showError();
            }
        } else {
            // A successful page replaces all rows, shows and enables the refresh layout, and
            // adopts the page's load-more flag.
            canLoadMore = result.canLoadMore;
            progressView.hideLoading();
            swipeRefresh.setVisibility(View.VISIBLE);
            swipeRefresh.setEnabled(true);
            adapter.setItems(result.items, result.canLoadMore);
        }

        // Evaluates as result == null || (!isCached && requestStartTime != 0). A null result is
        // logged with code -3, a cached page is not logged, and a fresh page is logged only after
        // a timed refresh.
        if (result == null || !result.isCached && requestStartTime != 0) {
            int resultCode = result == null ? -3 : result.resultCode;
            Analytics.logMainRefresh(refreshSource, requestStartTime, resultCode);
        }
    }

    @Override
    public void onResult(PopularContract.PopularPresenter presenter) {
        if (presenter == null) {
            throw new NullPointerException();
        }
        this.presenter = presenter;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    @Override
    public void appendPage(FeedResult result) {
        // A failed load-more restores canLoadMore so that scrolling can try again, and passes null
        // items with false to the adapter. Every attempt is logged, using -3 when there is no
        // result.
        if (result == null) {
            //失败
            canLoadMore = true;
            adapter.appendItems(null, false);
        } else {
            canLoadMore = result.canLoadMore;
            adapter.appendItems(result.items, result.canLoadMore);
        }
        int resultCode = result == null ? -3 : result.resultCode;
        Analytics.logMainLoadMore(loadMoreSource, loadMoreStartTime, resultCode);
    }


    //endregion

    @Override
    public void onDestroyView() {
        // Ending the presenter stops later results from reaching views that no longer exist and
        // cancels the running task.
        super.onDestroyView();
        //关闭presenter
        presenter.onEnd();
    }
}
