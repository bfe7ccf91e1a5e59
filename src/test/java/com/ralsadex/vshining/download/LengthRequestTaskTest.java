/*
 * Drives the length lookup task against a local mock HTTP server and checks what it reports back.
 * It covers the total size read from a Content-Range reply, the single-byte Range header the task
 * sends, and the error codes for a whole-file reply, an unknown total and an ftp URL. The test
 * class is itself the listener, so both callbacks write into one shared field that each test reads
 * once the task has finished.
 */
package com.ralsadex.vshining.download;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class LengthRequestTaskTest implements LengthRequestTask.LengthResultListener {
    private MockWebServer server;
    /**
     * Starts at 1 so a test can tell that no callback ran, since success writes 0 and the errors
     * checked here are negative.
     */
    private int result = 1;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Override
    public void onLengthFetched(LengthRequestTask task, MediaResource resource) {
        result = 0;
    }

    @Override
    public void onLengthError(LengthRequestTask task, int error, MediaResource resource) {
        result = error;
    }

    private MediaResource request(String url) {
        MediaResource resource = new MediaResource(new Video(VideoSource.vimeo));
        resource.url = url;
        // Running each command inline finishes the background work on the test thread before
        // executeOnExecutor returns; only the delivery of the result is still queued on the main
        // looper.
        new LengthRequestTask(this).executeOnExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        }, resource);
        // Runs the queued result delivery, so the listener has already written result when the
        // resource is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return resource;
    }

    @Test
    public void lengthComesFromContentRange() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 1-1/123456").setBody("x"));
        MediaResource resource = request(server.url("/v.mp4").toString());
        assertEquals(0, result);
        assertEquals(123456L, resource.sizeInBytes);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("bytes=1-1", recorded.getHeader("Range"));
    }

    @Test
    public void unusableAnswersGiveErrors() {
        server.enqueue(new MockResponse().setBody("whole file"));
        request(server.url("/v.mp4").toString());
        assertEquals(-3, result);

        // The ftp URL is expected to give -10, which overwrites the -3 left in result by the first
        // request.
        request("ftp://127.0.0.1/v.mp4");
        assertEquals(-10, result);
    }

    @Test
    public void unknownTotalGivesNoRangeError() {
        // A total of * is no length, so the size stays 0 and the same -3 as for a whole-file reply
        // is reported.
        server.enqueue(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 1-1/*").setBody("x"));
        MediaResource resource = request(server.url("/v.mp4").toString());
        assertEquals(-3, result);
        assertEquals(0L, resource.sizeInBytes);
    }
}
