/*
 * Runs DownloadManager and DownloadEngine end to end under Robolectric against a local
 * MockWebServer serving 64 KiB of seeded random bytes that honours open-ended Range requests. Each
 * test adds a MediaResource built by resource() and then polls with awaitState, hasEvent and
 * finishNotice, idling the main looper each round, because the engine works on other threads and
 * posts events and notices to the main thread. setUp fakes a connected Wi-Fi network and collects
 * every DownloadEvent from NotificationCenter into events. The status field makes the server
 * answer with an error code instead. Further tests cover add's result codes, error-code mapping,
 * restart restore, deletion and VideoDao updates.
 */
package com.ralsadex.wink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.briteria.framework.util.PreferenceStore;
import com.ralsadex.app.DownloadEvent;
import com.ralsadex.app.EApplication;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoDao;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.wink.dao.Dao;
import com.ralsadex.wink.dao.WinkDatabase;
import com.ralsadex.wink.request.DownloadInfo;
import com.ralsadex.wink.request.DownloadRequest;
import com.ralsadex.wink.request.DownloadState;
import com.ralsadex.wink.request.NetworkIOException;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * At 8 KiB per 100 ms the body takes about 800 ms to send, which gives the pause test time to
     * stop a transfer midway.
     */
    private final byte[] content = new byte[64 * 1024];
    private final List<DownloadEvent> events = new ArrayList<>();
    private MockWebServer server;
    private Application app;
    /**
     * Volatile because the server's dispatch thread reads it while the test thread changes it.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same bytes on every run, and downloaded files are compared byte
        // for byte with them.
        new Random(5).nextBytes(content);
        app = RuntimeEnvironment.getApplication();
        // Connected Wi-Fi is the baseline. addRefusesWhatCannotRun switches to mobile to get -6.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server = new MockWebServer();
        // Serves content from the Range offset, 8 KiB each 100 ms.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (status != 200) {
                    return new MockResponse().setResponseCode(status);
                }
                String range = request.getHeader("Range");
                // Only the open-ended form bytes=N- is parsed: substring(6) drops bytes= and the
                // trailing dash, so bytes=8192- gives 8192.
                int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
                // A ranged request gets 206 with the tail from the offset. For example, from 8192
                // it sends 57344 bytes with Content-Range bytes 8192-65535/65536.
                MockResponse response = new MockResponse().setResponseCode(range == null ? 200 : 206)
                        .setBody(new Buffer().write(content, from, content.length - from))
                        .throttleBody(8 * 1024, 100, TimeUnit.MILLISECONDS);
                return range == null ? response : response.setHeader("Content-Range",
                        "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            }
        });
        // Port 0 takes any free port, and resource() builds its URLs from the server, so they
        // always match.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        NotificationCenter.getInstance().register(DownloadEvent.class, new NotificationListener<DownloadEvent>() {
            @Override
            public void onNotify(String key, DownloadEvent event) {
                events.add(event);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Each test passes a different vid, which keeps the tasks' keys and file URLs apart.
     */
    private MediaResource resource(String vid) {
        Video video = new Video(VideoSource.youtube);
        video.vid = vid;
        video.title = "Clip " + vid;
        MediaResource resource = new MediaResource(video);
        resource.url = server.getUrl("/" + vid + ".mp4").toString();
        resource.ext = "mp4";
        return resource;
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), checking both lists because a task changes
     * list once it completes. It throws AssertionError on timeout, so a stuck download fails the
     * test rather than hanging it.
     */
    private DownloadInfo awaitState(String key, DownloadState state) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DownloadInfo info : DownloadEngine.getInstance().getDownloadingList()) {
                if (info.getKey().equals(key) && info.getDownloadState() == state.value()) {
                    return info;
                }
            }
            for (DownloadInfo info : DownloadEngine.getInstance().getDownloadedList()) {
                if (info.getKey().equals(key) && info.getDownloadState() == state.value()) {
                    return info;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + state + " for " + key);
    }

    /** Waits a while for the event: the engine posts it to the main thread after the state is set. */
    private boolean hasEvent(int type, DownloadState state) throws InterruptedException {
        // Up to 100 rounds of 20 ms, about 2 s. A null state matches any event of the type. It
        // returns false rather than throwing, so callers assert on it.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DownloadEvent event : events) {
                if (event.type == type && (state == null || event.state == state)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void addedResourceDownloadsWithProgressAndCompletion() throws Exception {
        MediaResource resource = resource("a1");
        // A new, runnable resource is accepted with 0.
        assertEquals(0, DownloadManager.getInstance().add(resource));
        DownloadInfo info = awaitState(resource.getKey(), DownloadState.completed);

        assertArrayEquals(content, Files.readAllBytes(new File(info.getLocalFilePath()).toPath()));
        assertEquals(content.length, info.getDownloadedSizeInBytes());
        assertTrue(hasEvent(2, null));
        assertTrue(hasEvent(1, DownloadState.completed));
        // The first recorded request is the download, and it must carry a User-Agent containing
        // Nexus 6P.
        assertTrue(server.takeRequest().getHeader("User-Agent").contains("Nexus 6P"));
        // Waiting for the finish notice first means the re-add below meets a fully finished task.
        finishNotice(resource);
        // Adding a resource that has already completed is refused with 4096.
        assertEquals(4096, DownloadManager.getInstance().add(resource));
    }

    /** Waits a while for the finish notice that NotificationHandler posts under the resource's id. */
    private Notification finishNotice(Resource resource) throws InterruptedException {
        // The id must match the one the notice is posted under.
        int id = resource.getKey().hashCode();
        // A negative hash is moved into range by adding Integer.MAX_VALUE, so -5 becomes
        // 2147483642.
        id = id < 0 ? id + Integer.MAX_VALUE : id;
        String finish = app.getString(gotube.video.downloader.lite.R.string.notification_download_finish);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
            // android.text is the notification's body text. Only a notice showing the finish
            // string counts, not an earlier progress notice under the same id.
            if (notice != null && finish.equals(String.valueOf(notice.extras.getCharSequence("android.text")))) {
                return notice;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no finish notice for " + resource.getKey());
    }

    @Test
    public void eachFinishedDownloadsNoticeOpensItsOwnResource() throws Exception {
        MediaResource first = resource("n1");
        MediaResource second = resource("n2");
        assertEquals(0, DownloadManager.getInstance().add(first));
        assertEquals(0, DownloadManager.getInstance().add(second));
        for (MediaResource resource : new MediaResource[]{first, second}) {
            awaitState(resource.getKey(), DownloadState.completed);
            // The content intent of each notice must carry its own key, so two finishes don't both
            // open the last resource.
            assertEquals(resource.getKey(),
                    shadowOf(finishNotice(resource).contentIntent).getSavedIntent().getStringExtra("key"));
        }
    }

    @Test
    public void pausedTaskResumesWithRange() throws Exception {
        MediaResource resource = resource("b2");
        DownloadManager.getInstance().add(resource);
        DownloadInfo info = awaitState(resource.getKey(), DownloadState.downloading);
        // Waits up to 500 × 10 ms until bytes are written, so the pause leaves a partial file and
        // the resume needs a Range.
        for (int i = 0; info.getDownloadedSizeInBytes() == 0; i++) {
            assertTrue(i < 500);
            Thread.sleep(10);
        }
        DownloadEngine.getInstance().pause(resource.getKey());
        awaitState(resource.getKey(), DownloadState.paused);

        // Re-adding a paused resource returns 4097 and resumes it.
        assertEquals(4097, DownloadManager.getInstance().add(resource));
        awaitState(resource.getKey(), DownloadState.completed);
        // Skips the first, unranged request, so the one read next is the resume.
        server.takeRequest();
        String range = server.takeRequest().getHeader("Range");
        long offset = Long.parseLong(range.substring(6, range.length() - 1));
        assertTrue(range, range.startsWith("bytes=") && offset > 0 && offset < content.length);
        // The whole file matching content shows the resumed bytes were appended at the right
        // offset.
        assertArrayEquals(content, Files.readAllBytes(new File(info.getLocalFilePath()).toPath()));
    }

    @Test
    public void deletedTaskLeavesListsAndDatabase() throws Exception {
        MediaResource resource = resource("c3");
        DownloadManager.getInstance().add(resource);
        DownloadInfo info = awaitState(resource.getKey(), DownloadState.completed);

        // With true the local file must go too, as the check on the path below requires.
        DownloadEngine.getInstance().delete(resource.getKey(), true);
        // Runs the posted work before the lists and the event are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DownloadEngine.getInstance().getDownloadedList().contains(info));
        assertFalse(DownloadEngine.getInstance().getDownloadingList().contains(info));
        assertFalse(new File(info.getLocalFilePath()).exists());
        assertTrue(hasEvent(1, DownloadState.deleted));
        // The task's row must also be gone from the tasks table, so a restart won't list it again.
        Cursor cursor = WinkDatabase.getInstance().getReadableDatabase()
                .rawQuery("SELECT _id FROM tasks WHERE key=?", new String[]{resource.getKey()});
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void unfinishedTaskIsListedAfterRestart() throws Exception {
        MediaResource resource = resource("d4");
        DownloadManager.getInstance().add(resource);
        awaitState(resource.getKey(), DownloadState.downloading);
        DownloadEngine.getInstance().pause(resource.getKey());

        ((EApplication) app).onCreate();
        DownloadInfo info = awaitState(resource.getKey(), DownloadState.paused);
        assertEquals(1, DownloadManager.getInstance().getUncompletedCount());
        MediaResource restored = (MediaResource) info.getResource();
        assertEquals(resource.url, restored.url);
        // The owner video's title comes back too, so the video is stored alongside the task.
        assertEquals("Clip d4", restored.getOwner().title);
    }

    @Test
    public void addRefusesWhatCannotRun() {
        DownloadManager manager = DownloadManager.getInstance();
        // A null resource is refused with -1.
        assertEquals(-1, manager.add(null));
        MediaResource big = resource("f6");
        big.sizeInBytes = Long.MAX_VALUE;
        // A size of Long.MAX_VALUE is refused with 4099, the same code toErrorCode gives for
        // ENOSPC.
        assertEquals(4099, manager.add(big));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        MediaResource mobile = resource("g7");
        // On a mobile network add is refused with -6. It is accepted once the wifi_status
        // preference is false.
        assertEquals(-6, manager.add(mobile));
        PreferenceStore.putBoolean(app, "wifi_status", false);
        assertEquals(0, manager.add(mobile));
        // Stopped here, so that the download posts nothing into later tests.
        DownloadEngine.getInstance().delete(mobile.getKey(), true);
    }

    @Test
    public void savingAVideoAgainUpdatesItsRow() {
        // Saving a Video with the same key twice must update its row, leaving one row with the new
        // title.
        Dao<String, Video> dao = new VideoDao.Factory().create(app, null);
        Video video = new Video(VideoSource.youtube);
        video.vid = "v9";
        video.title = "old";
        dao.save(video);
        video.title = "new";
        dao.save(video);
        assertEquals(1, dao.getAll().size());
        assertEquals("new", dao.get(video.getKey()).title);
    }

    @Test
    public void failuresMapToResultCodes() {
        DownloadRequest request = new DownloadRequest(new DownloadInfo(resource("h8"), "x"), null);
        // A NetworkIOException keeps the code it carries. Other failures map by type or message: a
        // timeout gives -7, an interrupt -5, an ENOSPC message 4099 and any other IOException -4.
        assertEquals(-8, DownloadEngine.toErrorCode(request, new NetworkIOException("403", -8)));
        assertEquals(-7, DownloadEngine.toErrorCode(request, new SocketTimeoutException()));
        assertEquals(-5, DownloadEngine.toErrorCode(request, new InterruptedIOException()));
        assertEquals(4099, DownloadEngine.toErrorCode(request, new IOException("write failed: ENOSPC")));
        assertEquals(-4, DownloadEngine.toErrorCode(request, new IOException("reset")));
        // Cancel comes last so the cases above see a live request. Once cancelled, a closed socket
        // counts as -5.
        request.cancel();
        assertEquals(-5, DownloadEngine.toErrorCode(request, new IOException("Socket closed")));
    }

    @Test
    public void serverErrorFailsTaskWithMappedCode() throws Exception {
        final List<Integer> codes = new ArrayList<>();
        DownloadManager.getInstance().setResourceListener(new ResourceListener() {
            public void onResourceStart(Resource resource) {}
            public void onResourceProgress(Resource resource, int percent) {}
            public void onResourceComplete(Resource resource) {}
            // Records each failure code in order, for the check at the end.
            public void onResourceFailed(Resource resource, int error) {
                codes.add(error);
            }
        });
        // 503 fails the first try, and the retry below meets 404.
        status = 503;
        MediaResource resource = resource("e5");
        DownloadManager.getInstance().add(resource);
        awaitState(resource.getKey(), DownloadState.failed);
        status = 404;
        // Re-adding a failed resource returns 4097, as for a paused one, and runs it again.
        assertEquals(4097, DownloadManager.getInstance().add(resource));
        awaitState(resource.getKey(), DownloadState.failed);
        // The listener hears the code just after the state is set.
        for (int i = 0; codes.size() < 2 && i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 503 maps to -7 and 404 to -3, heard in that order.
        assertEquals("[-7, -3]", codes.toString());
    }
}
