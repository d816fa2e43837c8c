/*
 * Checks the to-do notification job. It posts open to-dos due within 50 seconds of now, at most
 * 20, and each notification opens its own to-do. Afterwards the job is scheduled to run exactly at
 * the next later due time, or not at all when nothing is due later. Once the user signs out, the
 * job fails. runNow() cancels the queued job for the tag before scheduling and running a fresh
 * one, so each check sees only its own run.
 */
package com.belritor.awesomecal.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.belritor.awesomecal.AppTestBase;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.todoeditor.TodoEditActivity;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class JobPresentTodoNotificationTest extends AppTestBase {
    private static final long HOUR = 3600000L;

    private static void addTodo(String title, long dueDate, boolean completed) {
        ToDo todo = new ToDo();
        todo.title = title;
        todo.dueDate = new Date(dueDate);
        todo.completed = completed;
        userCollection("todos").add(todo.toDocument());
    }

    private Set<String> postedTitles() {
        ShadowNotificationManager manager = shadowOf(app.getSystemService(NotificationManager.class));
        Set<String> titles = new HashSet<>();
        for (Notification n : manager.getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    private Job.Result runNow() {
        // Cancelling first leaves only the new request for runPendingJob.
        JobManager.instance().cancelAllForTag(JobPresentTodoNotification.TAG);
        JobPresentTodoNotification.scheduleJob(true);
        return runPendingJob(JobPresentTodoNotification.TAG);
    }

    @Test
    public void notifiesOpenTodosDueWithin50SecondsAndRunsAgainAtTheNextDue() {
        long now = System.currentTimeMillis();
        // Due 60 s ago is outside the 50 s window, while 40 s ago and 40 s ahead are inside it.
        // The completed to-do is left out even though it is due now.
        addTodo("missed", now - 60000, false);
        addTodo("recent", now - 40000, false);
        addTodo("done", now, true);
        addTodo("soon", now + 40000, false);
        // The next run targets the earliest later due time: next, 1 h ahead, not after, 3 h ahead.
        addTodo("after", now + 3 * HOUR, false);
        addTodo("next", now + HOUR, false);
        assertEquals(Job.Result.SUCCESS, runNow());
        assertEquals(new HashSet<>(Arrays.asList("recent", "soon")), postedTitles());
        Set<JobRequest> next = JobManager.instance().getAllJobRequestsForTag(JobPresentTodoNotification.TAG);
        assertEquals(1, next.size());
        JobRequest request = next.iterator().next();
        assertTrue(request.isExact());
        // Scheduled time plus start offset is when the run is due; the 1 s tolerance covers time
        // passing during the test.
        assertEquals(now + HOUR, request.getScheduledAt() + request.getStartMs(), 1000);

        // At most 20 at once; nothing due later: no next run.
        for (DocumentSnapshot doc : userCollection("todos").get().getResult()) {
            userCollection("todos").document(doc.getId()).delete();
        }
        // After the deletes, only these 25, all due now, are in the store.
        for (int i = 0; i < 25; i++) addTodo("due " + i, now, false);
        assertEquals(Job.Result.SUCCESS, runNow());
        ShadowNotificationManager manager = shadowOf(app.getSystemService(NotificationManager.class));
        // Of the 25 due, 20 are posted and id 21 stays empty.
        assertEquals(20, manager.size());
        assertNull(manager.getNotification("todo_notification", 21));
        // Each tap opens its own to-do.
        Set<String> opened = new HashSet<>();
        for (Notification n : manager.getAllNotifications()) {
            // The last of the content PendingIntent's saved intents is the editor intent, and its
            // Firestore id extra names the to-do.
            Intent[] tap = shadowOf(n.contentIntent).getSavedIntents();
            opened.add(tap[tap.length - 1].getStringExtra(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID));
        }
        // Twenty distinct ids, so no two notifications open the same to-do.
        assertEquals(20, opened.size());
        assertTrue(JobManager.instance().getAllJobRequestsForTag(JobPresentTodoNotification.TAG).isEmpty());

        FirebaseAuth.getInstance().signOut();
        // After sign-out the job fails.
        assertEquals(Job.Result.FAILURE, runNow());
    }
}
