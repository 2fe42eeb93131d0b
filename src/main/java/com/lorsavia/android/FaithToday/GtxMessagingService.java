/*
 * Receives each push message and passes its key/value data map to the application object's
 * showPushNotification, which builds the notification.
 */
package com.lorsavia.android.FaithToday;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class GtxMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        GtxApplication.instance.showPushNotification(remoteMessage.getData());
    }
}
