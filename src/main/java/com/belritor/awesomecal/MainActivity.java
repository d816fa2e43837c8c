/*
 * Hosts EventMonthViewFragment in main_container and, as CalendarDelegate, turns the views'
 * callbacks into activity starts, a note dialog or a fragment transaction. Access changes reach
 * the fragments as local broadcasts: "CalendarAccessPermissionsGranted" after both calendar
 * permissions are granted, and EventMonthViewFragment.messageFirebaseAccessPermissionsGranted
 * whenever the auth listener sees a signed-in user. That listener is attached only between onStart
 * and onStop. Notes are written directly to Firestore under users/{uid}/notes.
 */
package com.belritor.awesomecal;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.calendar.EventInfoActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.belritor.awesomecal.alert.FirebaseBackgroundService;
import com.belritor.awesomecal.datamodel.CalendarDelegate;
import com.belritor.awesomecal.datamodel.CalendarEvent;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.listview.DayViewListFragment;
import com.belritor.awesomecal.monthview.BasicMonthView;
import com.belritor.awesomecal.monthview.EventMonthViewFragment;
import com.belritor.awesomecal.todoeditor.TodoEditActivity;
import com.belritor.awesomecal.utils.Utils;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.temporal.JulianFields;

/**
 * The start screen: the month view, with the day list pushed on the back stack. Answers the
 * views' actions and tells the fragments when calendar or Firebase access becomes available.
 */
public class MainActivity extends AppCompatActivity implements CalendarDelegate {

    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored.
     */
    private static final int REQUEST_CALENDAR_PERMISSIONS = 1;

    /**
     * Held in a field so onStop removes the same instance onStart added. It broadcasts only while
     * a user is signed in; a sign-out sends nothing.
     */
    private final FirebaseAuth.AuthStateListener mAuthStateListener = firebaseAuth -> {
        if (firebaseAuth.getCurrentUser() != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(EventMonthViewFragment.messageFirebaseAccessPermissionsGranted));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the FragmentManager restores the month fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, EventMonthViewFragment.newInstance())
                    .commit();
        }
        // The Up button shows while the day list is on top of the month view.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateUpButton);
        // The back-stack listener fires only on changes, so the initial state, such as a restored
        // day list, is set here.
        updateUpButton();

        // The request is asynchronous; its outcome arrives in onRequestPermissionsResult.
        if (!Utils.haveCalendarReadWritePermissions(this)) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    REQUEST_CALENDAR_PERMISSIONS);
        }
        // Runs on every onCreate, including after recreation.
        startService(new Intent(this, FirebaseBackgroundService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was cancelled, so no broadcast is sent.
        if (requestCode != REQUEST_CALENDAR_PERMISSIONS || grantResults.length == 0) {
            return;
        }
        // A single denied permission ends the method, so the broadcast below goes out only when
        // every requested permission was granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // The action string must match the one the fragments register for.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("CalendarAccessPermissionsGranted"));
    }

    private void updateUpButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(
                    getSupportFragmentManager().getBackStackEntryCount() > 0);
        }
    }

    /**
     * The activity sees a menu item before the fragments, which handle today_menu_item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Pops the day list and returns to the month view; the back-stack listener then hides
            // Up again.
            getSupportFragmentManager().popBackStack();
            return true;
        } else if (itemId == R.id.settings_menu_item) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // Other items, including today_menu_item, go to super, which passes them on to the
        // fragments.
        return super.onOptionsItemSelected(item);
    }

    //region CalendarDelegate
    @Override
    public void onShowEvent(CalendarEvent event) {
        // Built as JobPresentEventNotification builds its content intent.
        Intent intent = new Intent(this, EventInfoActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.id))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.startMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.endMillis);
        // The event id in the URI and the begin and end extras identify which instance of a
        // repeating event opens.
        startActivity(intent);
    }

    @Override
    public void onAddEventAction(LocalDate day) {
        // Local midnight at the start of the day in the default zone, in epoch millis.
        long begin = Utils.getDateOf(day.atStartOfDay()).getTime();
        // No component is set, so whichever calendar app handles inserts opens; only the begin
        // time is passed.
        startActivity(new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin));
    }

    @Override
    public void onShowTodo(ToDo todo) {
        // Only the to-do's Firestore id is passed to the editor.
        startActivity(new Intent(this, TodoEditActivity.class)
                .putExtra(TodoEditActivity.TODOEDITOR_PARAMS_FIRESTORE_ID, todo.getFirestoreId()));
    }

    @Override
    public void onAddTodoAction(LocalDate day) {
        // The editor takes the due time from these millis: the current time of day on that day.
        long createDate = Utils.getDateOf(LocalDateTime.of(day, LocalTime.now())).getTime();
        startActivity(new Intent(this, TodoEditActivity.class)
                .putExtra(TodoEditActivity.TODOEDITOR_PARAMS_CREATE_DATE, createDate));
    }

    @Override
    public void onShowNote(Note note) {
        showNoteEditor(note, null);
    }

    @Override
    public void onAddNoteAction(LocalDate day) {
        showNoteEditor(null, day);
    }

    @Override
    public void onClickMonthViewDate(BasicMonthView monthView, LocalDate day) {
        // replace with addToBackStack, so Back or Up pops the day list and the month view comes
        // back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, DayViewListFragment.newInstance(day))
                .addToBackStack(null)
                .commit();
    }
    //endregion

    /**
     * A dialog with title and body. OK adds a new note on the day (noteDay is its Julian day, as
     * the views' getNotes ranges compare) or overwrites the given note.
     */
    private void showNoteEditor(Note note, LocalDate day) {
        // Checked before the dialog is built. The lambda captures this user, so OK writes under
        // the uid signed in when the dialog opened.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            Toast.makeText(this, R.string.signin_first_note, Toast.LENGTH_SHORT).show();
            return;
        }
        final int padding = Utils.dpToPx(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is zero because the dialog's buttons follow the fields.
        layout.setPadding(padding, padding, padding, 0);
        EditText titleEditText = new EditText(this);
        titleEditText.setHint(R.string.note_title_hint);
        titleEditText.setSingleLine(true);
        EditText bodyEditText = new EditText(this);
        bodyEditText.setHint(R.string.note_body_hint);
        bodyEditText.setMinLines(3);
        layout.addView(titleEditText);
        layout.addView(bodyEditText);
        if (note != null) {
            titleEditText.setText(note.title);
            bodyEditText.setText(note.body);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.note)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String title = titleEditText.getText().toString();
                    String body = bodyEditText.getText().toString();
                    // An empty new note is not saved. The views sort by title, so it is never null.
                    if (note == null && title.length() == 0 && body.length() == 0) {
                        return;
                    }
                    // An edit changes the passed Note object itself before it is written.
                    Note saving = note != null ? note : new Note();
                    if (note == null) {
                        // Only a new note gets a day, which is why day must be non-null when note
                        // is null; an edited note keeps its noteDay.
                        saving.noteDay = (int) day.getLong(JulianFields.JULIAN_DAY);
                    }
                    saving.title = title.length() == 0 ? getString(R.string.no_title_label) : title;
                    saving.body = body;
                    CollectionReference notes = FirebaseFirestore.getInstance()
                            .collection("users").document(user.getUid()).collection("notes");
                    if (note == null) {
                        // add lets Firestore create the document id; set replaces the existing
                        // document's whole content.
                        notes.add(saving.toDocument());
                    } else {
                        notes.document(note.getFirestoreId()).set(saving.toDocument());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
