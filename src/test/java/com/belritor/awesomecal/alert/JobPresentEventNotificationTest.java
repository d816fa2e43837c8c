/*
 * Checks the event notification job against 21 calendar alerts that share one alarm time. It posts
 * only 20, with id 1 holding the event that begins latest. It fails on an empty alarm time and
 * without permission to read the calendar. run() cancels any queued job for the tag, schedules one
 * for the given alarm time and runs it through the test base.
 */
package com.belritor.awesomecal.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.provider.CalendarContract.CalendarAlerts;

import com.belritor.awesomecal.AppTestBase;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class JobPresentEventNotificationTest extends AppTestBase {
    private static final long HOUR = 3600000L;

    private Job.Result run(String alertTime) {
        // Cancelling first leaves only the newly scheduled job for runPendingJob to run.
        JobManager.instance().cancelAllForTag(JobPresentEventNotification.TAG);
        JobPresentEventNotification.scheduleJob(alertTime);
        return runPendingJob(JobPresentEventNotification.TAG);
    }

    @Test
    public void postsAtMost20AlertsLatestBeginFirstAndFailsWithoutTimeOrPermission() {
        long alarm = System.currentTimeMillis();
        // Begins are one hour apart from the alarm time on, so begin order equals index order.
        for (int i = 0; i < 21; i++) {
            long begin = alarm + i * HOUR;
            ContentValues alert = new ContentValues();
            alert.put(CalendarAlerts.EVENT_ID, insertEvent("event " + i, begin, begin + HOUR, false));
            alert.put(CalendarAlerts.BEGIN, begin);
            alert.put(CalendarAlerts.END, begin + HOUR);
            alert.put(CalendarAlerts.ALARM_TIME, alarm);
            app.getContentResolver().insert(CalendarAlerts.CONTENT_URI, alert);
        }
        assertEquals(Job.Result.SUCCESS, run(Long.toString(alarm)));
        ShadowNotificationManager manager = shadowOf(app.getSystemService(NotificationManager.class));
        assertEquals(20, manager.size());
        // Id 1 holds event 20 and id 20 holds event 1; event 0, which begins earliest, gets no
        // notification.
        for (int id = 1; id <= 20; id++) {
            assertEquals("event " + (21 - id),
                    manager.getNotification("event_notification", id).extras.getString(Notification.EXTRA_TITLE));
        }
        assertNull(manager.getNotification("event_notification", 21));

        // An empty alarm time fails the job.
        assertEquals(Job.Result.FAILURE, run(""));
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        // The same valid alarm time fails once READ_CALENDAR is denied.
        assertEquals(Job.Result.FAILURE, run(Long.toString(alarm)));
    }
}
