/*
 * Tests the popular-videos list against a mock server that imitates a trending feed and its
 * continuation pages. It checks item parsing, the skipping of unusable items, paging by scroll,
 * retry after failures, the hand-off to the download getter, and the cached first page. An
 * interceptor on the shared HTTP client sends every request to the mock server, which records each
 * request in a queue that the tests poll to see what the fragment asked for. Per-test fields pick
 * status codes and content before the fragment is shown. waitFor then alternates sleeping, idling
 * the main looper and laying out the list until the expected row is bound.
 */
package com.ralsadex.vshining.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralsadex.app.StorageHelper;
import com.ralsadex.base.utils.TimeUtils;
import com.ralsadex.wink.util.HttpClientManager;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import gotube.video.downloader.lite.R;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PopularFragmentTest {
    private final MockWebServer server = new MockWebServer();
    private final LinkedBlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();
    /**
     * Read by the dispatcher on each request, so a test can make the first page or the next page
     * fail and then change the value to let a retry succeed.
     */
    private int firstPageCode = 200;
    private int nextPageCode = 200;
    /**
     * JSON inserted between the vidA and vidB items, ending in a comma; when empty, only those two
     * items are served.
     */
    private String firstPageMiddle = "";
    /**
     * View count text of the continuation item; the default is expected to be shown as 1M views.
     */
    private String nextPageViews = "1,234,567 views";
    private PopularFragment fragment;
    private Interceptor toServer;
    private RecyclerView list;

    private static String item(String id, String title, String channel, String length) {
        // Builds one video_with_context entry in the trending format, written with single quotes
        // and then converted. Its watch link carries the id, and its click tracking value is CT_
        // plus the id, which the download test expects back as itct.
        return ("{'contents':[{'item_type':'video_with_context','thumbnail_info':{'url':'//127.0.0.1:1/t.jpg'},"
                + "'short_view_count_text':{'runs':[{'text':'12K views'}]},'short_byline_text':{'runs':[{'text':'"
                + channel + "'}]},'navigation_endpoint':{'url':'/watch?v=" + id + "','click_tracking_params':'CT_"
                + id + "'},'length_text':{'runs':[{'text':'" + length + "'}]},'headline':{'runs':[{'text':'"
                + title + "'}]}}]}").replace('\'', '"');
    }

    @Before
    public void setUp() throws Exception {
        // The storage context outlives each test, so a page cached by an earlier test is removed.
        StorageHelper.getInstance().getContext().deleteFile("popular_cache");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String path = request.getPath();
                if (path.startsWith("/feed/trending")) {
                    // The first page puts )]}' ahead of the JSON and ends with continuation token
                    // NEXT 1 and tracking value TR1; the next-page request must send them back as
                    // ctoken=NEXT+1 and itct=TR1.
                    return new MockResponse().setResponseCode(firstPageCode).setBody(")]}'{\"result\":\"ok\",\"content\":{\"single_column_browse_results\":"
                            + "{\"tabs\":[{\"selected\":true,\"content\":{\"contents\":[" + item("vidA", "Title A", "Chan A", "4:05")
                            + "," + firstPageMiddle + item("vidB", "Title B", "Chan B", "1:02:03") + "],\"continuations\":[{\"item_type\":"
                            + "\"next_continuation_data\",\"continuation\":\"NEXT 1\",\"click_tracking_params\":\"TR1\"}]}}]}}}");
                }
                if (path.startsWith("/feed?")) {
                    // The continuation page holds one feed_entry for vidC, 1:30 long and dated 3
                    // days ago, in a different shape from the first page's items.
                    return new MockResponse().setResponseCode(nextPageCode).setBody(")]}'{\"result\":\"ok\",\"content\":"
                            + "{\"continuation_contents\":{\"contents\":[" + ("{'contents':[{'item_type':'feed_entry','time_text':{'runs':[{'text':'3 days ago'}]},'item':{"
                            + "'encrypted_id':'vidC','length':{'runs':[{'text':'1:30'}]},'endpoint':{'url':'/watch?v=vidC'},"
                            + "'thumbnail_info':{'url':'https://127.0.0.1:1/t.jpg'},'title':{'runs':[{'text':'Title C'}]},"
                            + "'view_count':{'runs':[{'text':'" + nextPageViews + "'}]}}}]}").replace('\'', '"') + "]}}}");
                }
                // Any other path is answered with 404 but is still recorded in requests.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Keeps the path and query but replaces scheme, host and port, so requests the app makes
        // to its real hosts reach this server. It is removed in tearDown because the client is
        // shared across tests.
        toServer = chain -> chain.proceed(chain.request().newBuilder().url(chain.request().httpUrl().newBuilder()
                .scheme("http").host("127.0.0.1").port(server.getPort()).build()).build());
        HttpClientManager.getInstance().interceptors().add(toServer);
    }

    private void show() throws InterruptedException {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new PopularFragment();
        // commitNow creates the fragment's view at once, so the list can be looked up on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        list = fragment.getView().findViewById(R.id.recycle_view);
        // The first request must be for the trending feed and must arrive within 5 seconds; on
        // timeout poll gives null and the test fails.
        assertTrue(requests.poll(5, TimeUnit.SECONDS).getPath().startsWith("/feed/trending"));
    }

    private void showFirstPage() throws InterruptedException {
        show();
        waitFor(() -> "Title A".equals(text(0, R.id.title)));
    }

    @After
    public void tearDown() throws Exception {
        HttpClientManager.getInstance().interceptors().remove(toServer);
        server.shutdown();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 250 rounds of 20 ms, about 5 seconds. The list is measured and laid out at
        // 480 by 2000 each round because rows are bound only during layout, so text() sees new
        // data only after this step.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
        }
        assertTrue(done.getAsBoolean());
    }

    private View view(int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when that position has no bound row, for example before the page has arrived.
        return holder == null ? null : holder.itemView.findViewById(id);
    }

    private String text(int position, int id) {
        View v = view(position, id);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    private RecordedRequest scrollToEnd() throws InterruptedException {
        // Drags from y 1500 up to 100 in 100 pixel steps spaced 100 ms apart, then lifts 3 seconds
        // later, scrolling the list to its last row.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 1500, 0));
        for (int y = 1400; y >= 100; y -= 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next request the fragment sent, or null if none came within 5 seconds.
        return requests.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void firstPageIsListedAndScrollingLoadsTheNextWithItsToken() throws Exception {
        showFirstPage();
        assertEquals("Title A", text(0, R.id.title));
        assertTrue(text(0, R.id.from).contains("Chan A"));
        assertEquals("4:05", text(0, R.id.duration));
        assertEquals("Title B", text(1, R.id.title));
        assertEquals("1:02:03", text(1, R.id.duration));

        RecordedRequest next = scrollToEnd();
        // The space in NEXT 1 is encoded as +, and the path is passed as the failure message.
        assertTrue(next.getPath(), next.getPath().contains("ctoken=NEXT+1&feed_name=trending&itct=TR1"));
        waitFor(() -> "Title C".equals(text(2, R.id.title)));
        assertEquals("YouTube\t3 days ago", text(2, R.id.from));
        // The continuation's 1:30 is read as 90 seconds and then formatted, so the expected text
        // is built with the same formatter.
        assertEquals(TimeUtils.formatDuration(90), text(2, R.id.duration));
        // 1,234,567 views must be shortened to 1M views.
        assertEquals("1M views", text(2, R.id.total_views));
    }

    @Test
    public void anItemWithALiveLabelForItsLengthIsSkippedAndTheRestListed() throws Exception {
        // The LIVE entry sits at position 1 in the reply, so Title B landing at position 1 shows
        // that the entry was dropped.
        firstPageMiddle = item("vidL", "Live L", "Chan L", "LIVE") + ",";
        showFirstPage();
        assertEquals("Title B", text(1, R.id.title));
    }

    @Test
    public void anItemWhoseLinkCarriesNoVideoIdIsSkippedAndTheRestListed() throws Exception {
        // The link is changed to a /shorts/ path, which has no v= parameter.
        firstPageMiddle = item("vidS", "Short S", "Chan S", "0:30").replace("/watch?v=vidS", "/shorts/vidS") + ",";
        showFirstPage();
        assertEquals("Title B", text(1, R.id.title));
    }

    @Test
    public void anEmptyCacheFileStillLetsTheFirstPageLoad() throws Exception {
        // A zero-length cache file exists before the fragment starts, and the network page must
        // still load.
        StorageHelper.getInstance().getContext().openFileOutput("popular_cache", Context.MODE_PRIVATE).close();
        showFirstPage();
    }

    @Test
    public void aNextPageViewCountUnderAThousandIsShownWhole() throws Exception {
        nextPageViews = "532 views";
        showFirstPage();
        scrollToEnd();
        waitFor(() -> "Title C".equals(text(2, R.id.title)));
        // Below a thousand, the count is shown unchanged.
        assertEquals("532 views", text(2, R.id.total_views));
    }

    @Test
    public void failedNextPageShowsRetryAndATapLoadsAgain() throws Exception {
        showFirstPage();
        // Set only after the first page has loaded, so only the continuation fails; the retry row
        // then appears at position 2, after the two items.
        nextPageCode = 500;
        assertTrue(scrollToEnd().getPath().contains("ctoken=NEXT+1"));
        waitFor(() -> view(2, R.id.fail_text) != null && view(2, R.id.fail_text).getVisibility() == View.VISIBLE);

        nextPageCode = 200;
        // Tapping the retry text must resend the same continuation token.
        view(2, R.id.fail_text).performClick();
        assertTrue(requests.poll(5, TimeUnit.SECONDS).getPath().contains("ctoken=NEXT+1"));
        waitFor(() -> "Title C".equals(text(2, R.id.title)));
    }

    @Test
    public void downloadButtonHandsTheItemsWatchAndInfoUrlsToTheGetter() throws Exception {
        showFirstPage();
        view(0, R.id.download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        RecordedRequest info = requests.poll(5, TimeUnit.SECONDS);
        // The exact query the getter sends for vidA, including the item's click tracking value.
        // The interceptor leaves path and query untouched, so this is what the app built.
        assertEquals("/watch?v=vidA&ajax=1&itct=CT_vidA&layout=mobile&tsp=1&utcoffset=480", info.getPath());
        assertTrue(info.getHeader("X-SPF-Referer").endsWith("/watch?v=vidA"));
    }

    @Test
    public void aTapOnARowWhileARefreshRebindsTheListOpensNothing() throws Exception {
        showFirstPage();
        // Keeps the row bound to position 0 before the refresh, so it can be tapped once the
        // adapter has dropped it.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // No frame runs, so the tap lands after the refreshed page is set and before the list is laid out.
        ShadowChoreographer.setPaused(true);
        fragment.onRefresh();
        // Waits up to about 5 seconds for the refreshed page to take away the old row's adapter
        // position.
        for (int i = 0; i < 250 && row.getAdapterPosition() != RecyclerView.NO_POSITION; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RecyclerView.NO_POSITION, row.getAdapterPosition());
        row.itemView.performClick();
        // A row without an adapter position must not start any activity.
        assertNull(shadowOf(fragment.getActivity()).getNextStartedActivity());
    }

    @Test
    public void failedFirstPageShowsTheErrorViewATapReloadsAndTheCacheOutlivesAFailure() throws Exception {
        firstPageCode = 500;
        show();
        // A 500 on the first page must bring up the error view with the no_data_try_later text.
        waitFor(() -> fragment.getView().findViewById(R.id.error_desc) != null);
        assertEquals(fragment.getString(R.string.no_data_try_later),
                ((TextView) fragment.getView().findViewById(R.id.error_desc)).getText().toString());

        firstPageCode = 200;
        // Tapping the failure view retries the first page, which succeeds this time.
        fragment.getView().findViewById(R.id.fail_view).performClick();
        waitFor(() -> "Title A".equals(text(0, R.id.title)));

        firstPageCode = 500;
        // The new fragment's trending request fails, so Title A can only come from the page cached
        // by the earlier successful load.
        showFirstPage();
    }
}
