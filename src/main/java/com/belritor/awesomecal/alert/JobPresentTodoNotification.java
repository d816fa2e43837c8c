/*
 * Keeps to-do reminders on screen and schedules the next reminder check. Each run queries the
 * signed-in user's uncompleted to-dos due from 50 seconds ago onward and cancels all to-do
 * notifications. It then reposts one notification for each to-do due before 50 seconds from now,
 * up to 20, and schedules an exact run at the earliest later due date, so the job keeps
 * rescheduling itself. Every notification carries complete and snooze buttons whose pending
 * intents start FirebaseBackgroundService with the ACTION extras defined here. That service
 * updates Firestore, and its snapshot listener calls scheduleJob again.
 */
package com.belritor.awesomecal.alert;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.datamodel.ToDoSubItem;
import com.belritor.awesomecal.todoeditor.TodoEditActivity;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class JobPresentTodoNotification extends Job {
    public static final String TAG = "job_todo_notification_scheduler_tag";
    /**
     * Half-width of the window around now, in milliseconds (50 seconds): it sets both how late and
     * how early a due date may be to get a notification.
     */
    private static final long ALERT_WINDOW = 50000L;
    private static final int MAX_NOTIFICATIONS = 20;
    /**
     * Delay before a non-immediate run, in milliseconds; the execution window runs from 10 to 11
     * seconds.
     */
    private static final long SCHEDULER_DELAY = 10000L;
    private static final String TODO_NOTIFICATION_TAG = "todo_notification";
    static final String TODO_NOTIFICATION_CHANNEL = "todo_notification_channel";

    /**
     * Extra keys and values shared with FirebaseBackgroundService.onStartCommand, which reads the
     * extras these constants name.
     */
    static final String ACTION_NAME = "action_name";
    static final String ACTION_COMPLETE_TODO = "complete_todo";
    static final String ACTION_SNOOZE_TODO = "snooze_todo";
    static final String ACTION_PARAM_TODO_ID = "param_todo_id";
    static final String ACTION_PARAM_NEW_DATE = "param_new_date";
    static final String ACTION_PARAM_NOTIFICATION_ID = "param_notification_id";
    static final String ACTION_PARAM_NOTIFICATION_TAG = "param_notification_tag";

    @Override
    @NonNull
    protected Result onRunJob(@NonNull Params params) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user there are no to-dos to read, so the run fails without touching
        // notifications.
        if(user == null) return Result.FAILURE;

        // To-dos due up to 50 seconds in the past still count, so one that fell due just before
        // this run is not skipped.
        Date minimumDate = new Date(System.currentTimeMillis() - ALERT_WINDOW);
        // Only the query task is created here; its result is awaited inside the try block below.
        Task<QuerySnapshot> queryTask =
                FirebaseFirestore.getInstance()
                        .collection("users").document(user.getUid())
                        .collection("todos")
                        .whereGreaterThanOrEqualTo("dueDate", minimumDate)
                        .whereEqualTo("completed", false).orderBy("dueDate").get();

        Log.d(TAG, "start todo scheduling...................................");
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // in order to schedule notifications properly, need to cancel all
        // notifications and re-schedule.
        cancelAll(notificationManager);

        try {
            // Example: at now = 1,000,000 ms the query keeps due dates from 950,000 and this
            // threshold is 1,050,000; a to-do due at 1,020,000 is posted, and one due at 1,200,000
            // sets the next run time.
            Date alertThreshold = new Date(System.currentTimeMillis() + ALERT_WINDOW);
            int notiId = 1;
            long nextDueDate = Long.MAX_VALUE;
            // Blocks the job thread until Firestore answers; a failed query surfaces as
            // ExecutionException.
            QuerySnapshot snapshots = Tasks.await(queryTask);
            for (QueryDocumentSnapshot snapshot :
                    snapshots) {
                ToDo toDo = ToDo.fromDocument(snapshot);
                // Only the first 20 in-window to-dos, in due-date order, get notifications.
                if (toDo.dueDate.getTime() < alertThreshold.getTime()) {
                    // has notification in alert threshold
                    if (notiId <= MAX_NOTIFICATIONS) postNotification(toDo, notiId ++, notificationManager);
                }
                else{
                    // Math.min keeps the earliest later due date; with the ascending order this is
                    // the first such to-do reached.
                    nextDueDate = Math.min(nextDueDate, toDo.dueDate.getTime());
                }
            }
            // Long.MAX_VALUE means no later to-do was found, so no further run is scheduled; in
            // the example above, the exact run is set 200,000 ms from now.
            if(nextDueDate != Long.MAX_VALUE) {
                Log.d(TAG, "next alarm schedule at :" + Utils.getLocalDateTimeOf(new Date(nextDueDate)));
                new JobRequest.Builder(TAG)
                        .setExact(nextDueDate - System.currentTimeMillis())
                        .build()
                        .schedule();
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            // The notifications were cancelled above, so the run is retried after a back-off.
            return Result.RESCHEDULE;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait is retried the same way as a failed query.
            return Result.RESCHEDULE;
        }
        return Result.SUCCESS;
    }

    /**
     * startNow runs the job at once; otherwise the run waits 10 to 11 seconds.
     */
    static void scheduleJob(boolean startNow){
        if(startNow){
            new JobRequest.Builder(TAG)
                    .startNow()
                    .build()
                    .schedule();
        }
        else{
            new JobRequest.Builder(TAG)
                    .setExecutionWindow(SCHEDULER_DELAY, SCHEDULER_DELAY + 1000)
                    .build()
                    .schedule();
        }
    }

    /**
     * Builds and posts one to-do notification under the to-do tag with the given id; the tap,
     * complete and snooze pending intents are all keyed to that id.
     */
    private void postNotification(ToDo toDo, int notiId, NotificationManagerCompat notificationManager){
        Context context = getContext();
        String title =
                TextUtils.isEmpty(toDo.title)?
                        context.getString(R.string.no_title_label) : toDo.title;
        String content;
        // Sub-item titles are joined with commas, so milk and eggs give milk,eggs; without
        // sub-items the text is empty.
        if(toDo.subItems !=null) {
            List<String> subItems = new ArrayList<>();
            for (ToDoSubItem item :
                    toDo.subItems) {
                subItems.add(item.title);
            }
            content = TextUtils.join(",", subItems);
        }
        else content = "";

        PendingIntent showIntent = createShowTodoIntent(toDo, notiId);
        PendingIntent completeTodoIntent = createCompleteActionIntent(toDo, notiId);
        // Snooze moves the due date by 10 minutes.
        PendingIntent snoozeNotificationIntent = createSnoozeActionIntent(toDo, 10, notiId);
        Notification n = new NotificationCompat.Builder(context, TODO_NOTIFICATION_CHANNEL)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentText(content)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentIntent(showIntent)
                .setSmallIcon(R.drawable.ic_stat_appnotification)
                .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.noti_big_todo))
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setLocalOnly(true)
                .addAction(R.drawable.ic_stat_appnotification, "complete", completeTodoIntent)
                .addAction(R.drawable.ic_stat_appnotification, "10 min. later", snoozeNotificationIntent)
                .setWhen(toDo.dueDate.getTime())
                .build();
        // Reusing the tag and id of an earlier notification replaces it.
        notificationManager.notify(TODO_NOTIFICATION_TAG, notiId, n);
        Log.d(TAG, "notification fired : " + title + " at " +
                Utils.getLocalDateTimeOf(toDo.dueDate).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)));
    }

    private PendingIntent createShowTodoIntent(ToDo todo, int notiId){
        // The editor opens the to-do by its Firestore id.
        Intent intent = new Intent(getContext(), TodoEditActivity.class);
        intent.putExtra(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID, todo.getFirestoreId());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        // Adds the editor's declared parent activities beneath it, so Back leaves the editor for
        // its parent rather than closing the task.
        stackBuilder.addParentStack(TodoEditActivity.class);
        stackBuilder.addNextIntent(intent);
        // distinct request code per notification so each tap opens its own to-do
        return stackBuilder.getPendingIntent(notiId,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createCompleteActionIntent(ToDo todo, int notiId){
        // Starts FirebaseBackgroundService, which marks the to-do completed and cancels this
        // notification by tag and id.
        Intent intent = new Intent(getContext(), FirebaseBackgroundService.class);
        intent.putExtra(ACTION_NAME, ACTION_COMPLETE_TODO);
        intent.putExtra(ACTION_PARAM_TODO_ID, todo.getFirestoreId());
        intent.putExtra(ACTION_PARAM_NOTIFICATION_ID, notiId);
        intent.putExtra(ACTION_PARAM_NOTIFICATION_TAG, TODO_NOTIFICATION_TAG);
        // distinct request code per notification and action so the extras are not overwritten
        return PendingIntent.getService(getContext(), notiId * 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createSnoozeActionIntent(ToDo todo, long minutes, int notiId){
        // Example: a to-do due at 1,000,000 ms snoozed for 10 minutes gets 1,600,000 ms; the date
        // is fixed when the notification is posted, not when the button is pressed.
        long delayMilis = TimeUnit.MINUTES.toMillis(minutes);
        Intent intent = new Intent(getContext(), FirebaseBackgroundService.class);
        intent.putExtra(ACTION_NAME, ACTION_SNOOZE_TODO);
        intent.putExtra(ACTION_PARAM_TODO_ID, todo.getFirestoreId());
        intent.putExtra(ACTION_PARAM_NEW_DATE, todo.dueDate.getTime() + delayMilis);
        intent.putExtra(ACTION_PARAM_NOTIFICATION_ID, notiId);
        intent.putExtra(ACTION_PARAM_NOTIFICATION_TAG, TODO_NOTIFICATION_TAG);
        // distinct request code per notification and action so the extras are not overwritten
        return PendingIntent.getService(getContext(), notiId * 2 + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Both bounds are inclusive: 0 to 20 means 21 cancel calls, covering every id postNotification
     * can use.
     */
    private void cancelAllBetween(NotificationManagerCompat notificationManager, int start, int end) {
        for (int id = start; id <= end; id++) {
            notificationManager.cancel(TODO_NOTIFICATION_TAG, id);
        }
    }

    /**
     * Called before reposting so that notifications for to-dos no longer in the window disappear.
     */
    private void cancelAll(NotificationManagerCompat notificationManager) {
        cancelAllBetween(notificationManager, 0, MAX_NOTIFICATIONS);
    }
}
