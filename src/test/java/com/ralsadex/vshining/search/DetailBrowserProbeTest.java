/*
 * Drives DetailActivity the way the site list starts it, replaying the WebView client callbacks by
 * hand because the Robolectric shadow never loads a page. Each test then calls a site's JavaScript
 * bridge with the text that site's script would send, and presses the download button. Any Video
 * that is handed on arrives through NotificationCenter as a VideoHolder and is collected by
 * tracker into handedOn, so a test can check what was offered, or that nothing was. Because the
 * shadow records javascript: loads as the current page, atPage resets its URL fields before the
 * button is pressed.
 */
package com.ralsadex.vshining.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briteria.framework.notification.NotificationCenter;
import com.briteria.framework.notification.NotificationListener;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoHolder;
import com.ralsadex.vshining.video.VideoQuality;
import com.ralsadex.vshining.video.pornhub.PhJsBridge;
import com.ralsadex.vshining.video.pornicom.PornicomJsBridge;
import com.ralsadex.vshining.video.vine.VineJsBridge;
import com.ralsadex.vshining.video.youtube.YoutubeJsBridge;
import com.ralsadex.vshining.video.xvideos.XvideosJsBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import gotube.video.downloader.lite.R;

/**
 * A site page opened in DetailActivity: the prober sees the page events, the bridge is called as
 * the site's script calls it, and the download button hands the Video on.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailBrowserProbeTest {
    /**
     * The media URLs only need to be well formed; the tests compare them as strings.
     */
    private static final String LOCAL = "http://127.0.0.1:1/";
    /**
     * Filled on each notification, so download() expects exactly one Video after a single press.
     */
    private final List<Video> handedOn = new ArrayList<Video>();
    private final NotificationListener<VideoHolder> tracker = new NotificationListener<VideoHolder>() {
        @Override
        public void onNotify(String key, VideoHolder holder) {
            // Keeps only the Video, in the order the notifications arrive.
            handedOn.add(holder.video);
        }
    };
    private Activity activity;
    private WebView web;

    @Before
    public void setUp() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set so the detail screen sees the device as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // NotificationCenter is a shared instance, so the listener is removed in tearDown;
        // otherwise later tests would add Videos to an old test's list.
        NotificationCenter.getInstance().register(VideoHolder.class, tracker);
    }

    @After
    public void tearDown() {
        NotificationCenter.getInstance().unregister(VideoHolder.class, tracker);
    }

    /** Starts DetailActivity as the sites list does and lets the page load. */
    private void open(String url) {
        Activity host = Robolectric.setupActivity(Activity.class);
        DetailActivity.start(host, url);
        // Builds the detail screen from the exact intent that DetailActivity.start sent.
        activity = Robolectric.buildActivity(DetailActivity.class, shadowOf(host).getNextStartedActivity())
                .setup().get();
        web = (WebView) activity.findViewById(R.id.main_webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // These three calls stand in for a real page load; after onPageFinished a supported site
        // gets the "javascript: probe_video();" load that several tests check.
        client.onPageStarted(web, url, null);
        client.onLoadResource(web, url);
        client.onPageFinished(web, url);
    }

    private Object bridge(String name) {
        return shadowOf(web).getJavascriptInterface(name);
    }

    private View fab() {
        return activity.findViewById(R.id.fab);
    }

    /** A real WebView keeps its page URL across javascript: loads; the shadow takes them as pages. */
    private void atPage(String url) {
        // Both fields are set because the activity reads the page URL and the shadow's last load
        // may still be the probe script.
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", url);
        ReflectionHelpers.setField(shadowOf(web), "lastUrl", url);
    }

    private Video download(String url) {
        atPage(url);
        // The press is what posts the VideoHolder; with no video found, the size check above
        // fails.
        fab().performClick();
        assertEquals(1, handedOn.size());
        return handedOn.get(0);
    }

    /**
     * Joins resources as "name=url" pairs in list order, for example "Low=…low.mp4
     * High=…high.mp4".
     */
    private static String names(Video video) {
        StringBuilder sb = new StringBuilder();
        for (MediaResource r : video.resources) {
            sb.append(r.name).append('=').append(r.url).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void pornicomQualityComesFromHeight() {
        String url = "http://www.pornicom.com/videos/12345/sea-trip/play";
        open(url);
        ((PornicomJsBridge) bridge("pi_handler")).probeVideo(url, "{\"mime\":\"video/mp4\",\"url\":\"" + LOCAL
                + "v.mp4\",\"title\":\"Sea\",\"width\":\"1280px\",\"height\":\"720px\"}");
        Video video = download(url);
        assertEquals(1, video.resources.size());
        assertEquals(VideoQuality.hd720, video.resources.get(0).quality);
    }

    @Test
    public void xvideosTwoUrlsAreOffered() {
        String url = "https://www.xvideos.com/video123/funny_cat";
        open(url);
        // The probe script was loaded for this site, but the button stays hidden until the bridge
        // reports a video.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("probe_video"));
        assertEquals(View.GONE, fab().getVisibility());
        ((XvideosJsBridge) bridge("xv_handler")).probeVideo(url, "{\"id\":\"video123\",\"title\":\"Funny cat\","
                + "\"thumb\":\"\",\"url_low\":\"" + LOCAL + "low.mp4\",\"url_high\":\"" + LOCAL + "high.mp4\"}");
        assertEquals(View.VISIBLE, fab().getVisibility());
        Video video = download(url);
        assertEquals("Funny cat", video.title);
        // Both stream URLs are kept, named Low and High in that order.
        assertEquals("Low=" + LOCAL + "low.mp4 High=" + LOCAL + "high.mp4", names(video));
    }

    @Test
    public void pornhubQualityListSkipsHls() {
        String url = "https://m.pornhub.com/view_video.php?viewkey=ph5abc123";
        open(url);
        ((PhJsBridge) bridge("ph_handler")).probeVideo(url, "{\"mode\":1,\"title\":\"Sea\",\"vid\":\"5\",\"qualities\":["
                + "{\"url\":\"" + LOCAL + "720.mp4\",\"text\":\"720p\"},{\"url\":\"" + LOCAL + "m.m3u8\",\"text\":\"1080p\"},"
                + "{\"url\":\"" + LOCAL + "480.mp4\",\"text\":\"480p\"}]}");
        Video video = download(url);
        assertEquals("Sea", video.title);
        assertEquals("720p=" + LOCAL + "720.mp4 480p=" + LOCAL + "480.mp4", names(video));
    }

    @Test
    public void vineThreeStringsGiveOneStream() {
        String url = "https://vine.co/v/abc";
        open(url);
        ((VineJsBridge) bridge("vn_handler")).findVideoUrl(url, LOCAL + "v/abc123.mp4", LOCAL + "t.jpg");
        Video video = download(url);
        // The title joins the page host with the video file's base name: "vine.co" and
        // "abc123.mp4" give "vine.co-abc123".
        assertEquals("vine.co-abc123", video.title);
        assertEquals(1, video.resources.size());
        assertEquals(LOCAL + "v/abc123.mp4", video.resources.get(0).url);
    }

    @Test
    public void nothingFoundLeavesButtonInactive() {
        open("https://example.com/video/1");
        // A site without a bridge gets no probe script and no button.
        assertEquals(View.GONE, fab().getVisibility());
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("probe_video"));

        String url = "https://www.xvideos.com/video9/none";
        open(url);
        ((XvideosJsBridge) bridge("xv_handler")).probeVideo(url, "{\"id\":\"video9\",\"title\":\"None\"}");
        // A probe result with no stream URLs leaves the button hidden.
        assertEquals(View.GONE, fab().getVisibility());
        atPage(url);
        // Pressing the hidden button anyway posts no Video.
        fab().performClick();
        assertTrue(handedOn.isEmpty());
    }

    @Test
    public void youtubeOffersSearchForTheTitle() {
        String url = "https://m.youtube.com/watch?v=abc123";
        open(url);
        // The exact script string is checked, not only that it contains the probe name.
        assertEquals("javascript: probe_video();", shadowOf(web).getLastLoadedUrl());
        ((YoutubeJsBridge) bridge("yt_handler")).probeVideo(url, "{\"vid\":\"abc123\",\"title\":\" Song \"}");
        atPage(url);
        fab().performClick();
        // For this bridge the button posts no Video and instead opens a search.
        assertTrue(handedOn.isEmpty());
        Intent search = shadowOf(activity).getNextStartedActivity();
        // The keyword is the trimmed title: " Song " becomes "Song"; the page URL goes along as
        // "url".
        assertEquals("Song", search.getStringExtra("keyword"));
        assertEquals(url, search.getStringExtra("url"));
    }

    @Test
    public void shareWithoutListenerStaysOnThePage() {
        String url = "https://m.youtube.com/watch?v=abc123";
        open(url);
        // A second helper is built on the same activity and layout, and no listener is ever set on
        // it.
        VideoBrowserHelper helper = new VideoBrowserHelper(activity, R.layout.video_browser);
        helper.loadUrl(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onLoadResource(web, url);
        client.onPageFinished(web, url);
        ((YoutubeJsBridge) bridge("yt_handler")).probeVideo(url, "{\"vid\":\"abc123\",\"title\":\"Song\"}");
        atPage(url);
        fab().performClick();
        // The page is not left and the activity does not close.
        assertEquals(url, web.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void browserButtonsReachTheActivity() {
        String url = "https://vine.co/v/abc";
        open(url);
        ((VineJsBridge) bridge("vn_handler")).injectSuccess(url);
        atPage(url);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // Reaching 100% progress leaves the page URL as the last load.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.webView_refresh).performClick();
        shadowOf(web).getWebViewClient().onLoadResource(web, url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Refresh makes the page go through its load callbacks again, which loads the probe script
        // once more.
        assertEquals("javascript: probe_video();", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.webView_back).performClick();
        // With no page history to go back to, the back button closes the activity.
        assertTrue(activity.isFinishing());
    }
}
