/*
 * Receives incoming messages and logs the sender. A non-empty data payload is passed to
 * PushMessageHelper.handlePushMessage along with the application context. A null message or an
 * empty data map is only logged, so no notification is shown for it.
 */
package com.ralsadex.vshining.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briteria.framework.log.AppLogger;

import java.util.Map;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            AppLogger.warn("AppFirebaseMessagingService", "FCM onMessageReceived is null");
        } else {
            AppLogger.debug("AppFirebaseMessagingService", "FCM fromId=%s", remoteMessage.getFrom());

            // data
            Map<String, String> data = remoteMessage.getData();
            // Messages that carry only a notification part and no data map stop here.
            if (data.size()<=0) {
                // Invalid push
                AppLogger.warn("AppFirebaseMessagingService", "Message data payload data is empty");
            } else {
                PushMessageHelper.handlePushMessage(getApplicationContext(), data);
            }
        }

    }
}
