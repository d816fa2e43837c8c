package com.belritor.awesomecal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.android.calendar.CalendarProviderStandIn;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Host set-up shared by the tests: calendar permissions granted, the calendar provider stand-in
 * registered with one visible calendar, the signed-in local user with an empty store, and
 * MainActivity started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public abstract class AppTestBase {
    protected Application app;
    protected long calendarId;
    /**
     * Controllers in start order; the last one is the activity mainController() returns.
     */
    private final List<ActivityController<?>> mStarted = new ArrayList<>();

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        // userCollection reads the current user's uid, so this comes before the collections are
        // cleared.
        FirebaseAuth.reset();
        for (String name : new String[]{"todos", "notes"}) {
            CollectionReference collection = userCollection(name);
            // Reads each collection's documents at this point and deletes each one by id.
            for (DocumentSnapshot doc : collection.get().getResult()) {
                collection.document(doc.getId()).delete();
            }
        }
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home");
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3366cc);
        // The insert returns the new row's URI, whose last path segment is the calendar id.
        calendarId = Long.parseLong(app.getContentResolver()
                .insert(CalendarContract.Calendars.CONTENT_URI, calendar).getLastPathSegment());
        // Lets main-thread work triggered by the setup settle before the test runs.
        idle();
    }

    @After
    public void tearDownHost() {
        for (ActivityController<?> controller : mStarted) {
            // Steps follow the lifecycle order; stop removes MainActivity's auth listener before
            // destroy.
            controller.pause().stop().destroy();
        }
        // Drains work posted by the teardown so it does not run inside the next test.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static CollectionReference userCollection(String name) {
        return FirebaseFirestore.getInstance().collection("users")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).collection(name);
    }

    /** Starts MainActivity and runs the main looper until the views are laid out. */
    protected MainActivity startMain() {
        // setup() creates, starts and resumes the activity before it is recorded for teardown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mStarted.add(controller);
        idle();
        return controller.get();
    }

    /** The controller of the activity startMain() started last, to step its lifecycle. */
    protected ActivityController<?> mainController() {
        // Throws if startMain() has not been called in this test.
        return mStarted.get(mStarted.size() - 1);
    }

    /** Inserts a single event into the visible calendar; returns its id. */
    protected long insertEvent(String title, long startMillis, long endMillis, boolean allDay) {
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DTSTART, startMillis);
        event.put(CalendarContract.Events.DTEND, endMillis);
        // The boolean is stored as 1 or 0, the form the calendar provider's ALL_DAY column uses.
        event.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        Uri uri = app.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Runs the tag's one pending job as android-job's platform services run it, on its executor
     * thread; returns the job's result.
     */
    protected Job.Result runPendingJob(String tag) {
        Set<JobRequest> requests =
                JobManager.instance().getAllJobRequestsForTag(tag);
        // Fails the test unless exactly one request exists for the tag.
        assertEquals(1, requests.size());
        // Keyed by the job id of that single request.
        JobProxy.Common common = new JobProxy.Common(
                app, new JobCat(tag), requests.iterator().next().getJobId());
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }
}
