/*
 * Search screen over completed downloads: the query comes from the search_key intent extra or from
 * the search field, DownloadManager.searchCompleted returns the matches, and they are sorted and
 * shown in a single-column list, with a no-content view when there are none. initContent must bind
 * views and build the adapter before the first search runs.
 */
package com.ralsadex.vshining.manager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.activity.ToolbarActivity;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.util.CompareUtils;
import com.ralsadex.wink.util.ObjectUtils;
import com.briteria.framework.util.ListUtils;

import gotube.video.downloader.lite.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilesSearchActivity extends ToolbarActivity {
    RecyclerView recyclerView;
    DownloadAdapter adapter;
    EditText searchInput;
    String searchKey;
    private RelativeLayout noContentView;
    /**
     * Orders by tracer timestamp, then by id, each with its arguments passed second-first, the
     * reverse of the title comparison, which breaks the remaining ties ignoring case.
     */
    Comparator<DownloadInfo> comparator = new Comparator() {
        public int compareDownloads(DownloadInfo first, DownloadInfo second) {
            int i = CompareUtils.compare(second.getTracer().timestamp, first.getTracer().timestamp);
            if (i == 0) {
                i = CompareUtils.compare(second.getId(), first.getId());
                if (i == 0) {
                    i = ObjectUtils.compare(first.getTitle(), second.getTitle(), String.CASE_INSENSITIVE_ORDER);
                }
            }
            return i;
        }

        @Override
        public int compare(Object first, Object second) {
            return this.compareDownloads((DownloadInfo) first, (DownloadInfo) second);
        }
    };

    private void hideKeyboard(View view) {
        ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void bindViews() {
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycle_view);
        this.searchInput = (EditText) this.findViewById(R.id.search_text);
        this.noContentView = (RelativeLayout) this.findViewById(R.id.item_no_content);
        this.noContentView.setVisibility(View.GONE);
    }

    private void setupSearch() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.adapter = new DownloadAdapter(this, null);
        this.recyclerView.setAdapter(this.adapter);

        // Puts the incoming query in the field and moves the cursor to its end.
        this.searchKey = this.getIntent().getStringExtra("search_key");
        this.searchInput.setText(this.searchKey);

        Editable editable = this.searchInput.getText();
        Selection.setSelection(editable, editable.length());

        this.searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Only the keyboard's search action runs a search, yet returning true consumes
                // every editor action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    FilesSearchActivity.this.onSearch(view);
                }
                return true;
            }
        });
    }

    private void loadSearchResults() {
        // The returned list is sorted in place, and only when it has entries.
        List<DownloadInfo> downloads = DownloadManager.getInstance().searchCompleted(this.searchKey);
        if (!ListUtils.isEmpty(downloads)) {
            Collections.sort(downloads, this.comparator);
            this.noContentView.setVisibility(View.GONE);
        } else {
            // An empty result still reaches the adapter below, replacing earlier matches, while
            // the no-content view shows.
            this.noContentView.setVisibility(View.VISIBLE);
        }
        this.adapter.setItems(downloads);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void initContent(Bundle savedInstanceState, View contentView) {
        // Views are bound first because setupSearch uses the list and the field, and results load
        // last, once the adapter exists.
        this.bindViews();
        this.setTitle(R.string.title_download_manager);
        this.setupNavigation();
        this.setupSearch();
        this.loadSearchResults();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.activity_files_search;
    }

    /**
     * With text present, clears it and closes the screen; with an empty field the tap does
     * nothing.
     */
    public void onDeleteClick(View view) {
        if (!TextUtils.isEmpty(this.searchInput.getText().toString())) {
            this.searchInput.setText("");
            finish();
        }
    }

    public void onSearch(View view) {
        this.searchKey = this.searchInput.getText().toString();
        // An empty query only shows a tip toast; the previous results stay on screen.
        if (TextUtils.isEmpty(this.searchKey)) {
            ToastHelper.showToastResId(this, R.string.search_empty_tip, true);

        } else {
            // The keyboard is hidden through the window token of the view that fired the search.
            this.hideKeyboard(view);
            this.loadSearchResults();
        }
    }
}
