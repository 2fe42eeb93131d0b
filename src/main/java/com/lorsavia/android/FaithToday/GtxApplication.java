/*
 * Holds the process-wide state that the activities share: device id, subscriber id, push token,
 * subscription end date, login rule and status bar color. Device id, subscriber id and
 * subscription end are kept in the "TtyPrefs" SharedPreferences; the push token, login rule and
 * color live in memory only. onCreate publishes the static appContext and instance, loads the
 * saved values and then starts Firebase, so other classes can reach this state through
 * GtxApplication.instance. The class also shows incoming push messages on a lazily created
 * notification channel. It sends the push token to the server on a background task, again whenever
 * the subscriber id changes.
 */
package com.lorsavia.android.FaithToday;

import androidx.core.app.NotificationCompat;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import app.remote.ApiResponse;
import app.remote.PushTokenApi;
import app.browser.LoginRequest;

import com.lorsavia.android.FaithToday.activities.MainActivity;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class GtxApplication extends Application {
    /**
     * Saved under the key "deviceid"; it stays null until it is loaded or getAppDeviceId creates
     * one.
     */
    public String deviceId;
    public String subscriberId;
    public String pushToken;

    /**
     * ARGB status bar color, 0 until MainActivity.applyAppConfig stores the color it applied.
     */
    public int statusBarColor = 0;
    /**
     * Read by BrowserActivity when it is opened in login mode; it stays null until setLoginRule is
     * called.
     */
    public LoginRequest loginRule;
    /**
     * Saved as an epoch-millisecond string under "rfaEnd".
     */
    public Date subscriptionEnd;

    /**
     * Set in onCreate; getSchemePrefix and getNotificationChannel read resources through it.
     */
    public static Context appContext;

    public static GtxApplication instance;

    public NotificationChannel notificationChannel;

    public String getSchemePrefix() {
        return appContext.getString(R.string.appScheme) + "://";
    }

    public void setDeviceId(String deviceId) {
        // savePrefs writes every persisted field, not only the device id.
        this.deviceId = deviceId;
        savePrefs();
    }

    public void setPushToken(String pushToken) {
        // Kept in memory only, so setSubscriberId can send the token again after the subscriber
        // changes.
        this.pushToken = pushToken;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
        savePrefs();
        // The token is sent again only when Firebase has already delivered one in this process.
        if (this.pushToken != null) {
            this.registerPushToken(this.pushToken);
        }
    }

    public int getStatusBarColor() {
        return statusBarColor;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext and instance are set first, because FirebaseApp.initializeApp below and any
        // later caller rely on them.
        appContext = getApplicationContext();
        instance = this;
        loadPrefs();
        FirebaseApp.initializeApp(appContext);
    }

    public void loadPrefs() {
        SharedPreferences settings = getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE);
        // A key that was never saved loads as null.
        this.subscriberId = settings.getString("subscriberId", null);
        this.deviceId = settings.getString("deviceid", null);
        String rfaEndParam = settings.getString("rfaEnd", null);
        if (rfaEndParam != null) {
            try {
                Date rfaEnd = new Date(Long.parseLong(rfaEndParam));
                this.subscriptionEnd = rfaEnd;
            } catch (NumberFormatException nfe) {
                // An unparsable date leaves subscriptionEnd unchanged instead of failing startup.
                nfe.printStackTrace();
            }
        }
    }

    public void savePrefs() {
        SharedPreferences settings = getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("deviceid", this.deviceId);
        editor.putString("subscriberId", this.subscriberId);

        Date rfaEnd = this.subscriptionEnd;
        // A null end date is skipped, so clearing the field in memory keeps the last saved date on
        // disk.
        if (rfaEnd != null) {
            editor.putString("rfaEnd", String.valueOf(rfaEnd.getTime()));
        }

        // Apply the edits!
        editor.apply();

        // apply() saves asynchronously, so these values may log before the write has finished.
        Log.d("GtxApplication", "deviceId:" + this.deviceId);
        Log.d("GtxApplication", "subscriberId:" + this.subscriberId);
    }

    public void setStatusBarColor(int statusBarColor) {
        this.statusBarColor = statusBarColor;
    }

    public LoginRequest getLoginRule() {
        return loginRule;
    }

    /**
     * Uses the "default" entry of the push payload as the message text and falls back to the
     * new_issue_default_message string when that entry is absent.
     */
    public void showPushNotification(Map<String, String> data) {
        String message = this.getString(R.string.new_issue_default_message);

        String messageBody = data.get("default");

        if (messageBody != null) {
            message = messageBody;
        }

        // The message text decides the notification id, so a repeat of the same text replaces the
        // earlier notification, while different texts stack.
        int idForNotification = message.hashCode();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String title = this.getString(R.string.title);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("notification_msg", message);

        // The same id is used as the request code, and FLAG_CANCEL_CURRENT replaces an earlier
        // intent with that code, so the tap always carries the current message extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                idForNotification,
                notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT
        );

        // The channel is left null here and set below only on Android O and later, where channels
        // exist.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, null);
        notificationBuilder.setSmallIcon(R.drawable.push_icon);
        Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setContentTitle(title);

        // hacking Android's notification UI to allow a larger message body to be shown
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(message);
        notificationBuilder.setStyle(bigText);
        notificationBuilder.setContentText(message);
        // Auto-cancel removes the notification once it is tapped.
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(getNotificationChannel().getId());
        }

        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(idForNotification, notificationBuilder.build());
    }

    /**
     * Creates a random UUID on first use and saves it, so later calls and later launches return
     * the same id.
     */
    public String getAppDeviceId() {
        if (this.deviceId != null) {
            return this.deviceId;
        }

        String myUUID = UUID.randomUUID().toString();
        setDeviceId(myUUID);
        return myUUID;
    }

    /**
     * Returns null below Android O. On later versions it creates and registers the channel once
     * from string resources, then returns the cached object.
     */
    public NotificationChannel getNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        if (notificationChannel == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = GtxApplication.appContext.getString(R.string.channelId);
            String channelName = getString(R.string.channelName);
            String channelDescription = getString(R.string.channelDescription);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            notificationChannel = channel;
        }

        return notificationChannel;
    }

    /**
     * The token is passed as a one-element array and read back as tokens[0] on a worker thread. A
     * failure is only logged, and the response is returned but has no onPostExecute to read it.
     */
    public void registerPushToken(String token) {
        (new AsyncTask() {
            @Override
            public Object doInBackground(Object[] objects) {
                String[] tokens = (String[]) objects;
                ApiResponse response = null;

                try {
                    PushTokenApi pushTokenApi = new PushTokenApi();
                    response = pushTokenApi.registerPushToken(tokens[0]);
                } catch (Exception e) {
                    Log.e("GtxApplication", "Error sending push token to server ", e);
                }

                return response;
            }
        }).execute(new String[]{token});
    }

    public void setSubscriptionEnd(Date subscriptionEnd){
        // Saved at once, so a login recorded by BrowserActivity outlives the process.
        this.subscriptionEnd = subscriptionEnd;
        this.savePrefs();
    }

    public void setLoginRule(LoginRequest loginRule) {
        this.loginRule = loginRule;
    }
}
