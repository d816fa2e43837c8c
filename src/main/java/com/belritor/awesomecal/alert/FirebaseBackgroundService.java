package com.belritor.awesomecal.alert;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.belritor.awesomecal.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FirebaseBackgroundService extends Service {
    private static final String TAG = FirebaseBackgroundService.class.getName();
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private ListenerRegistration mTodoRegistration;
    private String mListeningUser;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "FirebaseBackgroundService started");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String name = getString(R.string.todo_notification_channel_name);
            String description = getString(R.string.todo_notification_channel_description);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(JobPresentTodoNotification.TODO_NOTIFICATION_CHANNEL, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Registering also invokes the listener once with the current auth state, so a user
        // already signed in is picked up at start.
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so no auth or snapshot callbacks arrive after the service is
        // destroyed.
        FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
        if(mTodoRegistration!=null){
            mTodoRegistration.remove();
            mTodoRegistration=null;
        }
        mListeningUser=null;
    }

    /**
     * Though declared below onCreate, this field initializer runs when the service object is
     * constructed, so the listener exists before onCreate registers it.
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener = firebaseAuth -> {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user!=null){
            // Re-registers only when no registration is active or the signed-in user differs from
            // the one being watched; a repeat callback for the same user keeps the existing
            // listener.
            if(!(mListeningUser!=null && mListeningUser.equals(user.getUid()) && mTodoRegistration!=null)){
                // The previous listener is removed first so at most one snapshot listener is
                // active at a time.
                if(mTodoRegistration!=null){
                    mTodoRegistration.remove();
                }
                mTodoRegistration = FirebaseFirestore.getInstance()
                        .collection("users").document(user.getUid())
                        .collection("todos").addSnapshotListener((queryDocumentSnapshots, e) -> {
                            // A failed snapshot leaves the current schedule as it is.
                            if(e!=null) return;

                            Log.d(TAG,"todo change in servcie");
                            // Each change cancels any pending to-do job and schedules a new one 10
                            // to 11 seconds out, so a burst of edits collapses into a single
                            // rescheduling run.
                            JobManager.instance().cancelAllForTag(JobPresentTodoNotification.TAG);
                            JobPresentTodoNotification.scheduleJob(false);
                        });
                mListeningUser = user.getUid();
            }
        }
        else{
            // On sign-out the snapshot listener is dropped; already queued to-do jobs stay, and
            // their run returns FAILURE when it finds no user.
            if(mTodoRegistration!=null){
                mTodoRegistration.remove();
                mTodoRegistration=null;
            }
            mListeningUser = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "action selected");
        // With no intent there is nothing to act on, and START_NOT_STICKY asks the system not to
        // restart the service after it is killed.
        if(intent == null) return START_NOT_STICKY;
        String action = intent.getStringExtra(JobPresentTodoNotification.ACTION_NAME);
        if(!TextUtils.isEmpty(action)){
            if(action.equals(JobPresentTodoNotification.ACTION_COMPLETE_TODO)){
                String todoId = intent.getStringExtra(JobPresentTodoNotification.ACTION_PARAM_TODO_ID);
                if(!TextUtils.isEmpty(todoId)){
                    Map<String, Object> updates = new HashMap<>();
                    // Marks the to-do done; the snapshot listener then sees the change and
                    // reschedules, and the job's query excludes completed to-dos.
                    updates.put("completed", true);
                    updateTodoWithUpdates(updates, todoId);
                    removeNotificationinCommand(intent);
                }
            }
            else if(action.equals(JobPresentTodoNotification.ACTION_SNOOZE_TODO)){
                String todoId = intent.getStringExtra(JobPresentTodoNotification.ACTION_PARAM_TODO_ID);
                // A missing new date reads as -1 and fails the check below, so no update is sent
                // for it.
                long newDueDate = intent.getLongExtra(JobPresentTodoNotification.ACTION_PARAM_NEW_DATE, -1);
                if(!TextUtils.isEmpty(todoId)){
                    if(newDueDate >= 0) {
                        Map<String, Object> updates = new HashMap<>();
                        // The new due date was computed when the notification was posted: the old
                        // due date plus ten minutes.
                        updates.put("dueDate", new Date(newDueDate));
                        updateTodoWithUpdates(updates, todoId);
                        removeNotificationinCommand(intent);
                    }
                }
            }
            // Closes the notification shade after an action button is pressed.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            return START_NOT_STICKY;
        }
        // Intents without an action fall through to the default Service start behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    private void updateTodoWithUpdates(Map<String, Object> updates, String todoId) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser authUser = FirebaseAuth.getInstance().getCurrentUser();
        // Signed out since the notification was posted: there is no user's to-do to change.
        if(authUser == null) return;
        final DocumentReference todoDocument =
                db.collection("users").document(authUser.getUid())
                        .collection("todos").document(todoId);
        // The update is started but not awaited; its outcome is not observed here.
        todoDocument.update(updates);
    }

    private void removeNotificationinCommand(Intent intent) {
        // The id defaults to -1 when absent and only a non-negative id is cancelled; the tag, set
        // by the to-do job, selects which tag's notification with that id is removed.
        int nid = intent.getIntExtra(JobPresentTodoNotification.ACTION_PARAM_NOTIFICATION_ID, -1);
        String tag = intent.getStringExtra(JobPresentTodoNotification.ACTION_PARAM_NOTIFICATION_TAG);
        if(nid>=0) {
            NotificationManagerCompat.from(this).cancel(tag, nid);
        }
    }
}
