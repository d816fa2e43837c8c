/*
 * Receives a broadcast, makes sure the event notification channel exists on Android 8.0 and later,
 * and handles the event reminder action. For that action it takes the last path segment of the
 * intent's data URI as an alert time. It hands that time to
 * JobPresentEventNotification.scheduleJob, which starts a job that posts notifications for
 * calendar alerts with that alarm time.
 */
package com.belritor.awesomecal.alert;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belritor.awesomecal.R;

public class AlertBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "AlertBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: a=" + intent.getAction() + " " + intent.toString());
        // The channel is built on every broadcast; registering a channel ID that already exists
        // does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = context.getString(R.string.event_notification_channel_name);
            String description = context.getString(R.string.event_notification_channel_description);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(JobPresentEventNotification.EVENT_NOTIFICATION_CHANNEL, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        String action = intent.getAction();
        final Uri uri = intent.getData();
        if(action.equals("android.intent.action.EVENT_REMINDER")){
            String alertTime = uri.getLastPathSegment();
            // A missing or empty segment schedules nothing, so no job is started without an alert
            // time.
            if(!TextUtils.isEmpty(alertTime)){
                JobPresentEventNotification.scheduleJob(alertTime);
            }
        }
    }
}
