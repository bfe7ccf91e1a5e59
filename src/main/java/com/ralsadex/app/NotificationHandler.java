/*
 * Turns download resource events into system notifications, and also posts an insufficient-space
 * notice and a search prompt for a keyword. Each resource's notification ID comes from its key's
 * hash folded to non-negative, so start, progress, completion and failure for one resource share a
 * slot. Start clears the slot, progress fills it silently with a percentage, and completion or
 * failure replace it with a sounding, auto-cancelling notice that opens the download screen. Every
 * notice is built the same way, with the custom layout set through the builder on API 10 and
 * above, or assigned to the notification directly below that.
 */
package com.ralsadex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.ralsadex.vshining.manager.DownloadActivity;
import com.ralsadex.vshining.search.gp.SearchActivity;
import com.ralsadex.wink.Resource;
import com.ralsadex.wink.ResourceListener;

import gotube.video.downloader.lite.R;

import java.util.Locale;

public class NotificationHandler implements ResourceListener {
    final Context context;
    NotificationManager notificationManager;
    Resources resources;

    public NotificationHandler(Context context) {
        // The application context is kept rather than the one passed in, so a short-lived caller
        // is not held by the long-lived download manager this listener is attached to.
        this.context = context.getApplicationContext();
        this.notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.resources = this.context.getResources();
    }

    /**
     * Posted under the fixed ID 4660, so repeated low-space failures replace one notice rather
     * than stacking; its intent carries no key and uses request code 0 with no flags.
     */
    private void showInsufficientSpaceNotification() {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.setAction("com.ralsadex.action.browser");

        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        // The dedicated notification icon is used above KITKAT_WATCH (API 20), and the launcher
        // icon on older releases.
        int icon =
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
                        ? R.drawable.ic_notification
                        : R.mipmap.ic_launcher;
        String contentTitle = resources.getString(R.string.notification_insufficient_space);
        String contentText = resources.getString(R.string.notification_content_text);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
        remoteViews.setTextViewText(R.id.title, contentTitle);
        remoteViews.setTextViewText(R.id.message, contentText);
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        // The shared progress layout is reused with its progress view hidden, since this notice
        // shows no percentage.
        remoteViews.setViewVisibility(R.id.progress, View.GONE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pi);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // setPriority only takes effect from API 16.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        // On API 10 and above the builder takes the custom view directly; older releases get it
        // through contentView after build, further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            builder.setContent(remoteViews);
        }

        Notification notification = builder.build();
        // Sound and vibration are cleared and the flags are replaced outright, so the notice is
        // silent and disappears once tapped.
        notification.sound = null;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.vibrate = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
            notification.contentView = remoteViews;
        }
        notificationManager.notify(4660, notification);
    }
    @Override
    public void onResourceComplete(Resource resource) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.setAction("com.ralsadex.action.browser");
        intent.putExtra("key", resource.getKey());

        // The request code is the key's raw hash, which may be negative, while the notification ID
        // below is the folded one; FLAG_UPDATE_CURRENT makes a later intent for the same key
        // overwrite the extras.
        PendingIntent pi = PendingIntent.getActivity(
                context, resource.getKey().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? R.drawable.ic_notification : R.mipmap.ic_launcher;
        String contentTitle = resource.getTitle();
        String contentText = resources.getString(R.string.notification_download_finish);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
        remoteViews.setTextViewText(R.id.title, contentTitle);
        remoteViews.setTextViewText(R.id.message, contentText);
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        remoteViews.setViewVisibility(R.id.progress, View.GONE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pi);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            builder.setContent(remoteViews);
        }

        Notification notification = builder.build();
        // Unlike the low-space and progress notices, this one adds the default sound to whatever
        // defaults the builder set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.vibrate = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
            notification.contentView = remoteViews;
        }

        // Negative hashes are folded by adding Integer.MAX_VALUE: a hash of -1 becomes 2147483646,
        // while Integer.MIN_VALUE becomes -1 and stays negative. Start, progress and failure fold
        // the same way, which lets them share this slot.
        int id = resource.getKey().hashCode();
        if(id < 0)
        {
            id += Integer.MAX_VALUE;
        }
        notificationManager.notify(id, notification);
    }


    @Override
    public void onResourceFailed(Resource resource, int error) {

        // A null resource is ignored, because every later step reads from it.
        if (resource == null) {
            return;
        }

        String key = resource.getKey();
        int id = key.hashCode();
        if(id < 0)
        {
            id += Integer.MAX_VALUE;
        }
        // Error -5 only removes the resource's existing notification and posts nothing new.
        if (error == -5) {
            notificationManager.cancel(id);
            return;
        }
        // Error 4099 posts the separate low-space notice and then falls through, so the failure
        // notice is still shown under the resource's own ID.
        if(error == 4099){
            showInsufficientSpaceNotification();
        }
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.setAction("com.ralsadex.action.browser");
        intent.putExtra("key", key);

        // Here the request code is the folded ID, whereas completion and progress pass the raw
        // hash.
        PendingIntent pi = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? R.drawable.ic_notification : R.mipmap.ic_launcher;
        String contentTitle = resource.getTitle();
        String contentText = resources.getString(R.string.notification_download_error);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
        remoteViews.setTextViewText(R.id.title, contentTitle);
        remoteViews.setTextViewText(R.id.message, contentText);
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        remoteViews.setViewVisibility(R.id.progress, View.GONE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pi);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            builder.setContent(remoteViews);
        }

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.vibrate = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
            notification.contentView = remoteViews;
        }
        notificationManager.notify(id, notification);
    }

    /**
     * Posts a notice that opens the search screen for keyword, with clip shown through the
     * clip_tip string. keyword must be non-null because its folded hash is both the notification
     * ID and the request code, so a repeat for the same keyword replaces the earlier notice.
     */
    public void showSearchResult(String clip, String keyword)
    {
        int notificationId = keyword.hashCode();
        if(notificationId < 0){
            notificationId += Integer.MAX_VALUE;
        }

        Intent intent = new Intent(context, SearchActivity.class);
        // With CLEAR_TOP, opening the notice reuses an existing search screen in the task and
        // drops the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("keyword", keyword);

        PendingIntent pi = PendingIntent.getActivity(
                context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? R.drawable.ic_notification : R.mipmap.ic_launcher;
        String contentTitle = context.getString(R.string.clip_tip, clip);
        // The text is the app name, a space, then the found string filled with keyword.
        String contentText = context.getString(R.string.app_name) + " " + context.getString(R.string.found, keyword);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
        remoteViews.setTextViewText(R.id.title, contentTitle);
        remoteViews.setTextViewText(R.id.message, contentText);
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);
        remoteViews.setViewVisibility(R.id.progress, View.GONE);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pi);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            builder.setContent(remoteViews);
        }

        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.vibrate = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
            notification.contentView = remoteViews;
        }

        notificationManager.notify(notificationId, notification);
    }
    @Override
    public void onResourceStart(Resource resource) {
        String key = resource.getKey();
        // The ID is folded exactly as in the other callbacks, so the cancel hits the same slot as
        // earlier progress or completion notices.
        int id = key.hashCode();
        if(id < 0)
        {
            id += Integer.MAX_VALUE;
        }
        // A start only cancels the resource's earlier notification and posts nothing.
        notificationManager.cancel(id);
    }

    @Override
    public void onResourceProgress(Resource resource, int progress) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.setAction("com.ralsadex.action.browser");
        intent.putExtra("key", resource.getKey());

        PendingIntent pi = PendingIntent.getActivity(
                context, resource.getKey().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? R.drawable.ic_notification : R.mipmap.ic_launcher;
        String contentTitle = resource.getTitle();
        String contentText = resources.getString(R.string.notification_download_progress);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_progress);
        remoteViews.setTextViewText(R.id.title, contentTitle);
        remoteViews.setTextViewText(R.id.message, contentText);
        // Progress is shown as a percent string, so 42 becomes "42%"; the progress view stays
        // visible here, unlike in the other notices.
        remoteViews.setTextViewText(R.id.progress, String.format(Locale.getDefault(), "%d%%", progress));
        remoteViews.setImageViewResource(R.id.icon, R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pi);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(icon);
        builder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            builder.setContent(remoteViews);
        }

        Notification notification = builder.build();
        // Silent, unlike the completion and failure paths, which add the default sound.
        notification.sound = null;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.vibrate = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
            notification.contentView = remoteViews;
        }

        // This is the same folded ID as completion, so each update replaces the previous one and
        // completion later takes over the slot.
        int id = resource.getKey().hashCode();
        if(id < 0)
        {
            id += Integer.MAX_VALUE;
        }
        notificationManager.notify(id, notification);
    }

}
