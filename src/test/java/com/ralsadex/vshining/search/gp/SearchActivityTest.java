/*
 * Robolectric tests drive SearchActivity through its search box, history list, suggestion fetch
 * and incoming intents, then check the URL its WebView last loaded and what SearchHistoryStore
 * holds. Each test builds a fresh activity with launch, which runs the full lifecycle and then
 * advances the paused main looper so posted work settles. Submitting text and tapping rows idle
 * the same way before any assertion. The history store is a shared singleton, so the @Before hook
 * empties it before every test to keep list contents predictable.
 */
package com.ralsadex.vshining.search.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralsadex.vshining.search.SearchNavigator;
import com.ralsadex.vshining.search.autocomplete.SearchHistoryStore;
import com.ralsadex.wink.util.HttpClientManager;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gotube.video.downloader.lite.R;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Expected prefix of every word search. The query follows already percent-encoded, so " rock &
     * roll " becomes rock%20%26%20roll once trimmed.
     */
    private static final String GOOGLE = "https://www.google.com/search?tbm=vid&safe=off&q=";

    @Before
    public void clearHistory() {
        SearchHistoryStore.getInstance(RuntimeEnvironment.getApplication()).clearHistory();
    }

    private static void idle() {
        // Runs main-looper tasks that fall due within the next 500 ms of virtual time, so work
        // posted during launch or input has finished before assertions read views or the store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static SearchActivity launch(Intent intent) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static SearchActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
    }

    private static void submit(SearchActivity activity, String text) {
        EditText box = activity.findViewById(R.id.search_text);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static String loadedUrl(SearchActivity activity) {
        WebView web = activity.findViewById(R.id.main_webView);
        // Null both when the layout has no such WebView and when nothing was loaded;
        // emptySearchBoxOnlyTellsTheUser accepts either case.
        return web == null ? null : shadowOf(web).getLastLoadedUrl();
    }

    /** The rows of the history/suggestion list, laid out, each row's title text. */
    private static List<TextView> rows(SearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.search_history_recycle_view);
        // RecyclerView creates no child rows until it is measured and laid out, so it gets an
        // exact 480 by 2000 pixel size first; only rows that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add((TextView) list.getChildAt(i).findViewById(R.id.title));
        return rows;
    }

    private static List<String> texts(List<TextView> rows) {
        List<String> texts = new ArrayList<>();
        for (TextView row : rows)
            texts.add(row.getText().toString());
        return texts;
    }

    @Test
    public void submittedKeywordIsSavedAndSearched() {
        SearchActivity activity = launch();
        // The surrounding spaces are trimmed before both the search and the history entry, as the
        // three assertions below show.
        submit(activity, " rock & roll ");
        assertEquals(GOOGLE + "rock%20%26%20roll", loadedUrl(activity));
        // Decoding q again gives back the trimmed text, so the encoding round-trips exactly.
        assertEquals("rock & roll", Uri.parse(loadedUrl(activity)).getQueryParameter("q"));
        assertEquals(Arrays.asList("rock & roll"), SearchHistoryStore.getInstance(activity).getHistoryList());
    }

    @Test
    public void urlSiteNameAndDomainOpenTheirPages() {
        SearchActivity activity = launch();
        submit(activity, "https://vimeo.com/123");
        assertEquals("https://vimeo.com/123", loadedUrl(activity));

        activity = launch();
        submit(activity, "Dailymotion");
        assertEquals("https://www.dailymotion.com", loadedUrl(activity));

        activity = launch();
        submit(activity, "example.com");
        assertEquals("http://example.com/", loadedUrl(activity));
    }

    @Test
    public void wordOnlySearchFromNavigatorLoadsOnlyTheWordSearch() {
        SearchActivity activity = launch();
        // The true flag asks for a word-only search. The started intent is replayed into a new
        // activity, which must load the word search rather than the given link; startsWith allows
        // more parameters after the word.
        SearchNavigator.startSearchWithUrl(activity, "Clip 1.5", "https://m.youtube.com/watch?v=x", true);
        assertTrue(loadedUrl(launch(shadowOf(activity).getNextStartedActivity())).startsWith(GOOGLE + "Clip%201.5"));
    }

    @Test
    public void emptySearchBoxOnlyTellsTheUser() {
        SearchActivity activity = launch();
        // Whitespace-only input is neither searched nor stored. One toast is the only response and
        // the activity stays open.
        submit(activity, "   ");
        assertNull(loadedUrl(activity));
        assertTrue(SearchHistoryStore.getInstance(activity).getHistoryList().isEmpty());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void historyListsNewestFirstTapsAndClears() {
        SearchHistoryStore store = SearchHistoryStore.getInstance(RuntimeEnvironment.getApplication());
        // Added oldest first; the rows show the newest first and end with the clear row, whose
        // text is the clear string resource.
        store.addHistory("old");
        store.addHistory("new");
        SearchActivity activity = launch();
        List<TextView> rows = rows(activity);
        assertEquals(Arrays.asList("new", "old", activity.getString(R.string.search_history_clear)), texts(rows));

        ((View) rows.get(1).getParent()).performClick();
        idle();
        assertEquals(GOOGLE + "old", loadedUrl(activity));
        assertEquals(Arrays.asList("old", "new"), store.getHistoryList());

        activity = launch();
        // The third row is the clear entry; its confirm dialog's positive button empties the store
        // and shows the history_empty view.
        rows(activity).get(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(store.getHistoryList().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_empty).getVisibility());
    }

    @Test
    public void typingShowsServerSuggestions() throws Exception {
        MockWebServer server = new MockWebServer();
        // The body is the typed query followed by a candidate array; the empty candidate is
        // dropped, which leaves two rows.
        server.enqueue(new MockResponse().setBody("[\"cat\",[\"cats\",\"\",\"cat videos\"]]"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Redirects every request through the shared HttpClientManager client to plain http on the
        // mock server's port while keeping the path and query. The client is a singleton, so the
        // finally block removes this interceptor again.
        Interceptor toServer = chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().httpUrl().newBuilder().scheme("http").host("127.0.0.1").port(server.getPort()).build())
                .build());
        HttpClientManager.getInstance().interceptors().add(toServer);
        // AsyncTask bodies run inline on the calling thread, so the suggestion fetch completes
        // within the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            SearchActivity activity = launch();
            ((EditText) activity.findViewById(R.id.search_text)).setText("cat");
            idle();
            assertEquals(Arrays.asList("cats", "cat videos"), texts(rows(activity)));
            // The recorded path shows the fixed parameters sent with the typed text.
            assertEquals("/complete/search?client=android&safe=off&hl=en&q=cat", server.takeRequest().getPath());
        } finally {
            HttpClientManager.getInstance().interceptors().remove(toServer);
            server.shutdown();
        }
    }

    @Test
    public void sharedTextAndViewedLinkOpenThePage() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at https://www.dailymotion.com/video/x7");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vimeo.com/1234"));
        // Once limited to this package, both intents must resolve through the manifest's filters
        // to SearchActivity.
        for (Intent intent : Arrays.asList(send, view)) {
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            assertEquals(SearchActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name);
        }
        // The shared text has words before the link, and only the URL is loaded.
        assertEquals("https://www.dailymotion.com/video/x7", loadedUrl(launch(send)));
        assertEquals("https://vimeo.com/1234", loadedUrl(launch(view)));
    }
}
