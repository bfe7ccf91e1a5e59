/*
 * Shows the search box with one list that holds either recent searches or autocomplete
 * suggestions. Typing calls requestSuggestions, which either replays a cached AutoCompleteResult
 * or starts an AutoCompleteTask. Its onResult callback fills the list with suggestions only if
 * they still match the box. Emptying the box puts the history from the shared SearchHistoryStore
 * back. Taps, submissions and navigation go to the SearchCallback taken from the host in onAttach.
 * Views are bound in onCreateView, but the store, adapter and listeners only exist after
 * onActivityCreated, so searchFromHistory and addToHistory need that to have run.
 */
package com.ralsadex.vshining.search.autocomplete;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsadex.base.toast.DialogHelper;
import com.ralsadex.base.toast.ScreenUtils;
import com.ralsadex.vshining.main.OrientedDividerDecoration;
import com.ralsadex.vshining.search.CallbackProvider;
import com.ralsadex.vshining.search.SearchAnalytics;
import com.ralsadex.vshining.search.SearchCallback;
import com.ralsadex.vshining.search.SearchFragment;
import com.briteria.common.config.LooperCenter;

import gotube.video.downloader.lite.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHistoryFragment extends SearchFragment implements AutoCompleteTask.ResultListener {
    private RecyclerView historyList;
    private LinearLayout emptyView;
    private TextView emptyText;
    private SearchHistoryAdapter historyAdapter;
    private SearchHistoryStore historyStore;
    private SearchCallback searchListener;
    private EditText searchText;
    private ImageView clearButton;
    /**
     * One-shot switch: false makes the next non-empty text change skip the suggestion request, and
     * that change sets it back to true.
     */
    private boolean shouldSearch = true;
    /**
     * Last started suggestion request, cancelled when a newer one starts and on detach.
     */
    private AutoCompleteTask pendingTask;

    private RelativeLayout contentLayout;

    private FrameLayout backButton;

    private long lastTextChangeTime = 0;

    /**
     * Suggestion results keyed by exact query text; only non-empty lists are stored, and nothing
     * in this class removes an entry.
     */
    private Map<String, AutoCompleteResult> resultCache = new HashMap<>();

    /**
     * With no stored history the empty view is shown and the list is left as is; otherwise the
     * list is refilled with a fresh newest-first copy of the history.
     */
    private void updateEmptyState() {
        if (historyStore.getHistoryList().isEmpty()) {
            showEmpty(true);
        } else {
            showEmpty(false);
            historyAdapter.setItems(0, historyStore.getHistoryList());
        }
    }

    /**
     * Called once from onActivityCreated, after the adapter exists and the views are bound.
     */
    private void setupListeners() {
        historyAdapter.setListener(new SearchHistoryAdapter.HistoryListener() {
            @Override
            public void onMoreClick() {
                // The adapter's "more" action asks before wiping history; whichever way the dialog
                // closes, the dismiss listener then reports onCancel.
                searchListener.onViewClicked(searchText);
                SearchAnalytics.trackEvent("search_history_clear");
                DialogHelper.showAlertDialog(context, "", getString(R.string.clear_history_massage),
                        getString(R.string.btn_clear), getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Store first, then adapter, so the list is refilled from the
                            // now-empty history.
                            historyStore.clearHistory();
                            historyAdapter.setItems(0, historyStore.getHistoryList());
                            showEmpty(true);

                            SearchAnalytics.trackEvent("search_history_clear_positive");
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {

                            SearchAnalytics.trackEvent("search_history_clear_negative");
                        }
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        searchListener.onCancel();
                    }
                });
            }

            @Override
            public void onHistoryClick(String item) {
                // A tapped history or suggestion row is submitted as a query with no URL.
                searchListener.onSearchSubmitted(item, null);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the box triggers afterTextChanged, which brings the history list back.
                searchText.setText("");
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchText.getText().toString().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    // Text put in by searchFromHistory asks for no suggestions.
                    if (shouldSearch) {
                        requestSuggestions(searchText.getText().toString());
                    }
                    // Reset here so only the single change made by searchFromHistory is exempt
                    // from suggestions.
                    shouldSearch = true;
                } else {
                    // Empty text restores the history view whatever suggestions were shown.
                    updateEmptyState();
                    clearButton.setVisibility(View.GONE);
                }

                lastTextChangeTime = System.currentTimeMillis();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action submits, but returning true consumes every
                // editor action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchListener.onViewClicked(textView);
                    String query = searchText.getText().toString();
                    searchListener.onSearchSubmitted(query, null);
                }
                return true;
            }
        });

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the content area passes 0 as the position used when the panel isn't in
                // the upper area.
                showSearchPanel(0);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button always selects position 1.
                searchListener.onPositionSelected(1);
            }
        });
    }


    /**
     * A cached result is shown at once; otherwise the previous request is cancelled and a new
     * one fetches the suggestions.
     */
    private void requestSuggestions(String text) {
        // A cache hit goes through onResult synchronously, which still checks the text against the
        // box.
        if (resultCache.containsKey(text)) {
            onResult(resultCache.get(text));
            return;
        }
        if (pendingTask != null) {
            // Cancels the older request so that at most one stays in flight.
            pendingTask.cancelRequest();
        }
        pendingTask = new AutoCompleteTask(this);
        pendingTask.execute(new String[]{text});
    }

    private void showEmpty(boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        historyList.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Example: with a screen height of 1920 the limit is 1280; content at top 200 with height 900
     * ends at 1100 < 1280, so the back button is reported as clicked, otherwise the given position
     * is selected.
     */
    private void showSearchPanel(int anim){
        int top[] = new int[2];
        contentLayout.getLocationOnScreen(top);
        // Content ends within the upper two thirds of the screen
        if(top[1]+contentLayout.getHeight()
                < (int)(ScreenUtils.getScreenHeight(context)*2/3.0f)){

            searchListener.onViewClicked(backButton);
        }
        else{
            searchListener.onPositionSelected(anim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_search_history, container, false);

        historyList = (RecyclerView) fragment.findViewById(R.id.search_history_recycle_view);
        emptyView = (LinearLayout) fragment.findViewById(R.id.history_empty);
        emptyText = (TextView) fragment.findViewById(R.id.empty_text);
        contentLayout = (RelativeLayout) fragment.findViewById(R.id.content_layout);
        searchText = (EditText) fragment.findViewById(R.id.search_text);
        clearButton = (ImageView) fragment.findViewById(R.id.search_text_del);
        backButton = (FrameLayout) fragment.findViewById(R.id.back);

        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The host must implement CallbackProvider, or the cast throws ClassCastException; a null
        // callback is rejected with a NullPointerException.
        CallbackProvider provider = (CallbackProvider) activity;
        if (provider == null) {
            throw new NullPointerException("activity must implements ISearchHandle");
        }
        searchListener = provider.getCallback();
        if (searchListener == null) {
            throw new NullPointerException("ISearchListener can not be null");
        }

    }

    @Override
    public void onResult(AutoCompleteResult result) {
        // Results that are null or have no query text are ignored.
        if (result == null || TextUtils.isEmpty(result.getText())) {
            return;
        }
        String query = searchText.getText().toString();
        // Drops stale answers, e.g. a result for "ca" arriving after the box already reads "cat".
        if (!result.getText().equals(query)) {
            return;
        }
        List<String> list = result.getSuggestions();
        // A non-empty list replaces the rows and is cached. An empty one falls back to history and
        // isn't cached, so the same text is fetched again next time.
        if (!list.isEmpty()) {
            if (emptyView.getVisibility() == View.VISIBLE) {
                showEmpty(false);
            }
            historyAdapter.setItems(1, list);
            resultCache.put(result.getText(), result);
        } else {
            updateEmptyState();
        }
    }

    /**
     * Puts a query into the box without asking for suggestions, moves the cursor to its end,
     * reports onCancel and shows the history; null or empty queries do nothing.
     */
    public void searchFromHistory(String query) {
        if (!TextUtils.isEmpty(query)) {
            // Must come before setText, because setText calls afterTextChanged right away.
            shouldSearch = false;
            searchText.setText(query);
            searchText.setSelection(query.length());
            searchListener.onCancel();
            updateEmptyState();
        }
    }

    /**
     * True once onActivityCreated has built the list, so searchFromHistory can be called.
     */
    public boolean isReady() {
        return historyAdapter != null;
    }

    /**
     * The store ignores empty text and drops the oldest entry beyond five; the list is refreshed
     * only when history is non-empty.
     */
    public void addToHistory(String text) {
        historyStore.addHistory(text);
        List<String> historyList = historyStore.getHistoryList();
        if (!historyList.isEmpty()) {
            historyAdapter.setItems(0, historyList);
            showEmpty(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        emptyText.setText(R.string.no_search_history);
        // Shared instance: every fragment sees the same history.
        historyStore = SearchHistoryStore.getInstance(context);
        historyAdapter = new SearchHistoryAdapter();
        historyList.setLayoutManager(new LinearLayoutManager(context));
        historyList.addItemDecoration(new OrientedDividerDecoration(context, 1));
        historyList.setAdapter(historyAdapter);

        setupListeners();
        // Chooses the starting view: history rows or the empty message.
        updateEmptyState();
    }

    @Override
    public void onDetach() {
        if (pendingTask != null) {
            // The pending request is cancelled by a runnable posted to the "io" queue of
            // LooperCenter, not on the calling thread.
            LooperCenter.getInstance().post("io", new Runnable() {
                @Override
                public void run() {
                    pendingTask.cancelRequest();
                }
            });
        }
        searchListener = null;
        super.onDetach();
        
        // Clears the context field inherited from SearchFragment, after the superclass detach has
        // run.
        context = null;
    }
}
