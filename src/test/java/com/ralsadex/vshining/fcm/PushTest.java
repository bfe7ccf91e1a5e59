/*
 * Exercises the push handling services under Robolectric. A token refresh must store the token and
 * subscribe to topics built from the channel, version, language and country. Incoming data
 * messages must post a notification whose tap intent opens the right screen, or post nothing when
 * a required field is missing. Update messages are followed further: the main screen is opened
 * with the notification's intent and the dialog's positive button is pressed to see which store or
 * browser intent gets started. Messages are built as string maps whose JSON extra is written with
 * single quotes and converted before sending.
 */
package com.ralsadex.vshining.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.briteria.framework.util.PreferenceStore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.ralsadex.vshining.main.MainActivity;
import com.ralsadex.vshining.search.gp.SearchActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance; setUp clears it so that subscriptions left by an earlier test
     * are not counted.
     */
    private final Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();

    @Before
    public void setUp() {
        topics.clear();
    }

    private Set<String> refreshToken() {
        FirebaseInstanceId.getInstance().setToken("token-1");
        // The token is set first so that the refresh callback has one to handle; the tests then
        // expect it stored under FCM_TOKEN.
        Robolectric.setupService(AppFirebaseInstanceIDService.class).onTokenRefresh();
        return topics;
    }

    @Test
    public void tokenRefreshSubscribesTopicsWithTheSimCountry() {
        // With a SIM operator set, the country topic follows the SIM, and country_US, which the
        // default locale would give, must be absent.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
        assertTrue(refreshToken().containsAll(java.util.Arrays.asList(
                "global", "channel_lite", "version_1", "lang_en", "country_CN")));
        assertFalse(topics.contains("country_US"));
        assertEquals("token-1", PreferenceStore.getString(app, "FCM_TOKEN"));
    }

    @Test
    public void withoutASimTheCountryComesFromTheLocale() {
        // No SIM operator is set here, so both the language topic and the country topic come from
        // the default locale.
        java.util.Locale.setDefault(java.util.Locale.FRANCE);
        assertTrue(refreshToken().containsAll(java.util.Arrays.asList("lang_fr", "country_FR")));
    }

    private List<Notification> push(String type, String extra, String title) {
        Map<String, String> data = new HashMap<>();
        data.put("data_type", type);
        // Single quotes become double quotes so that the extra is valid JSON. A null extra or
        // title leaves its key out entirely, which is how the tests produce missing fields.
        if (extra != null) data.put("extra", extra.replace('\'', '"'));
        if (title != null) { data.put("title", title); data.put("message", "Body"); }
        Robolectric.setupService(AppFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("sender", data));
        // Returns every notification posted so far in the test, not just the one from this call,
        // so counts add up across pushes.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Intent intentOf(Notification n) {
        // The saved intent is the one the PendingIntent holds now, so a later push that updated it
        // in place would show up here.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void browserMessageOpensSearchOnItsUrl() throws InterruptedException {
        List<Notification> posted = push("browser", "{'params':{'url':'https://vimeo.com/1'}}", "Hot");
        assertEquals(1, posted.size());
        assertEquals("Hot", shadowOf(posted.get(0)).getContentTitle());
        Intent intent = intentOf(posted.get(0));
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://vimeo.com/1", intent.getStringExtra("keyword"));
        Thread.sleep(2); // a later push (another millisecond) leaves the first its own url
        push("browser", "{'params':{'url':'https://vimeo.com/2'}}", "Hot");
        // posted still refers to the first notification, whose intent must keep the first URL
        // after the second push.
        assertEquals("https://vimeo.com/1", intentOf(posted.get(0)).getStringExtra("keyword"));
    }

    @Test
    public void businessMessageWithoutTitleOpensTheMainScreenUnderTheAppName() {
        List<Notification> posted = push("business", "{'id':1}", null);
        // With no title in the message, the notification is titled with the app name.
        assertEquals(app.getString(gotube.video.downloader.lite.R.string.app_name), shadowOf(posted.get(0)).getContentTitle());
        assertEquals(MainActivity.class.getName(), intentOf(posted.get(0)).getComponent().getClassName());
    }

    @Test
    public void messagesMissingTheirExtraOrUrlPostNothing() {
        // Both calls must leave the notification list empty: a business message with no extra, and
        // a browser message whose params lack a url.
        assertEquals(0, push("business", null, "T").size());
        assertEquals(0, push("browser", "{'params':{'auto':false}}", "T").size());
    }

    private static final String BROWSER = "https://play.google.com/store/apps/details?id=x";

    /**
     * Pushes an application message naming MainActivity with an update action and version 100. It
     * then opens MainActivity with the notification's intent and presses the positive button of
     * the dialog that appears. The resolve info is registered before the activity starts so that
     * the given intent resolves. The 200 ms idle lets delayed work after the click run before the
     * next started activity is read.
     */
    private Intent update(String params, Intent resolvable) {
        Intent intent = intentOf(push("application", "{'class':'" + MainActivity.class.getName()
                + "','action':'com.intent.action.fcm.update','params':{'version':100," + params + "}}", "New").get(0));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "app";
        info.activityInfo.name = "App";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(resolvable, info);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void updateMessageOpensTheDialogWhosePositiveButtonOpensTheStore() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x")).setPackage("com.android.vending");
        // With a market_url given and the market intent resolvable, the started intent carries the
        // market URI.
        assertEquals(market.getData(), update("'package':'com.android.vending','market_url':'market://details?id=x',"
                + "'browser_url':'" + BROWSER + "'", market).getData());
    }

    @Test
    public void updateWithOnlyAPackageOpensTheBrowser() {
        // Without a market_url, the browser_url is opened instead, here with only the browser
        // intent resolvable.
        assertEquals(BROWSER, update("'package':'com.android.vending','browser_url':'" + BROWSER + "'",
                new Intent(Intent.ACTION_VIEW, Uri.parse(BROWSER))).getDataString());
    }
}
