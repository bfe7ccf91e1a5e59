/*
 * Robolectric tests for the download manager screens: downloads are queued through the
 * DownloadManager singleton against a local MockWebServer, and the tests then drive
 * DownloadActivity, its tabs, popups and dialogs and check the DownloadEngine lists, files on disk
 * and started intents. Each download is an 8192-byte body whose second half can be held back for
 * stallSeconds, which lets a test see a row paused at 50%. waitFor is the only sync point: it runs
 * the main looper and also sleeps in real time so the download threads can move on. The engine
 * lists and DownloadViewHolder's selection are static, so tearDown resets the selection.
 */
package com.ralsadex.vshining.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.vshining.play.VideoPlayer;
import com.ralsadex.vshining.search.DetailActivity;
import com.ralsadex.vshining.video.MediaResource;
import com.ralsadex.vshining.video.Video;
import com.ralsadex.vshining.video.VideoSource;
import com.ralsadex.vshining.video.xvideos.XvideosJsBridge;
import com.ralsadex.wink.DownloadEngine;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import gotube.video.downloader.lite.R;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Lives for one test; started in setUp on an ephemeral port and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Read by the dispatcher on the server's thread each time it builds a response, hence
     * volatile; a change only affects requests made after it, and it defaults to 0, which sends
     * the whole body at once.
     */
    private volatile long stallSeconds;
    /**
     * Set by open() or a test so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<DownloadActivity> controller;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Gives the app a connected Wi-Fi network; without it the Robolectric connectivity service
        // reports the network state of the bare shadow rather than a connected link.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The options popup's size probe.
                if ("bytes=1-1".equals(request.getHeader("Range"))) {
                    // Reports a total of 8192, the same size as the full body below, so the size
                    // shown in the popup agrees with the file that is later written.
                    return new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 1-1/8192");
                }
                // The first half comes at once, the rest after stallSeconds.
                return new MockResponse().setBody(new Buffer().write(new byte[8192]))
                        .throttleBody(4096, stallSeconds, TimeUnit.SECONDS);
            }
        });
        // Port 0 lets the OS pick a free port; resource() reads the real one back through
        // server.getUrl.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never opened a DownloadActivity.
        if (controller != null) controller.pause().stop().destroy();
        // The selection is a static set on DownloadViewHolder, so without this the keys from one
        // edit-mode test would still be selected in the next.
        DownloadViewHolder.clearSelected();
        server.shutdown();
    }

    private MediaResource resource(String vid, String title) {
        Video video = new Video(VideoSource.youtube);
        video.vid = vid;
        video.title = title;
        video.watchLink = "http://127.0.0.1/watch?v=" + vid;
        return new MediaResource(video, "video/mp4", server.getUrl("/" + vid + ".mp4").toString());
    }

    /**
     * Polls for at most 1000 rounds of 10 ms of looper time plus 10 ms of real sleep, about 20 s
     * in all, then fails the test. Idling runs the UI callbacks posted by the downloads; the sleep
     * gives their worker threads real time.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("condition not met");
    }

    private void download(String... titles) throws Exception {
        // The target is an absolute count (earlier finished items plus the new ones), so the wait
        // also works when a test has already downloaded something.
        int done = DownloadEngine.getInstance().getDownloadedList().size() + titles.length;
        for (String title : titles) {
            // Spaces become underscores in the vid, so "Shared clip" is served at
            // "/Shared_clip.mp4"; each add must return 0 or the test stops here.
            assertEquals(0, com.ralsadex.wink.DownloadManager.getInstance().add(resource(title.replace(' ', '_'), title)));
        }
        // With stallSeconds left at 0 the full body is sent at once, so this wait normally ends
        // quickly.
        waitFor(() -> DownloadEngine.getInstance().getDownloadedList().size() == done);
    }

    /**
     * Opens the manager on a tab index; the tests use 0 for the downloads list, 1 for videos and 2
     * for music.
     */
    private DownloadActivity open(int page) {
        controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(page);
        // Gives the page change and the fragment setup time to run before a test reads
        // getCurrentFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    /**
     * The holder at that position must already be laid out; if it is not,
     * findViewHolderForAdapterPosition yields null and this call throws.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void downloadFromDetailOptionsShowsProgressThenMovesToVideoTab() throws Exception {
        // 4 s is long enough to see the row held at 4096 of 8192 bytes, that is 50%, in both the
        // detail screen and the manager.
        stallSeconds = 4;
        String page = "https://www.xvideos.com/video1/first_clip";
        Activity host = Robolectric.setupActivity(Activity.class);
        DetailActivity.start(host, page);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        WebView web = detail.findViewById(R.id.main_webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView never loads pages, so the client callbacks are replayed by hand to
        // let the page be probed.
        client.onPageStarted(web, page, null);
        client.onLoadResource(web, page);
        client.onPageFinished(web, page);
        ((XvideosJsBridge) shadowOf(web).getJavascriptInterface("xv_handler")).probeVideo(page,
                "{\"id\":\"video1\",\"title\":\"First clip\",\"url_low\":\"" + server.getUrl("/low.mp4") + "\"}");
        // Runs the work the bridge posted to the main thread, so the detail screen knows the found
        // video before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // Resets the page URL that the shadow replaced when the probe script was loaded as a
        // javascript: URL.
        ReflectionHelpers.setField(shadowOf(web), "originalUrl", page);
        detail.findViewById(R.id.fab).performClick();
        // The popup appears only after the size probe (the Range 1-1 request) has been answered,
        // so it is polled for rather than read at once.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((RecyclerView) options.findViewById(R.id.recycle_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Confirms the option picked in the row above; that starts the download and bumps the
        // badge on the detail screen.
        options.findViewById(R.id.btn_ok).performClick();
        TextView badge = detail.findViewById(R.id.download_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));

        // Opened once half has come, the manager shows the running row at 50%.
        waitFor(() -> DownloadEngine.getInstance().getDownloadingList().get(0).getDownloadProgress() == 50);
        // The manager is opened from the detail screen's own button, so the intent it builds is
        // the one under test.
        detail.findViewById(R.id.detail_download).performClick();
        controller = Robolectric.buildActivity(DownloadActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DownloadFragment downloads = (DownloadFragment) controller.get().getCurrentFragment();
        // 4096 of the 8192 bytes have arrived while the rest is held back, giving 50 in the list
        // row too.
        waitFor(() -> ((ProgressBar) row(downloads.recyclerView, 0, R.id.item_progress)).getProgress() == 50);

        NotificationManager notifications = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
        String end = detail.getString(R.string.notification_download_finish);
        // After the stall the row leaves section 0, the badge goes away and a finish notification
        // is posted; all three are awaited together because they happen on different threads.
        waitFor(() -> downloads.adapter.getSectionSize(0) == 0 && badge.getVisibility() == View.GONE
                && shadowOf(notifications).getAllNotifications().stream()
                        .anyMatch(n -> end.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        assertEquals(1, downloads.adapter.getSectionSize(1));
        // getItem(1) is the video tab fragment that the pager already holds, so its adapter shows
        // the item that was just finished.
        VideoFragment videos = (VideoFragment) ((TabPagerAdapter) ((ViewPager) controller.get().findViewById(R.id.viewPager)).getAdapter()).getItem(1);
        assertEquals("First clip", videos.adapter.getItem(0).getTitle());
    }

    @Test
    public void tappingRunningItemPausesAndTappingAgainResumes() throws Exception {
        // 3 s keeps the transfer stalled at 50% long enough to tap the row while it is still
        // running.
        stallSeconds = 3;
        DownloadActivity activity = open(0);
        DownloadFragment downloads = (DownloadFragment) activity.getCurrentFragment();
        assertEquals(0, com.ralsadex.wink.DownloadManager.getInstance().add(resource("p1", "Paused clip")));
        waitFor(() -> downloads.adapter.getItemCount() == 1 && downloads.adapter.getItem(0).getDownloadProgress() == 50);
        DownloadInfo info = downloads.adapter.getItem(0);

        row(downloads.recyclerView, 0, R.id.item_downloading_container).performClick();
        // Waits for the state value that follows the first tap before the test changes the
        // server's timing.
        waitFor(() -> info.getDownloadState() == 3);
        // Must be set before the second tap so the request made on resume is served without a
        // stall.
        stallSeconds = 0;
        row(downloads.recyclerView, 0, R.id.item_downloading_container).performClick();
        waitFor(() -> info.getDownloadState() == 5);
        // The finished file must be exactly the 8192-byte mock body, whether the resumed transfer
        // continued from 4096 or started over.
        assertEquals(8192, new File(info.getLocalFilePath()).length());
    }

    @Test
    public void editModeSelectAllAndDeleteRemoveItemsAndFiles() throws Exception {
        download("One", "Two");
        List<DownloadInfo> infos = DownloadEngine.getInstance().getDownloadedList();
        DownloadActivity activity = open(1);
        VideoFragment videos = (VideoFragment) activity.getCurrentFragment();

        // A long press on a finished row turns on edit mode, which is what adds the select-all
        // menu action.
        row(videos.recyclerView, 0, R.id.item_downloaded_container).performLongClick();
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // Both finished downloads are selected; the keys are kept in DownloadViewHolder's static
        // set.
        assertEquals(2, DownloadViewHolder.selectedKeys.size());
        activity.findViewById(R.id.delete_layout).performClick();
        // button1 is the dialog's positive button, which confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> videos.adapter.getItemCount() == 0);

        assertTrue(DownloadEngine.getInstance().getDownloadedList().isEmpty());
        for (DownloadInfo info : infos) assertFalse(new File(info.getLocalFilePath()).exists());
        // Leaving edit mode after the delete hides the delete bar again.
        assertEquals(View.GONE, activity.findViewById(R.id.delete_layout).getVisibility());
    }

    @Test
    public void morePopupGoesToThePageAndSharesTheFile() throws Exception {
        download("Shared clip");
        DownloadActivity activity = open(1);
        VideoFragment videos = (VideoFragment) activity.getCurrentFragment();

        // The right-hand part of a finished row opens the More popup, not the player.
        row(videos.recyclerView, 0, R.id.item_right_container).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.more_go_web).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), page.getComponent().getClassName());
        // The extra carries the watch link built in resource() from the vid with its space
        // replaced by an underscore.
        assertEquals("http://127.0.0.1/watch?v=Shared_clip", page.getStringExtra("url"));

        ResolveInfo bluetooth = new ResolveInfo();
        bluetooth.activityInfo = new ActivityInfo();
        bluetooth.activityInfo.packageName = "com.android.bluetooth";
        bluetooth.activityInfo.name = "com.android.bluetooth.Send";
        // Registers one share target for this action, category and type so the share grid has an
        // entry at position 0 to tap.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("audio/*"), bluetooth);
        // The first popup was used up by the page link, so it is opened again for sharing.
        row(videos.recyclerView, 0, R.id.item_right_container).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.more_share).performClick();
        ViewPager targets = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.view_pager);
        // The pager's adapter returns the first page as a GridView; building it here avoids
        // waiting for the pager to lay it out.
        GridView grid = (GridView) targets.getAdapter().instantiateItem(targets, 0);
        grid.performItemClick(null, 0, 0);
        // The started activity wraps the send intent in EXTRA_INTENT; the shared file is read from
        // that inner intent.
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(videos.adapter.getItem(0).getLocalFilePath())), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tappingFinishedVideoOpensPlayerWithPathAndTitle() throws Exception {
        download("Played clip");
        DownloadActivity activity = open(1);
        VideoFragment videos = (VideoFragment) activity.getCurrentFragment();

        // A tap on the main part of a finished video row opens the player instead of the popup.
        row(videos.recyclerView, 0, R.id.item_downloaded_container).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(videos.adapter.getItem(0).getLocalFilePath(), play.getStringExtra("path"));
        assertEquals("Played clip", play.getStringExtra("title"));
        // Starts the player with that same intent so the test checks that the title extra reaches
        // the on-screen title.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        assertEquals("Played clip", ((TextView) player.findViewById(R.id.video_title_text)).getText().toString());
    }

    @Test
    public void fileSearchListsMatchingDownloadsNewestFirst() throws Exception {
        // Three separate calls make each download finish before the next is queued, so the finish
        // order is Cat one, Dog, Cat two.
        download("Cat one");
        download("Dog");
        download("Cat two");
        DownloadActivity activity = open(1);
        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        FilesSearchActivity files = Robolectric.buildActivity(FilesSearchActivity.class, search).setup().get();
        // Nothing is listed before a keyword is entered.
        assertEquals(0, files.adapter.getItemCount());

        EditText key = files.findViewById(R.id.search_text);
        // Upper case is used to show that matching ignores case: "CAT" finds both Cat titles and
        // skips Dog.
        key.setText("CAT");
        ((ViewGroup) key.getParent()).getChildAt(2).performClick();
        // The search button is taken as the third child of the text field's parent; the result
        // holds two items, newest first.
        assertEquals(2, files.adapter.getItemCount());
        assertEquals("Cat two", files.adapter.getItem(0).getTitle());
        assertEquals("Cat one", files.adapter.getItem(1).getTitle());
    }

    @Test
    public void finishedItemsFollowTheirTypeAndFile() throws Exception {
        download("Gone clip");
        MediaResource audio = resource("m1", "Song");
        // The mime type alone puts this item on the music tab; the earlier download stays a video.
        audio.setMimeType("audio/mp4");
        assertEquals(0, com.ralsadex.wink.DownloadManager.getInstance().add(audio));
        waitFor(() -> DownloadEngine.getInstance().getDownloadedList().size() == 2);
        DownloadActivity activity = open(2);
        MusicFragment music = (MusicFragment) activity.getCurrentFragment();
        assertEquals(1, music.adapter.getItemCount());
        row(music.recyclerView, 0, R.id.item_downloaded_container).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // A music item is handed to another app through ACTION_VIEW with its mime type rather than
        // opened in VideoPlayer.
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/mp4", play.getType());

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        VideoFragment videos = (VideoFragment) activity.getCurrentFragment();
        waitFor(() -> videos.adapter.getItemCount() == 1);
        // Removes the file behind the record so the next tap finds it missing.
        new File(videos.adapter.getItem(0).getLocalFilePath()).delete();
        row(videos.recyclerView, 0, R.id.item_downloaded_container).performClick();
        assertEquals("File does not exist", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_msg)).getText().toString());
        // The missing file both shows a toast and drops the record; the audio record stays,
        // leaving one finished item.
        waitFor(() -> videos.adapter.getItemCount() == 0);
        assertEquals(1, DownloadEngine.getInstance().getDownloadedList().size());
    }

    @Test
    public void backLeavesEditModeBeforeClosing() throws Exception {
        download("Kept clip");
        DownloadActivity activity = open(1);
        VideoFragment videos = (VideoFragment) activity.getCurrentFragment();
        // A long press turns on edit mode.
        row(videos.recyclerView, 0, R.id.item_downloaded_container).performLongClick();
        assertTrue(videos.isEditing());

        // The first back only leaves edit mode and empties the static selection; the activity
        // keeps running.
        activity.onBackPressed();
        assertFalse(videos.isEditing());
        assertTrue(DownloadViewHolder.selectedKeys.isEmpty());
        assertFalse(activity.isFinishing());
        // With edit mode already off, back closes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreThanFiveDownloadingRowsCollapseBehindMore() {
        // Built directly with no activity, so the test checks only how the adapter lays out its
        // positions.
        DownloadListAdapter adapter = new DownloadListAdapter(RuntimeEnvironment.getApplication(), null);
        List<DownloadInfo> infos = new java.util.ArrayList<>();
        for (int i = 0; i < 10; i++) infos.add(new DownloadInfo(resource("c" + i, "Clip " + i), "/x" + i));
        // Eight running items against two finished ones: the collapsed list below has 7 positions,
        // and position 5 holds the first finished item, Clip 8.
        adapter.setDownloadingItems(infos.subList(0, 8));
        adapter.setDownloadedItems(infos.subList(8, 10));
        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        assertArrayEquals(new int[]{1, 2, 2, 2, 3, 4, 5}, types);
        assertEquals("Clip 8", adapter.getItem(5).getTitle());

        View more = new View(RuntimeEnvironment.getApplication());
        more.setId(R.id.item_more);
        // onClick is keyed on the view id, so a bare View with R.id.item_more is enough to stand
        // in for the More row.
        adapter.onClick(more);
        // Once expanded there are 10 positions, with position 7 still of type 2 and position 8 of
        // type 4.
        assertEquals(10, adapter.getItemCount());
        assertEquals(2, adapter.getItemViewType(7));
        assertEquals(4, adapter.getItemViewType(8));
    }
}
