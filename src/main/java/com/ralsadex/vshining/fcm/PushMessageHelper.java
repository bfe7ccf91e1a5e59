/*
 * Turns a push data map into a system notification. handlePushMessage checks the title and message
 * and requires data_type and a JSON "extra". It converts extra to a Bundle and builds an Intent
 * according to the type. It then loads an optional icon and calls showNotification, which wraps
 * the Intent in a PendingIntent. The icon load waits for the image on the calling thread, so the
 * whole call returns only after the download finishes or fails.
 */
package com.ralsadex.vshining.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralsadex.base.utils.BundleUtils;
import com.briteria.framework.util.DensityUtils;
import com.ralsadex.vshining.image.ImageLoader;
import com.ralsadex.vshining.main.MainActivity;
import com.ralsadex.vshining.search.SearchNavigator;
import com.briteria.framework.log.AppLogger;

import gotube.video.downloader.lite.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class PushMessageHelper {
    /**
     * A null intent means the notification opens MainActivity, bringing an existing instance
     * forward and clearing anything above it.
     */
    private static void showNotification(Context context, String title, String msg, Bitmap bitmap, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Each notification gets its own request code, so an older one keeps its own intent.
        int id = (int)System.currentTimeMillis();
        // The same truncated-millisecond id is also the notification id. Pushes arriving at
        // different milliseconds therefore appear as separate notifications instead of replacing
        // each other.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The small icon depends on the SDK level. When no bitmap was loaded, the large icon falls
        // back to the launcher icon decoded from resources.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_notification: R.mipmap.ic_launcher)
                .setLargeIcon(bitmap==null? BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher):bitmap)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
    }

    // data_type is browser, application or business; extra holds the intent's fields as JSON
    static void handlePushMessage(Context context, Map<String, String> data) {
        String title = data.get("title");
        String msg = data.get("message");
        // If either field is missing, both become the app name, so a push with only a title shows
        // the app name twice.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(msg)) {
            title = context.getResources().getString(R.string.app_name);
            msg = title;
        }

        // The value is trimmed first, so a whitespace-only data_type is treated as missing and no
        // notification is shown.
        String dataType = data.get("data_type");
        if (dataType != null) {
            dataType = dataType.trim();
        }
        if (TextUtils.isEmpty(dataType)) {
            AppLogger.error("FCMHelper", "Invalid push message for lost data type field!");
        } else {
            String extra = data.get("extra");
            if (TextUtils.isEmpty(extra)) {
                AppLogger.error("FCMHelper", "Invalid extra is null");
            } else {
                AppLogger.info("FCMHelper", "extra: %s", extra);
                Bundle intentBundle = null;
                try {
                    // extra must be a JSON object. A parse error is logged and leaves intentBundle
                    // null, which the next check rejects.
                    intentBundle = BundleUtils.toBundle(new JSONObject(extra));
                } catch (JSONException e) {
                     AppLogger.logException(e);
                }
                if (intentBundle == null) {
                    AppLogger.error("FCMHelper", "maybe parse extra exception");
                } else {
                    Bitmap bitmap = null;
                    Intent intent = null;
                    // A browser push needs params.url in extra. params.auto defaults to true when
                    // absent. launch "new" gives only NEW_TASK, while any other value, including a
                    // missing one, also adds CLEAR_TOP.
                    if ("browser".equalsIgnoreCase(dataType)) {
                        Bundle params = intentBundle.getBundle("params");
                        if (params==null || !params.containsKey("url")) {
                            AppLogger.error("FCMHelper", "Invalid browser message, lost url");
                            return;
                        }

                        boolean auto = true;
                        if (params.containsKey("auto")) {
                            auto = params.getBoolean("auto");
                        }
                        intent = SearchNavigator.createAutoSearchIntent(context, params.getString("url"), auto);
                        if (!"new".equalsIgnoreCase(intentBundle.getString("launch"))) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        String action = intentBundle.getString("action");
                        if (!TextUtils.isEmpty(action)) {
                            intent.setAction(action);
                        }


                    } else if ("application".equalsIgnoreCase(dataType)) {
                        // Open application by intent
                        if (intentBundle.containsKey("class") || intentBundle.containsKey("action")) {
                            String clazz = intentBundle.getString("class");
                            // An application push opens a class name resolved inside this app's
                            // package and/or an action. For example, action
                            // com.intent.action.fcm.update with params holding version, package,
                            // market_url and browser_url reaches MainActivity.handleUpdateIntent.
                            intent = new Intent();
                            if (!TextUtils.isEmpty(clazz)) {
                                intent.setClassName(context, clazz);
                            }
                            String action = intentBundle.getString("action");
                            if (!TextUtils.isEmpty(action)) {
                                intent.setAction(action);
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            Bundle params = intentBundle.getBundle("params");
                            if (params != null && !params.isEmpty()) {
                                // replaceExtras drops any existing extras, so the intent carries
                                // exactly the pushed params.
                                intent.replaceExtras(params);
                            }
                        } else {
                            // Neither class nor action to open
                            AppLogger.error("FCMHelper", "Invalid application message,lost class or action");
                            return;
                        }
                    } else if ("business".equalsIgnoreCase(dataType)) {
                        // A business push, like any unrecognised data_type, leaves intent null, so
                        // the notification falls back to opening MainActivity.
                        AppLogger.error("FCMHelper", "FCM data type is not support business yet");
                    }

                    String icon = data.get("icon");
                    // Load icon from URL by Glide
                    try {
                        int iconSize = DensityUtils.dpToPx(context, 50);
                        // The icon is requested at 50dp converted to pixels. An empty icon URL
                        // returns null, and any load failure is logged and leaves bitmap null, so
                        // the default large icon is used.
                        bitmap = ImageLoader.getInstance().loadBitmap(context, icon, iconSize, iconSize);
                    } catch (Exception e) {
                        AppLogger.logException(e);
                    }

                    // Show push notification
                    showNotification(context, title, msg, bitmap, intent);
                }
            }
        }
    }

}
