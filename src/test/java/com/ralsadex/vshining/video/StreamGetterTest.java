/*
 * Exercises the per-site stream getters made by VideoStreamFactory against a local MockWebServer.
 * Each test queues one canned answer, builds a Video whose watch and info URLs point at that
 * server, and calls fetchVideoSteams, which returns 0 on success and fills the title and
 * resources. Error codes for bad answers, missing URLs and cancellation are checked too, as are
 * the sources the factory refuses and MediaResource equality. A fresh server starts before every
 * test and is shut down after it.
 */
package com.ralsadex.vshining.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StreamGetterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Video video(VideoSource source, String type, String body) {
        // MockWebServer answers in queue order, so this body goes to whichever URL the getter
        // requests next; watch and info URLs both point at this server.
        server.enqueue(new MockResponse().setHeader("Content-Type", type).setBody(body));
        Video video = new Video(source);
        video.vid = "v1";
        video.watchLink = server.url("/watch?v=v1").toString();
        video.resInfoUrl = server.url("/info?v=v1").toString();
        return video;
    }

    private int fetch(Video video) {
        return VideoStreamFactory.getInstance().createGetter(context, video.getSource()).fetchVideoSteams(video);
    }

    private void assertResource(MediaResource res, VideoQuality quality, String url) {
        assertEquals(quality, res.quality);
        assertEquals(url, res.url);
    }

    @Test
    public void dailymotionMetadataWithoutDurationGivesQualities() {
        Video video = video(VideoSource.dailymotion, "application/json", "{'title':'T','id':'x1','qualities':{"
                + "'auto':[{'type':'application/x-mpegURL','url':'http://c/a.m3u8'}],"
                + "'720':[{'type':'video/mp4','url':'http://c/720.mp4'}]}}");
        // Only the 720 mp4 entry becomes a resource, mapped to hd720; the auto HLS entry is left
        // out, and the missing duration does not fail the fetch.
        assertEquals(0, fetch(video));
        assertEquals("T", video.title);
        assertEquals(1, video.resources.size());
        assertResource(video.resources.get(0), VideoQuality.hd720, "http://c/720.mp4");
    }

    @Test
    public void mofosexPageWithoutPlayerGivesNoStreams() {
        Video video = video(VideoSource.mofosex, "text/html", "<html><body><p>This video was removed.</p></body></html>");
        // Success with no resources: a return of 0 does not imply that any stream was found.
        assertEquals(0, fetch(video));
        assertTrue(video.resources == null || video.resources.isEmpty());
    }

    @Test
    public void pornicomQualityComesFromMetaHeight() {
        Video video = video(VideoSource.pornicom, "text/html", "<html><body>"
                + "<video id='v1' type='video/mp4' src='http://c/v.mp4'></video><div class='video_view'>"
                + "<meta itemprop='width' content='1280px'><meta itemprop='height' content='720px'></div></body></html>");
        // The quality comes from the height meta: 720px gives hd720 even though the URL carries no
        // size.
        assertEquals(0, fetch(video));
        assertEquals(1, video.resources.size());
        assertResource(video.resources.get(0), VideoQuality.hd720, "http://c/v.mp4");
    }

    @Test
    public void vimeoConfigJsonGivesProgressiveStreams() {
        Video video = video(VideoSource.vimeo, "application/json", "{'video':{'id':'v1','title':'T',"
                + "'thumbs':{'base':'http://t/b.jpg'},'duration':'61'},'request':{'files':{'progressive':["
                + "{'width':1280,'height':720,'mime':'video/mp4','url':'http://c/720.mp4','quality':'720p'},"
                + "{'width':640,'height':360,'mime':'video/mp4','url':'http://c/360.mp4','quality':'360p'}]}}}");
        assertEquals(0, fetch(video));
        assertEquals("T", video.title);
        assertEquals(2, video.resources.size());
        // Each progressive URL gains &download=1; heights of 720 and 360 map to hd720 and small,
        // in the order given.
        assertResource(video.resources.get(0), VideoQuality.hd720, "http://c/720.mp4&download=1");
        assertResource(video.resources.get(1), VideoQuality.small, "http://c/360.mp4&download=1");
    }

    @Test
    public void pornhubPageGivesQualityVariables() {
        Video video = video(VideoSource.pornhub, "text/html", "<html><script>"
                + "var player_quality_720p = 'http://c/720.mp4?h=1';var player_quality_480p = 'http://c/p.m3u8';"
                + "var player_quality_240p = 'http://c/240.mp4';</script></html>");
        assertEquals(0, fetch(video));
        // The 480p variable points at an m3u8 and is left out, so three variables give two
        // resources; the 720p label is kept as the name.
        assertEquals(2, video.resources.size());
        assertResource(video.resources.get(0), VideoQuality.hd720, "http://c/720.mp4?h=1");
        assertEquals("720p", video.resources.get(0).name);
        assertResource(video.resources.get(1), VideoQuality.small, "http://c/240.mp4");
    }

    @Test
    public void youtubeVideoInfoGivesStreamMap() throws Exception {
        // Two comma-separated entries of form fields. The second carries s=SIG, which comes back
        // as a signature parameter, and its 360p label maps to small. The whole map is encoded
        // again as one field of the info body.
        String map = "type=" + URLEncoder.encode("video/mp4; codecs=\"avc1, mp4a\"", "utf-8")
                + "&quality=hd720&url=" + URLEncoder.encode("http://g/a?x=1", "utf-8")
                + ",type=video%2Fwebm&quality_label=360p&s=SIG&url=" + URLEncoder.encode("http://g/b?x=2", "utf-8");
        Video video = video(VideoSource.youtube, "application/x-www-form-urlencoded",
                "status=ok&video_id=v1&title=T&length_seconds=10&url_encoded_fmt_stream_map="
                        + URLEncoder.encode(map, "utf-8"));
        assertEquals(0, fetch(video));
        assertEquals("T", video.title);
        assertEquals(2, video.resources.size());
        assertResource(video.resources.get(0), VideoQuality.hd720, "http://g/a?x=1");
        assertResource(video.resources.get(1), VideoQuality.small, "http://g/b?x=2&signature=SIG");
    }

    @Test
    public void failuresGiveErrorCodes() {
        // The 404 is queued before video queues "{}", so the first fetch gets the 404 and the
        // second the empty JSON.
        server.enqueue(new MockResponse().setResponseCode(404));
        Video missing = video(VideoSource.vimeo, "application/json", "{}");
        assertEquals(-4, fetch(missing));
        // the second enqueued answer: JSON without a video node
        assertEquals(-4, fetch(missing));
        // HTML where JSON is expected and a failed status both give -4 as well.
        assertEquals(-4, fetch(video(VideoSource.vimeo, "text/html", "<html></html>")));
        assertEquals(-4, fetch(video(VideoSource.youtube, "application/x-www-form-urlencoded", "status=fail")));

        Video noUrl = new Video(VideoSource.xnxx);
        // A video with no watch or info URL returns -1 before any request.
        assertEquals(-1, fetch(noUrl));

        VideoStreamUriGetter getter = VideoStreamFactory.getInstance().createGetter(context, VideoSource.xvideos);
        // Cancelling before the fetch makes it return -5 and keeps isCancelled true; the empty
        // answer queued by video is simply left unread.
        getter.cancel();
        assertEquals(-5, getter.fetchVideoSteams(video(VideoSource.xvideos, "text/html", "")));
        assertTrue(getter.isCancelled());
    }

    @Test
    public void sitesWithoutGetterThrow() {
        for (VideoSource source : new VideoSource[]{VideoSource.facebook, VideoSource.unknown}) {
            try {
                VideoStreamFactory.getInstance().createGetter(context, source);
                // Reached only if createGetter returns normally; this AssertionError is not caught
                // and names the source.
                throw new AssertionError(source.name());
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void youtubeWithoutWatchPageStillFetches() throws Exception {
        String map = "type=video%2Fmp4&quality=hd720&url=" + URLEncoder.encode("http://g/a?x=1", "utf-8");
        Video video = video(VideoSource.youtube, "application/x-www-form-urlencoded",
                "status=ok&video_id=v1&title=T&length_seconds=10&url_encoded_fmt_stream_map="
                        + URLEncoder.encode(map, "utf-8"));
        // Without a watch link the info URL alone still yields the stream.
        video.watchLink = null;
        assertEquals(0, fetch(video));
        assertResource(video.resources.get(0), VideoQuality.hd720, "http://g/a?x=1");
    }

    @Test
    public void savedStreamIsFoundByItsUnsavedTwin() {
        Video video = new Video(VideoSource.vimeo);
        video.vid = "v1";
        MediaResource saved = new MediaResource(video, "video/mp4", "http://c/720.mp4");
        saved.id = 7;
        MediaResource fresh = new MediaResource(video, "video/mp4", "http://c/720.mp4");
        // The two differ only in id, so equals and hashCode ignore it and a saved resource matches
        // one freshly parsed.
        assertEquals(saved, fresh);
        assertTrue(new HashSet<MediaResource>(Collections.singleton(saved)).contains(fresh));
    }
}
