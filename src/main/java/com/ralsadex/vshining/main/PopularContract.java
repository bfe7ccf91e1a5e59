/*
 * Pairs the popular-list view, which receives its presenter through onResult and renders first and
 * appended pages, with a presenter that can also load the next page.
 */
package com.ralsadex.vshining.main;

import com.ralsadex.vshining.main.callback.ActionCallback;
import com.ralsadex.vshining.main.callback.ValueCallback;

interface PopularContract {
    interface PopularView extends ValueCallback<PopularPresenter> {
        void showFirstPage(FeedResult result);

        void setRefreshing(boolean refreshing);

        void appendPage(FeedResult result);
    }

    interface PopularPresenter extends ActionCallback {
        void loadNextPage();
    }
}
