/*
 * Runs the download flow end to end against a local server while faking the device's network type.
 * It checks that on mobile data the app asks before starting, and that a later report of wifi
 * moves a paused download on. Each test first calls network(), which both changes the active
 * network and broadcasts the change. It then drives the dialogs or the download engine, and uses
 * waitFor to advance the main looper while the download threads run.
 */
package com.ralsadex.vshining.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ralsadex.vshining.manager.DownloadActivity;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.wink.DownloadEngine;
import com.ralsadex.wink.DownloadManager;
import com.ralsadex.wink.request.DownloadInfo;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class WifiDownloadTest {
    private final MockWebServer server = new MockWebServer();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every request gets 8192 zero bytes sent 4096 at a time. The first request waits 3
        // seconds between its two chunks, so that download sits at 4096 of 8192 bytes, the 50
        // percent that wifiReportResumesPausedDownloads waits for. Later requests use a 0 delay
        // and arrive at once.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The first request stalls halfway, so the download can be paused there.
                return new MockResponse().setBody(new Buffer().write(new byte[8192]))
                        .throttleBody(4096, server.getRequestCount() == 1 ? 3 : 0, TimeUnit.SECONDS);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void network(int type) {
        // Robolectric only changes what ConnectivityManager reports, so the broadcast is sent as
        // well to tell any receiver listening for connectivity changes.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private MediaResource resource() {
        Video video = new Video(VideoSource.youtube);
        video.vid = "w1";
        video.title = "Wifi clip";
        // The URL points at the mock server, so each download of this resource is one request
        // answered by the dispatcher above.
        return new MediaResource(video, "video/mp4", server.getUrl("/w1.mp4").toString());
    }

    /**
     * Polls up to 1000 times, each round moving the main looper clock 10 ms and sleeping 10 ms so
     * that background threads progress, which gives a condition roughly 10 to 20 seconds before
     * the test fails. A condition of true just runs one round to flush pending main-thread work.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    @Test
    public void wifiOnlyWithoutWifiAsksBeforeStarting() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        Activity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        MediaResource resource = resource();

        DownloadHelper.downloadVideo(activity, resource.getOwner(), resource);
        // button2 is the dialog's negative button, and declining must leave nothing queued and
        // nothing downloaded.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        waitFor(() -> true);
        assertEquals(0, DownloadManager.getInstance().getUncompletedCount());
        assertEquals(0, DownloadEngine.getInstance().getDownloadedList().size());

        DownloadHelper.downloadVideo(activity, resource.getOwner(), resource);
        // button1 is the positive button, and accepting must start a download that then completes.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> DownloadEngine.getInstance().getDownloadedList().size() == 1);
    }

    @Test
    public void resumeFromTheApplicationAsksInTheTopActivity() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildActivity(DownloadActivity.class).setup();

        // The call is given the application context rather than the activity built above, yet the
        // dialog it opens must still carry a window token.
        DownloadHelper.resumeDownload(app, new DownloadInfo(resource(), null), null);
        // Without the activity's window token the dialog cannot be shown on a device.
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> DownloadEngine.getInstance().getDownloadedList().size() == 1);
    }

    @Test
    public void wifiReportResumesPausedDownloads() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // A return of 0 is expected for a new resource, and on wifi the download starts at once.
        assertEquals(0, DownloadManager.getInstance().add(resource()));
        waitFor(() -> DownloadEngine.getInstance().getDownloadingList().get(0).getDownloadProgress() == 50);
        DownloadInfo info = DownloadEngine.getInstance().getDownloadingList().get(0);
        // Pausing while the first request is stalled leaves the download at half its bytes.
        DownloadEngine.getInstance().pause(info.getKey());

        network(ConnectivityManager.TYPE_MOBILE);
        // One looper round lets the mobile report be handled, and the state must still read 3
        // afterwards.
        waitFor(() -> true);
        assertEquals(3, info.getDownloadState());
        network(ConnectivityManager.TYPE_WIFI);
        // Only the wifi report moves the paused download on to state 5, and the request it makes
        // is the second one, which is served without throttling.
        waitFor(() -> info.getDownloadState() == 5);
    }
}
