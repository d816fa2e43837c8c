/*
 * Runs both reminder paths end to end. For to-dos, the test starts FirebaseBackgroundService from
 * the intent MainActivity issues, and to-do changes then queue the to-do notification job. The
 * posted notifications carry complete and snooze actions, which come back to that service as start
 * commands. For events, a reminder broadcast for one alarm time goes to the manifest's receiver,
 * and the event job posts the alerts with that alarm time and clears them when none match. idle()
 * and runPendingJob() run the queued work before each check.
 */
package com.belritor.awesomecal.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CalendarContract.CalendarAlerts;
import android.provider.CalendarContract.Events;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.calendar.EventInfoActivity;
import com.android.calendar.alerts.AlertUtils;
import com.belritor.awesomecal.AppTestBase;
import com.belritor.awesomecal.MainActivity;
import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.todoeditor.TodoEditActivity;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class ReminderTest extends AppTestBase {
    private static final long HOUR = 3600000L;

    @Test
    public void todoReminderPostsDueTodosWhoseActionsCompleteAndSnooze() throws Exception {
        startMain();
        // startMain() only records the service start; the test builds and starts the service from
        // that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseBackgroundService.class.getName(), start.getComponent().getClassName());
        ServiceController<FirebaseBackgroundService> service =
                Robolectric.buildService(FirebaseBackgroundService.class, start).create().startCommand(0, 1);
        idle();

        // Saved in the editor, due now, with a sub-item; two more in the store.
        long now = System.currentTimeMillis();
        TodoEditActivity editor = Robolectric.buildActivity(TodoEditActivity.class, new Intent(app, TodoEditActivity.class)
                .putExtra(TodoEditActivity.TODOEDITOR_PARAMS_CREATE_DATE, now)).setup().get();
        ((EditText) editor.findViewById(R.id.todoeditor_title)).setText("Shopping");
        EditText input = editor.findViewById(R.id.todoedit_subitem_input_textview);
        input.setText("milk");
        // IME_ACTION_DONE adds milk as a sub-item, and it becomes the notification's text.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editor.onBackPressed();
        // Bills is due 1 s ago, inside the window. Call, due in two hours, is not posted, but it
        // sets the next run.
        addTodo("Bills", now - 1000);
        addTodo("Call", now + 2 * HOUR);
        idle();

        // Each change cancelled the queued run before queueing its own, so one run is pending.
        runPendingJob(JobPresentTodoNotification.TAG);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Two notifications: Bills and Shopping. Call is not yet due.
        assertEquals(2, notifications.size());
        Notification bills = notifications.getNotification("todo_notification", 1);
        Notification shopping = notifications.getNotification("todo_notification", 2);
        assertEquals("Bills", bills.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shopping", shopping.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("milk", shopping.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("complete", shopping.actions[0].title.toString());
        assertEquals("10 min. later", shopping.actions[1].title.toString());
        // The last saved intent opens the editor on the Shopping document.
        Intent[] tap = shadowOf(shopping.contentIntent).getSavedIntents();
        Intent edit = tap[tap.length - 1];
        assertEquals(TodoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(todo("Shopping").getId(), edit.getStringExtra(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID));
        // The next run comes when "Call" is due.
        Set<JobRequest> next = JobManager.instance().getAllJobRequestsForTag(JobPresentTodoNotification.TAG);
        assertEquals(1, next.size());
        JobRequest request = next.iterator().next();
        // The run is due two hours ahead, within 1 s for time passing in the test.
        assertEquals(now + 2 * HOUR, request.getScheduledAt() + request.getStartMs(), 1000);

        // Completing Shopping marks it completed and removes only its notification.
        tapAction(shopping.actions[0], service);
        assertEquals(true, todo("Shopping").getBoolean("completed"));
        assertNull(notifications.getNotification("todo_notification", 2));
        assertNotNull(notifications.getNotification("todo_notification", 1));
        // Snooze moves Bills' due time 600000 ms (10 min) past its old due time, not past now. It
        // leaves Bills open and removes its notification.
        tapAction(bills.actions[1], service);
        assertEquals(now - 1000 + 600000, todo("Bills").getDate("dueDate").getTime());
        assertEquals(false, todo("Bills").getBoolean("completed"));
        assertEquals(0, notifications.size());
        // Signed out: an action still shown does nothing.
        FirebaseAuth.getInstance().signOut();
        tapAction(bills.actions[0], service);
        FirebaseAuth.reset();
        // Bills still open shows that the tap made while signed out changed nothing.
        assertEquals(false, todo("Bills").getBoolean("completed"));
        service.destroy();
    }

    @Test
    public void eventReminderPostsTheAlertsOfItsAlarmTimeAndClearsThemWithoutRows() throws Exception {
        // The alarm is 10 min before begin. Lunch and the untitled event share it; Other's alarm
        // is a minute later, so Other is not posted.
        long begin = System.currentTimeMillis() + HOUR, alarm = begin - 600000;
        long lunch = insertEvent("Lunch", begin, begin + HOUR, false);
        ContentValues location = new ContentValues();
        location.put(Events.EVENT_LOCATION, "Cafe");
        // The location is set by an update so that the notification text and ticker can include
        // it.
        app.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, lunch), location, null, null);
        addAlert(lunch, begin, alarm);
        // A null title is shown with the no-title label.
        addAlert(insertEvent(null, begin - HOUR, begin, false), begin - HOUR, alarm);
        addAlert(insertEvent("Other", begin, begin + HOUR, false), begin, alarm + 60000);

        remind(alarm);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(JobPresentEventNotification.EVENT_NOTIFICATION_CHANNEL));
        ShadowNotificationManager notifications = shadowOf(manager);
        // Only the two alerts whose alarm time matches exactly are posted.
        assertEquals(2, notifications.size());
        Notification first = notifications.getNotification("event_notification", 1);
        assertEquals("Lunch", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AlertUtils.formatTimeLocation(app, begin, false, "Cafe"),
                first.extras.getString(Notification.EXTRA_TEXT));
        // The ticker joins title and location with " - ".
        assertEquals("Lunch - Cafe", first.tickerText.toString());
        assertEquals(begin, first.when);
        Notification second = notifications.getNotification("event_notification", 2);
        assertEquals(app.getString(R.string.no_title_label), second.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AlertUtils.formatTimeLocation(app, begin - HOUR, false, null),
                second.extras.getString(Notification.EXTRA_TEXT));

        // The tap opens the event over the month view.
        Intent[] tap = shadowOf(first.contentIntent).getSavedIntents();
        // The PendingIntent holds a back stack: MainActivity first, then the event info intent,
        // which is built to check that it shows the event.
        assertEquals(MainActivity.class.getName(), tap[0].getComponent().getClassName());
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class, tap[1]).setup().get();
        // The content view's first child is a TextView whose text begins with the title line.
        TextView shown = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.getText().toString().startsWith("Lunch\n"));

        // No alert has alarm time alarm + 1, so this run leaves no notifications.
        remind(alarm + 1);
        assertEquals(0, notifications.size());
    }

    /**
     * Delivers the reminder broadcast as the system does: to the receiver the manifest's filter
     * resolves (Robolectric's own delivery drops a manifest filter's data part).
     */
    private void remind(long alarmTime) throws Exception {
        // The alarm time is the URI's path.
        Intent reminder = new Intent("android.intent.action.EVENT_REMINDER",
                Uri.parse("content://com.android.calendar/" + alarmTime));
        // Exactly one receiver must match; its class is created by name and its onReceive called
        // directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(reminder, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, reminder);
        // idle() runs what the receiver queued, then the pending event job is run.
        idle();
        runPendingJob(JobPresentEventNotification.TAG);
    }

    private void addAlert(long eventId, long begin, long alarmTime) {
        ContentValues alert = new ContentValues();
        alert.put(CalendarAlerts.EVENT_ID, eventId);
        alert.put(CalendarAlerts.BEGIN, begin);
        alert.put(CalendarAlerts.END, begin + HOUR);
        alert.put(CalendarAlerts.ALARM_TIME, alarmTime);
        app.getContentResolver().insert(CalendarAlerts.CONTENT_URI, alert);
    }

    private static void addTodo(String title, long dueDate) {
        ToDo todo = new ToDo();
        todo.title = title;
        todo.dueDate = new Date(dueDate);
        userCollection("todos").add(todo.toDocument());
    }

    /**
     * Reads a fresh snapshot on each call, so state changed since the last read is seen; returns
     * null when no to-do has the title.
     */
    private static DocumentSnapshot todo(String title) {
        for (DocumentSnapshot doc : userCollection("todos").get().getResult()) {
            if (title.equals(doc.getString("title"))) return doc;
        }
        return null;
    }

    /** Sends the action's own PendingIntent and hands the service start it makes to the service. */
    private void tapAction(Notification.Action action, ServiceController<FirebaseBackgroundService> service)
            throws Exception {
        // The PendingIntent asks to start the service. Robolectric only records that start, so the
        // intent is passed to the running service controller with start id 2.
        action.actionIntent.send();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
    }
}
