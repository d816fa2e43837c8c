/*
 * Posts system notifications for calendar alerts that fire at one given alarm time. scheduleJob
 * starts a job immediately with the alarm time in its extras. onRunJob checks the calendar read
 * permission and queries the calendar provider's alerts table for rows with that alarm time. It
 * posts one notification per row, up to MAX_NOTIFICATIONS, each opening the event's detail screen
 * over MainActivity, and cancels the event notifications instead when no row matches.
 * Notifications share one tag and take ids counting from 1, so each run replaces those posted
 * earlier under the same ids.
 */
package com.belritor.awesomecal.alert;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.CalendarAlerts;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.calendar.EventInfoActivity;
import com.android.calendar.alerts.AlertUtils;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.belritor.awesomecal.MainActivity;
import com.belritor.awesomecal.R;

public class JobPresentEventNotification extends Job {
    public static final String TAG = "job_present_event_notification_tag";
    private static final boolean DEBUG = true;
    /**
     * Upper bound both on notifications posted per run and on the id range cancelled by cancelAll.
     */
    private static final int MAX_NOTIFICATIONS = 20;
    private static final String PARAM_KEY_ALERTTIME = "alertTime";
    private static final String EVENT_NOTIFICATION_TAG = "event_notification";
    /**
     * Channel ID shared with AlertBroadcastReceiver, which creates the channel before it schedules
     * any job that posts to it.
     */
    static final String EVENT_NOTIFICATION_CHANNEL = "event_notification_channel";

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();

        // Without calendar read access the provider query is not allowed, so the run ends as a
        // failure.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return Result.FAILURE;

        Cursor alertCursor = null;
        Log.d(TAG, "Beginning updateAlertNotification");
        PersistableBundleCompat bundle = params.getExtras();
        // A job without the extra falls back to empty and fails before any query is made.
        String alarmTime = bundle.getString(PARAM_KEY_ALERTTIME, "");
        if(TextUtils.isEmpty(alarmTime)) return Result.FAILURE;

        // Alerts whose alarm time matches the one passed with the job.
        alertCursor = cr.query(CalendarContract.CalendarAlerts.CONTENT_URI,
                ALERT_PROJECTION,
                "alarmTime=?",
                new String[] {alarmTime},
                ACTIVE_ALERTS_SORT);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A null cursor or no matching alert cancels ids 0 through 20 under the event tag and
        // still counts as success.
        if (alertCursor == null || alertCursor.getCount() == 0) {
            if (alertCursor != null) {
                alertCursor.close();
            }
            if (DEBUG) {
                Log.d(TAG, "No fired or scheduled alerts");
            }
            cancelAll(notificationManager);
            return Result.SUCCESS;
        };

        // Ids count from 1 on every run, so the n-th row here replaces the n-th notification of
        // the previous run.
        int notificationId = 1;
        // Stops when the cursor is exhausted or 20 notifications have been posted; with 25
        // matching rows, rows 21 to 25 in sort order get no notification.
        while (alertCursor.moveToNext() && notificationId <= MAX_NOTIFICATIONS) {
            final long eventId = alertCursor.getLong(ALERT_INDEX_EVENT_ID);
            final String title = alertCursor.getString(ALERT_INDEX_TITLE);
            final String location = alertCursor.getString(ALERT_INDEX_EVENT_LOCATION);
            final long startTime = alertCursor.getLong(ALERT_INDEX_BEGIN);
            final long endTime = alertCursor.getLong(ALERT_INDEX_END);
            final long alertTime = alertCursor.getLong(ALERT_INDEX_ALARM_TIME);
            boolean allDay = alertCursor.getInt(ALERT_INDEX_ALL_DAY) != 0;

            PendingIntent contentIntent = createShowEventIntent(eventId, startTime, endTime);

            // A blank title shows the no-title label instead.
            final String eventName = TextUtils.isEmpty(title) ?
                    context.getString(R.string.no_title_label) : title;
            // Content text is formatted by AlertUtils from the start time, the all-day flag and
            // the location.
            final String timeLocation = AlertUtils.formatTimeLocation(context, startTime, allDay,
                    location);
            final String tickerText = getTickerText(eventName, location);

            Notification n = new NotificationCompat.Builder(context, EVENT_NOTIFICATION_CHANNEL)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(eventName)
                    .setContentText(timeLocation)
                    .setTicker(tickerText)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_stat_appnotification)
                    .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.noti_big_even))
                    .setShowWhen(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setLocalOnly(true)
                    .build();
            // Timed events show their start time as the notification time; all-day events keep the
            // builder's default time.
            if(!allDay){
                n.when = startTime;
            }
            // The shared tag plus this id identifies the notification, so posting with an id
            // already in use replaces that notification.
            notificationManager.notify(EVENT_NOTIFICATION_TAG, notificationId, n);
            Log.d(TAG, "notification fired : " + eventName);
            notificationId += 1;
        }
        alertCursor.close();
        return Result.SUCCESS;
    }

    /**
     * Starts the job right away; the alert time travels as a string extra and is matched in
     * onRunJob against the alarm time column.
     */
    static void scheduleJob(String alertTime){
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putString(PARAM_KEY_ALERTTIME, alertTime);
        new JobRequest.Builder(TAG)
                .startNow()
                .setExtras(extras)
                .build()
                .schedule();
    }

    /**
     * Latest start comes first, so when more than 20 alerts match, the events starting last are
     * the ones that get notifications.
     */
    private static final String ACTIVE_ALERTS_SORT =
            "begin DESC, end DESC";
    /**
     * The trailing numbers are column positions; the ALERT_INDEX constants below must be kept in
     * step if columns are added or reordered.
     */
    private static final String[] ALERT_PROJECTION = new String[] {
            CalendarAlerts._ID,              // 0
            CalendarAlerts.EVENT_ID,         // 1
            CalendarAlerts.STATE,            // 2
            CalendarAlerts.TITLE,            // 3
            CalendarAlerts.EVENT_LOCATION,   // 4
            CalendarAlerts.SELF_ATTENDEE_STATUS, // 5
            CalendarAlerts.ALL_DAY,          // 6
            CalendarAlerts.ALARM_TIME,       // 7
            CalendarAlerts.MINUTES,          // 8
            CalendarAlerts.BEGIN,            // 9
            CalendarAlerts.END,              // 10
            CalendarAlerts.DESCRIPTION       // 11
    };

    private static final int ALERT_INDEX_EVENT_ID = 1;
    private static final int ALERT_INDEX_TITLE = 3;
    private static final int ALERT_INDEX_EVENT_LOCATION = 4;
    private static final int ALERT_INDEX_ALL_DAY = 6;
    private static final int ALERT_INDEX_ALARM_TIME = 7;
    private static final int ALERT_INDEX_BEGIN = 9;
    private static final int ALERT_INDEX_END = 10;

    /**
     * Example: event name Lunch with location Cafe gives Lunch - Cafe; an empty location gives
     * just Lunch.
     */
    private static String getTickerText(String eventName, String location) {
        return TextUtils.isEmpty(location) ?
                eventName : (eventName + " - " + location);
    }

    /**
     * Both bounds are inclusive, so the range 0 to 20 issues 21 cancel calls.
     */
    private void cancelAllBetween(NotificationManagerCompat notificationManager, int start, int end) {
        for (int id = start; id <= end; id++) {
            notificationManager.cancel(EVENT_NOTIFICATION_TAG, id);
        }
    }

    private void cancelAll(NotificationManagerCompat notificationManager) {
        cancelAllBetween(notificationManager, 0, MAX_NOTIFICATIONS);
    }

    /**
     * Creates a pending intent that opens the details view for the specified event.
     */
    private PendingIntent createShowEventIntent(long eventId, long startTime, long endTime) {
        Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

        // The begin and end extras tell the detail screen which occurrence of the event to show.
        Intent intent = new Intent(getContext(), EventInfoActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(eventUri)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime);

        // MainActivity is placed beneath the event screen, so Back from the detail view returns to
        // the main screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addNextIntent(new Intent(getContext(), MainActivity.class));
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT makes a matching existing pending intent take the newest extras
        // instead of keeping the old ones.
        return stackBuilder.getPendingIntent(0 /* request code, not used */,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
