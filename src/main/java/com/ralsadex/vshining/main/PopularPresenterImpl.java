/*
 * Loads the popular feed page by page for a PopularView. onBegin starts page 1, and loadNextPage
 * builds the next URL from the continuation and tracking tokens kept from earlier results. The
 * PopularTask callback substitutes a failure result for null, saves new tokens, and delivers the
 * result on the main thread, either directly or through PresenterHandler. onEnd blocks later
 * delivery and cancels the task.
 */
package com.ralsadex.vshining.main;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ralsadex.base.utils.VersionUtils;
import com.ralsadex.wink.util.ObjectUtils;
import com.briteria.common.config.LooperCenter;
import com.briteria.framework.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Locale;

class PopularPresenterImpl implements PopularContract.PopularPresenter {
    private final PopularContract.PopularView view;
    //上次更新时间
    private long lastLoadTime = 0;
    //加载标识
    private String continuationToken;
    private String trackingToken;
    //页码
    private int pageNumber;

    private PopularTask loadTask;

    /**
     * Passed to each new task. onBegin sets it by the hourly rule, loadNextPage always sets it,
     * and dispatchResult reads it when deciding whether to stop the refresh indicator.
     */
    private boolean fetchAfterCache;

    // Set by onEnd; results that arrive later no longer reach the view.
    private boolean ended;

    private Handler handler;

    PopularPresenterImpl(PopularContract.PopularView view) {
        this.view = ObjectUtils.checkNotNull(view, "Popular view is null!");
        // The presenter hands itself to the view before the handler exists; nothing is dispatched
        // until a task starts.
        this.view.onResult(this);
        handler = new PresenterHandler(this, Looper.getMainLooper());
    }

    private void startTask(int page, String url) {
        loadTask = new PopularTask(page, loadCallback);
        loadTask.setFetchAfterCache(fetchAfterCache);
        loadTask.execute(url);
    }

    private void dispatchResult(FeedResult result, boolean loadMore) {
        if (ended) {
            return;
        }
        //3、界面
        if (!fetchAfterCache || !result.isCached) {
            view.setRefreshing(false);
        }

        if (loadMore) {
            view.appendPage(result);
        } else {
            view.showFirstPage(result);
        }
    }


    private void updateCacheFlag() {
        long now = System.currentTimeMillis();
        // The feed is fetched after the cache when at least an hour (3,600,000 ms) has passed
        // since the previous onBegin; the first call, with lastLoadTime 0, always fetches.
        // Refreshes 30 minutes apart give false.
        fetchAfterCache = (now - lastLoadTime) >= 60 * 60 * 1000;
        lastLoadTime = now;
    }

    @Override
    public void loadNextPage() {
        // The page counter only labels the task; the URL depends on the saved tokens.
        pageNumber++;
        fetchAfterCache = true;
        try {
            final String token = URLEncoder.encode(continuationToken, "utf-8");
            final String tracking = URLEncoder.encode(trackingToken, "utf-8");
            String url = String.format(Locale.US,
                    "https://m.youtube.com/feed?action_continuation=1&ajax=1&ctoken=%1$s&feed_name=trending&itct=%2$s&layout=mobile&tsp=1&utcoffset=480",
                    token, tracking);

            startTask(pageNumber, url);
        } catch (UnsupportedEncodingException e) {
            AppLogger.logException(e);
        }
    }

    @Override
    public void onBegin() {
        updateCacheFlag();
        // Resets the page count for a new first page. The saved tokens remain until a new result
        // replaces them.
        pageNumber = 1;
        startTask(pageNumber, "https://m.youtube.com/feed/trending?ajax=1&layout=mobile&tsp=1&utcoffset=480");
    }

    @Override
    public void onEnd() {
        ended = true;
        if (loadTask != null) {
            // The cancel runs on the io looper. Queued main-thread messages are also dropped, so a
            // result that is already posted is discarded.
            LooperCenter.getInstance().post("io", new Runnable() {
                @Override
                public void run() {
                    loadTask.cancelRequest();
                }
            });
        }
        handler.removeCallbacksAndMessages(null);
    }

    private PopularTask.ResultListener loadCallback = new PopularTask.ResultListener() {
        @Override
        public void onResult(final FeedResult result, final boolean loadMore) {
            //1、空指针检测
            FeedResult r = result;
            // A null result becomes an empty one with code -3, so dispatchResult and the view
            // receive an object.
            if (r == null) {
                r = new FeedResult();
                r.resultCode = -3;
            }

            //2、参数更新
            if (!TextUtils.isEmpty(r.continuationToken) && !TextUtils.isEmpty(r.trackingToken)) {
                r.canLoadMore = true;
                PopularPresenterImpl.this.continuationToken = r.continuationToken;
                PopularPresenterImpl.this.trackingToken = r.trackingToken;
            }

            if (VersionUtils.isMainThread()) {
                //走主线程
                dispatchResult(r, loadMore);
            } else {
                //转换到主线程
                Message message = Message.obtain();
                // The message carries one object, so the load-more flag rides inside the result.
                // 31 is the code that PresenterHandler matches.
                message.what = 31;
                r.isLoadMore = loadMore;
                message.obj = r;

                handler.sendMessage(message);
            }
        }
    };

    /**
     * Holds the presenter weakly, so a queued message does not keep it alive; if it is collected,
     * the message is dropped.
     */
    private static class PresenterHandler extends Handler {
        private WeakReference<PopularPresenterImpl> presenterRef;


        PresenterHandler(PopularPresenterImpl presenter, Looper looper) {
            super(looper);
            presenterRef = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 31:
                    PopularPresenterImpl presenter = presenterRef.get();
                    if (presenter != null) {
                        FeedResult r = (FeedResult) msg.obj;
                        presenter.dispatchResult(r, r.isLoadMore);
                    }
                    break;
            }
        }
    }
}
