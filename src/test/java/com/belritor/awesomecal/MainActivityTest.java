/*
 * Drives MainActivity under Robolectric with native graphics, from calendar events and Firestore
 * to-dos and notes through to what the screens show and save. Each test either seeds data or
 * starts empty, starts the activity, and calls settle() so the main looper runs past the month
 * view's delayed first load before anything is read. The helpers work together. shown() picks the
 * item on top of the current fragment's RecyclerView. drawn() records where that view draws each
 * text. tap() and tapDay() send synthetic touches, and inDialog() with pressOk() work the latest
 * dialog. Saved data is checked by reading the Firestore collections back through docs().
 */
package com.belritor.awesomecal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.EventInfoActivity;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.listview.DayViewListFragment;
import com.belritor.awesomecal.monthview.BasicMonthView;
import com.belritor.awesomecal.todoeditor.TodoEditActivity;
import com.belritor.awesomecal.utils.Utils;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.JulianFields;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The screen jobs, started from MainActivity as the app joins them: the month view, the day list
 * a tapped day opens, the screens its items and the FAB buttons open, the settings and the month
 * picker.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTestBase {
    /** A day of the current month that is not today. */
    private final LocalDate day = LocalDate.now().withDayOfMonth(LocalDate.now().getDayOfMonth() == 15 ? 14 : 15);

    /**
     * Finds where each seeded title is first drawn and checks that it lies right of and below the
     * number of its day, by less than one column width and one row height.
     */
    @Test
    public void monthViewDrawsItemsInTheirDayCells() {
        // The data is seeded before the activity starts, so the first load already finds it.
        seed();
        MainActivity activity = startMain();
        settle();
        Map<String, float[]> texts = drawn(shown(activity));
        // Days 1 to 7 take a column each; the day a week later is one row down.
        float left = Float.MAX_VALUE, right = 0;
        // Days 1 to 7 cover all seven columns, so the spread of their x positions spans six gaps.
        // For example, x values of 10 and 610 give a column width of 100.
        for (int d = 1; d <= 7; d++) {
            left = Math.min(left, texts.get(String.valueOf(d))[0]);
            right = Math.max(right, texts.get(String.valueOf(d))[0]);
        }
        float[] dayNumber = texts.get(String.valueOf(day.getDayOfMonth()));
        // Row height is the y gap between the day's number and the number one week later. The day
        // is 14 or 15, so day + 7 is at most 22 and is in every month.
        float cellHeight = texts.get(String.valueOf(day.getDayOfMonth() + 7))[1] - dayNumber[1];
        for (String title : new String[]{"Standup", "Dentist", "Buy milk", "Pay rent", "Ideas"}) {
            float[] at = texts.get(title);
            assertTrue(title, at != null);
            // dx must be at least zero and under one column width. dy must be positive and under
            // one row height.
            float dx = at[0] - dayNumber[0], dy = at[1] - dayNumber[1];
            assertTrue(title + " in column", dx >= 0 && dx < (right - left) / 6);
            assertTrue(title + " in row", dy > 0 && dy < cellHeight);
        }
    }

    @Test
    public void tappedDayOpensDayListSortedByTime() {
        seed();
        MainActivity activity = startMain();
        settle();
        tapDay(activity, day);
        // The tap puts the day list in main_container in place of the month view.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container)
                instanceof DayViewListFragment);
        List<String> titles = new ArrayList<>();
        for (View cell : dayItems(activity)) titles.add(title(cell));
        // Events and to-dos mix by time: Pay rent 8:00, Standup 9:00, Buy milk 11:30, Dentist
        // 14:00. The note has a Julian day but no time, and it comes last.
        assertEquals("[Pay rent, Standup, Buy milk, Dentist, Ideas]", titles.toString());
    }

    @Test
    public void tappedItemsOpenTheirScreens() {
        seed();
        MainActivity activity = startMain();
        settle();
        tapDay(activity, day);
        // Cells follow the sorted order above: index 1 is Standup, 2 is Buy milk and 4 is the
        // Ideas note.
        List<View> cells = dayItems(activity);

        // Tapping an event cell starts the event info screen with the event's provider URI and its
        // begin and end times as extras.
        tap(cells.get(1), 5, 5);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), event.getComponent().getClassName());
        // The id is read back from the URI's last path segment, because seed() does not keep
        // insertEvent's return value.
        long standupId = Long.parseLong(event.getData().getLastPathSegment());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, standupId), event.getData());
        assertEquals(at(day, 9, 0), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(at(day, 10, 0), event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        tap(cells.get(2), 5, 5);
        Intent todo = shadowOf(activity).getNextStartedActivity();
        // Robolectric only records the start, so the editor is built from the recorded intent, and
        // idle() lets it fill in the to-do.
        TodoEditActivity editor = Robolectric.buildActivity(TodoEditActivity.class, todo).setup().get();
        idle();
        assertEquals("Buy milk", ((EditText) editor.findViewById(R.id.todoeditor_title)).getText().toString());

        // The note editor shows the note; OK saves it back under its id.
        tap(cells.get(4), 5, 5);
        // In layout order, the first field is the note's title and the second its body.
        List<EditText> fields = inDialog(EditText.class);
        assertEquals("Ideas", fields.get(0).getText().toString());
        assertEquals("Paint the fence", fields.get(1).getText().toString());
        fields.get(1).setText("Paint the gate");
        pressOk();
        // A single note afterwards shows that OK updated the existing document rather than adding
        // a second one.
        List<DocumentSnapshot> notes = docs("notes");
        assertEquals(1, notes.size());
        assertEquals("Ideas", notes.get(0).getString("title"));
        assertEquals("Paint the gate", notes.get(0).getString("body"));
    }

    /** The FABs of the month view add on today, those of the day list on the list's day. */
    @Test
    public void fabButtonsAddOnTheRightDayInBothViews() {
        MainActivity activity = startMain();
        settle();
        addThroughFabs(activity, LocalDate.now(), "Month");
        tapDay(activity, day);
        addThroughFabs(activity, day, "List");
        // Each of the two addThroughFabs calls adds one to-do and one note, starting from an empty
        // store.
        assertEquals(2, docs("todos").size());
        assertEquals(2, docs("notes").size());
    }

    @Test
    public void monthPickerMovesMonthView() {
        MainActivity activity = startMain();
        settle();
        // Five months ahead, so the target is never the month already shown.
        LocalDate target = LocalDate.now().plusMonths(5);
        TextView title = (TextView) activity.getSupportActionBar().getCustomView();
        title.performClick();
        List<NumberPicker> pickers = inDialog(NumberPicker.class);
        // The first picker is zero-based (0 for January); the second holds the year itself.
        pickers.get(0).setValue(target.getMonthValue() - 1);
        pickers.get(1).setValue(target.getYear());
        pressOk();
        settle();
        assertEquals(target.format(DateTimeFormatter.ofPattern("MMMM yyyy")), title.getText().toString());
        // Cell 15 sits in the third row, away from the leading and trailing days of neighbouring
        // months.
        assertEquals(target.getMonth(), ((BasicMonthView) shown(activity)).getDateFromCellIndex(15).getMonth());
    }

    @Test
    public void settingsWeekStartChangesMonthView() {
        MainActivity activity = startMain();
        settle();
        // The first text drawn is the first weekday label, so it tells the week start: SUN before
        // the change, MON after it.
        assertEquals("SUN", drawn(shown(activity)).keySet().iterator().next());
        // The menu click only records the settings intent; the test builds SettingsActivity from
        // it itself.
        shadowOf(activity).clickMenuItem(R.id.settings_menu_item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // MainActivity is in the background while the settings screen is shown.
        mainController().pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("pref_key_weekstart")).setValue("1");
        settings.finish();
        // The activity returns through restart and resume, and on that path the test expects the
        // month view to redraw with the new week start.
        mainController().restart().resume();
        settle();
        assertEquals("MON", drawn(shown(activity)).keySet().iterator().next());
    }

    /**
     * Each FAB button opens its add screen for the date, and what is saved there comes back to
     * the view: the event through the calendar provider's observer, the to-do and the note
     * through the Firestore listeners.
     */
    private void addThroughFabs(MainActivity activity, LocalDate date, String name) {
        activity.findViewById(R.id.add_event).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        // The insert screen is asked for an event beginning at midnight of the date.
        assertEquals(at(date, 0, 0), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // The calendar app's insert screen saves it.
        insertEvent(name + " event", at(date, 10, 0), at(date, 11, 0), false);
        // settle() lets the provider change reach the view before shows() looks.
        settle();
        assertTrue(shows(activity, name + " event"));

        activity.findViewById(R.id.add_todo).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        TodoEditActivity editor = Robolectric.buildActivity(TodoEditActivity.class, create).setup().get();
        ((EditText) editor.findViewById(R.id.todoeditor_title)).setText(name + " todo");
        // Backing out of the editor is the only save step here; shows() finding the title
        // afterwards confirms that it saved.
        editor.onBackPressed();
        settle();
        assertTrue(shows(activity, name + " todo"));

        activity.findViewById(R.id.add_note).performClick();
        // The note dialog's first field is its title.
        inDialog(EditText.class).get(0).setText(name + " note");
        pressOk();
        assertTrue(shows(activity, name + " note"));
        // docs() returns the items of both calls, so dates are checked per title. To-dos store
        // dueDate as a Date; notes store noteDay as a Julian day number.
        for (DocumentSnapshot doc : docs("todos"))
            if (doc.getString("title").equals(name + " todo"))
                assertEquals(date, Utils.getLocalDateTimeOf(doc.getDate("dueDate")).toLocalDate());
        for (DocumentSnapshot doc : docs("notes"))
            if (doc.getString("title").equals(name + " note"))
                assertEquals(julian(date), doc.get("noteDay"));
    }

    /** Two events, two to-dos and a note on the day. */
    private void seed() {
        // The times interleave the kinds in the day list: a to-do at 8:00 before the events at
        // 9:00 and 14:00, and one at 11:30 between them.
        insertEvent("Standup", at(day, 9, 0), at(day, 10, 0), false);
        insertEvent("Dentist", at(day, 14, 0), at(day, 15, 0), false);
        ToDo todo = new ToDo();
        todo.title = "Buy milk";
        todo.dueDate = Utils.getDateOf(day.atTime(11, 30));
        userCollection("todos").add(todo.toDocument());
        todo.title = "Pay rent";
        // Pay rent, due at 8:00, sorts first in the day list.
        todo.dueDate = Utils.getDateOf(day.atTime(8, 0));
        userCollection("todos").add(todo.toDocument());
        Note note = new Note();
        note.noteDay = julian(day);
        note.title = "Ideas";
        note.body = "Paint the fence";
        userCollection("notes").add(note.toDocument());
    }

    /**
     * Milliseconds since the epoch for the date at hour:minute, converted through the same
     * Utils.getDateOf that the to-dos' dueDate uses.
     */
    private static long at(LocalDate date, int hour, int minute) {
        return Utils.getDateOf(date.atTime(hour, minute)).getTime();
    }

    /**
     * Julian day number as an int, the form Note.noteDay holds. For example, 2000-01-01 is day
     * 2451545.
     */
    private static int julian(LocalDate date) {
        return (int) date.getLong(JulianFields.JULIAN_DAY);
    }

    /**
     * getResult() is called at once, so the query Task must already be complete; Tasks throw on
     * getResult() otherwise.
     */
    private static List<DocumentSnapshot> docs(String collection) {
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (DocumentSnapshot doc : userCollection(collection).get().getResult()) docs.add(doc);
        return docs;
    }

    /** Runs the main looper a second on, past the month view's delayed first load. */
    private static void settle() {
        // idleFor advances the looper's clock, so messages posted with a delay of up to one second
        // also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The month, or the day, on top in the list of the fragment shown. */
    private static View shown(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // The RecyclerView is taken as the first child of the fragment's root view.
        RecyclerView list = (RecyclerView) ((ViewGroup) fragment.getView()).getChildAt(0);
        LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
        // With no item completely visible, the position is NO_POSITION and findViewByPosition
        // returns null, so callers settle() first.
        return manager.findViewByPosition(manager.findFirstCompletelyVisibleItemPosition());
    }

    /** The texts the view draws, in drawing order, each with where it is first drawn. */
    private static Map<String, float[]> drawn(View view) {
        Map<String, float[]> texts = new LinkedHashMap<>();
        // The bitmap is only a drawing target; its pixels are never read.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Only drawText(String, float, float, Paint) is overridden, so text drawn through the
        // other overloads is not recorded.
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // putIfAbsent keeps the first drawing, so a number shown again in next month's
                // trailing cells, such as 1, keeps this month's position.
                texts.putIfAbsent(text, new float[]{x, y});
            }
        });
        return texts;
    }

    /** Whether the month view draws, or the day list lists, the title. */
    private static boolean shows(MainActivity activity, String title) {
        View shown = shown(activity);
        // In the month view titles are drawn text; otherwise the cells of the day list are
        // searched.
        if (shown instanceof BasicMonthView) return drawn(shown).containsKey(title);
        for (View cell : dayItems(activity)) if (title(cell).equals(title)) return true;
        return false;
    }

    private static void tap(View view, float x, float y) {
        // Down and up at the same point, 50 ms apart, make a click rather than a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // settle() runs the work the tap posts, such as a fragment switch.
        settle();
    }

    /** Taps the middle of the day's cell in the month view shown. */
    private static void tapDay(MainActivity activity, LocalDate date) {
        BasicMonthView month = (BasicMonthView) shown(activity);
        // The loop walks cells from 0 until the date matches, so the date must appear among the
        // shown month's cells.
        int cell = 0;
        while (!month.getDateFromCellIndex(cell).equals(date)) cell++;
        // Six rows of seven; the week number column and the weekday labels shift the cells by
        // less than half a cell.
        tap(month, (cell % 7 + .5f) * month.getWidth() / 7, (cell / 7 + .5f) * month.getHeight() / 6);
    }

    /** The item cells of the day on top of the day list. */
    private static List<View> dayItems(MainActivity activity) {
        // Only children currently laid out are returned, so items scrolled off the list are not
        // included.
        RecyclerView items = shown(activity).findViewById(R.id.daycontent_recyclerview);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) cells.add(items.getChildAt(i));
        return cells;
    }

    private static String title(View cell) {
        // Event and to-do cells use different title ids. The note's title is read through one of
        // the two as well, since Ideas appears in the list.
        TextView title = cell.findViewById(R.id.daycontent_event_cell_title);
        if (title == null) title = cell.findViewById(R.id.daycontent_todo_cell_title);
        return title.getText().toString();
    }

    /** The views of a type in the latest dialog, in layout order. */
    private static <T extends View> List<T> inDialog(Class<T> type) {
        List<T> found = new ArrayList<>();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void find(View view, Class<T> type, List<T> found) {
        // Depth-first, parent before children, which yields layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), type, found);
    }

    private static void pressOk() {
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle();
    }
}
