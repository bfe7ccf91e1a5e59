/*
 * Checks that CoreService watches the clipboard and posts a notification only for a supported site
 * link. Its content intent must open SearchActivity with the copied link as the keyword extra.
 * Plain text and a cleared clipboard post nothing. No looper is idled before the asserts, so the
 * notification must be posted while the clip is being set.
 */
package com.ralsadex.vshining.clipboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.service.CoreService;
import com.ralsadex.vshining.search.gp.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClipboardWatcherTest {

    @Test
    public void siteLinkOnClipboardGivesNotificationThatOpensIt() {
        Application app = RuntimeEnvironment.getApplication();
        // Creating the service registers the clipboard watch.
        Robolectric.buildService(CoreService.class).create();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some words"));
        // Ordinary text is ignored.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        String link = "https://www.dailymotion.com/video/x7";
        clipboard.setPrimaryClip(ClipData.newPlainText("text", link));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The saved intent is what tapping the notification would start.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(link, open.getStringExtra("keyword"));
    }

    @Test
    public void clearedClipboardPostsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CoreService.class).create();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Clearing gives no clip to inspect and must not post.
        clipboard.clearPrimaryClip();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
