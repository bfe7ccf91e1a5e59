/*
 * Tests the download options flow against a MockWebServer on the loopback interface. Queued
 * responses answer the video config request and each stream's length request in order. The first
 * test runs the full path from DownloadHelper.startDownload to the popup, the size shown per
 * stream, selection and queueing in DownloadEngine. The others cover thread cleanup when the popup
 * closes, a stream without range support staying disabled, and DownloadOptionsAdapter's handling
 * of a new video.
 */
package com.ralsadex.vshining.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.base.toast.ToastHelper;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.wink.DownloadEngine;
import com.ralsadex.wink.request.DownloadState;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.wink.util.CollectionUtils;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.QueueDispatcher;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import gotube.video.downloader.lite.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {
    /**
     * A new server per test, shut down after each.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        QueueDispatcher dispatcher = new QueueDispatcher();
        // the engine's own requests for the chosen stream get a 404 instead of waiting
        dispatcher.setFailFast(true);
        server.setDispatcher(dispatcher);
        // Port 0 picks any free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls for up to 10 seconds, every 20 ms, idling the main looper each time so callbacks
     * posted from worker threads run; it fails once the time is up.
     */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void resolvedStreamsAreOfferedAndTheChosenOneIsQueued() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a plain Activity does not switch toasts back on as a resumed BaseActivity does
        ToastHelper.enabled = true;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The download path sees a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String stream = server.url("/720.mp4?k=1").toString();
        // Answers the config request at resInfoUrl with one progressive mp4 stream at 720p; the
        // JSON uses single quotes.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(
                "{'video':{'id':'v1','title':'Clip','thumbs':{'base':'b'},'duration':'9'},'request':{'files':"
                        + "{'progressive':[{'mime':'video/mp4','url':'" + stream + "','quality':'720p'}]}}}"));
        // Answers the stream's length request: the total after the slash in Content-Range is 2048
        // bytes.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 1-1/2048"));
        Video video = new Video(VideoSource.vimeo);
        video.vid = "v1";
        video.watchLink = "https://vimeo.com/1";
        video.resInfoUrl = server.url("/config").toString();

        // Fetches the config and then shows the options popup.
        DownloadHelper.startDownload(activity, video);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals("Clip", ((TextView) content.findViewById(R.id.item_title)).getText().toString());
        RecyclerView list = (RecyclerView) content.findViewById(R.id.recycle_view);
        // One stream gives two items: the stream row at position 1 plus one other item at position
        // 0.
        assertEquals(2, list.getAdapter().getItemCount());
        // Resolving the config adds a download parameter to the stream URL.
        assertEquals(stream + "&download=1", video.resources.get(0).url);

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        assertNotNull(row);
        // the row shows the size its length request found
        TextView size = (TextView) row.itemView.findViewById(R.id.item_size);
        // formatSize(2048) gives 2.0KB once the length request has answered.
        waitFor(() -> size.getText().toString().equals(CollectionUtils.formatSize(2048)));
        // Selecting the row is what enables the OK button.
        row.itemView.performClick();
        assertTrue(content.findViewById(R.id.btn_ok).isEnabled());
        content.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        // The toast's own text view carries the success message.
        assertEquals(activity.getString(R.string.toast_download_success),
                ((TextView) toast.getView().findViewById(R.id.tv_toast_msg)).getText().toString());
        // the stream's 404 ends the task: nothing is left running for the next test
        waitFor(() -> DownloadEngine.getInstance().getDownloadingList().get(0).getDownloadState()
                == DownloadState.failed.value());
    }

    /**
     * Builds a video with ready streams, so no config request is needed.
     */
    private static Video withStreams(String... urls) {
        Video video = new Video(VideoSource.vimeo);
        video.vid = "v2";
        video.title = "Other clip";
        video.watchLink = "https://vimeo.com/2";
        video.resources = new ArrayList<>();
        for (String url : urls) video.resources.add(new MediaResource(video, "video/mp4", url));
        return video;
    }

    /**
     * Length request threads are found by name among all live threads.
     */
    private static List<Thread> lengthThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("length-io".equals(t.getName())) threads.add(t);
        return threads;
    }

    @Test
    public void closedPopupLeavesNoLengthThreads() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 1-1/2048"));
        // Threads left by earlier tests are recorded first and excluded.
        List<Thread> before = lengthThreads();
        new DownloadOptionsPopup(activity).show(withStreams(server.url("/a.mp4").toString()));
        // Once the request reaches the server its thread surely exists.
        waitFor(() -> server.getRequestCount() == 1);
        List<Thread> started = lengthThreads();
        started.removeAll(before);
        assertFalse(started.isEmpty());

        // Cancelling closes the popup, and every length thread it started must end.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_cancel).performClick();
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void streamWithoutRangeStaysDisabledWhenACollectionRunsDuringItsRequest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Replaces the fail-fast dispatcher with one that forces a garbage collection while each
        // request is being served.
        server.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                System.gc();
                return super.dispatch(request);
            }
        });
        // A plain 200 without Content-Range means the stream cannot resume, so its row must end up
        // disabled even though a collection ran mid-request.
        server.enqueue(new MockResponse().setResponseCode(200));
        new DownloadOptionsPopup(activity).show(withStreams(server.url("/360.mp4").toString()));
        RecyclerView list = (RecyclerView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.recycle_view);
        // Lets the list bind its rows before the wait reads position 1.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !list.findViewHolderForAdapterPosition(1).itemView.isEnabled());
    }

    @Test
    public void newVideoClearsTheOldSelection() {
        // The adapter is used on its own, without a list.
        DownloadOptionsAdapter adapter = new DownloadOptionsAdapter(RuntimeEnvironment.getApplication());
        adapter.setVideo(withStreams("", ""));
        // Position 2 is the second of the two stream rows.
        adapter.setSelected(2);
        adapter.setVideo(withStreams(""));
        // The new video has only one stream, and its selection starts empty.
        assertNull(adapter.getSelectedResource());
    }

    @Test
    public void videoWithoutStreamsEmptiesTheShownList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        DownloadOptionsAdapter adapter = new DownloadOptionsAdapter(activity);
        list.setAdapter(adapter);
        adapter.setVideo(withStreams("", ""));
        shadowOf(Looper.getMainLooper()).idle();
        // Two streams give three rows: one per stream plus one more.
        assertEquals(3, list.getChildCount());

        adapter.setVideo(new Video(VideoSource.vimeo));
        shadowOf(Looper.getMainLooper()).idle();
        // A video with no streams shows no rows at all, not even the extra one.
        assertEquals(0, list.getChildCount());
    }
}
