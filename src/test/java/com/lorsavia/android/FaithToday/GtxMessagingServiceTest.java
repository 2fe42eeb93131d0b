/*
 * Delivers a push message to GtxMessagingService through Robolectric and reads back the
 * notification it posts. The message is an intent whose extras
 * FirebaseMessagingService.onStartCommand turns into the message data. The test checks the title,
 * the text, the small icon, the channel, auto-cancel and the tap target, then checks the fallback
 * text used when the data has no "default" key.
 */
package com.lorsavia.android.FaithToday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lorsavia.android.FaithToday.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GtxMessagingServiceTest {

    /**
     * Runs one start command with startId 1, then looks up the posted notification under the id
     * text.hashCode(), the id the test expects for that text.
     */
    static Notification deliver(Intent message, String text) {
        Robolectric.buildService(GtxMessagingService.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) GtxApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(text.hashCode());
    }

    @Test
    public void messageShowsNotificationThatOpensLibrary() {
        GtxApplication app = GtxApplication.instance;
        // The "default" extra carries the text shown in the notification body.
        Notification notification = deliver(new Intent().putExtra("default", "Issue 12 is out"), "Issue 12 is out");
        assertEquals(app.getString(R.string.title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Issue 12 is out", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.channelId), notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification must start MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Without a "default" key the body falls back to the new_issue_default_message string, so
        // the lookup id is that string's hash.
        String fallback = app.getString(R.string.new_issue_default_message);
        notification = deliver(new Intent().putExtra("custom_push_url", "https://example.com"), fallback);
        assertEquals(fallback, notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
