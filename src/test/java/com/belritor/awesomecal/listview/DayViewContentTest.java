/*
 * Checks DayViewContent, inflated from the dayview_contents layout under Robolectric. setContents
 * merges events, to-dos and notes into mContents in one sorted order. timeLabels sets a date,
 * refreshes, measures and lays the view out so its RecyclerView binds rows, then reads each row's
 * time text. A multi-day event shows its start time on the first day, no time on the days between,
 * and "~ " plus its end time on the last day.
 */
package com.belritor.awesomecal.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.CalendarEvent;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.JulianFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DayViewContentTest {
    private static final LocalDate DAY = LocalDate.of(2021, 3, 14);
    /**
     * DAY as an int Julian day number, the unit the models use for startDay, endDay and noteDay.
     */
    private static final int J = (int) DAY.getLong(JulianFields.JULIAN_DAY);

    /**
     * Inflated without a parent, so timeLabels must measure and lay it out by hand.
     */
    private final DayViewContent mView = (DayViewContent) LayoutInflater
            .from(RuntimeEnvironment.getApplication()).inflate(R.layout.dayview_contents, null);

    /**
     * Times are minutes since midnight; an end of 24 * 60 is expected to show as 23:59 on the last
     * day.
     */
    private static CalendarEvent event(String title, int startDay, int startTime, int endDay, int endTime) {
        CalendarEvent e = new CalendarEvent();
        e.title = title;
        e.startDay = startDay;
        e.startTime = startTime;
        e.endDay = endDay;
        e.endTime = endTime;
        return e;
    }

    private static ToDo todo(String title, int hour, int minute) {
        ToDo todo = new ToDo();
        todo.title = title;
        todo.dueDate = Utils.getDateOf(DAY.atTime(hour, minute));
        // Derives the to-do's day and minute from dueDate, which is what the ordering in
        // setContents uses.
        todo.updateDueDateDrivenData();
        return todo;
    }

    /**
     * Every item in mContents is one of the three model types; anything that is not an event or a
     * to-do is cast to Note.
     */
    private static String title(Object item) {
        return item instanceof CalendarEvent ? ((CalendarEvent) item).title
                : item instanceof ToDo ? ((ToDo) item).title : ((Note) item).title;
    }

    @Test
    public void itemsAreOrderedByDayThenMinuteThenTitleWithNotesAt2359() {
        Note note = new Note();
        note.noteDay = J;
        note.title = "Note";
        mView.setContents(
                Arrays.asList(event("Zed", J, 23 * 60 + 59, J, 24 * 60), event("b-meeting", J, 9 * 60, J, 600),
                        event("Trip", J - 1, 20 * 60, J + 1, 600)),
                Arrays.asList(todo("a-todo", 9, 0), todo("Call", 8, 0)),
                Collections.singletonList(note));
        List<String> titles = new ArrayList<>();
        for (Object item : mView.mContents) titles.add(title(item));
        assertEquals(Arrays.asList("Trip", "Call", "a-todo", "b-meeting", "Note", "Zed"), titles);

        // Null lists are treated as empty.
        mView.setContents(null, Collections.singletonList(todo("Call", 8, 0)), null);
        assertEquals(1, mView.mContents.size());
        mView.setContents(null, null, null);
        assertTrue(mView.mContents.isEmpty());
    }

    /** The time label of each row on the date, null where it is hidden. */
    private List<String> timeLabels(LocalDate date, List<CalendarEvent> events) {
        mView.setContents(events, null, null);
        mView.setDate(date);
        mView.refresh();
        // A fixed width, an unspecified height and then a layout make the RecyclerView create and
        // bind its rows, so they can be read as children.
        mView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
        ViewGroup rows = mView.findViewById(R.id.daycontent_recyclerview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView time = rows.getChildAt(i).findViewById(R.id.daycontent_event_cell_time);
            // A hidden label counts as null, whatever text it still holds.
            labels.add(time.getVisibility() == View.VISIBLE ? time.getText().toString() : null);
        }
        return labels;
    }

    private static String time(int hour, int minute) {
        // The expected labels use the default locale's short time format.
        return LocalTime.of(hour, minute).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT));
    }

    @Test
    public void multiDayEventShowsStartFirstDayNothingBetweenAndEndLastDay() {
        // Trip: 22:00 the day before to 10:30 the day after; Night: 18:00 to the next midnight.
        List<CalendarEvent> events = Arrays.asList(event("Trip", J - 1, 22 * 60, J + 1, 10 * 60 + 30),
                event("Night", J, 18 * 60, J + 1, 24 * 60), event("Lunch", J, 12 * 60 + 15, J, 13 * 60));
        // On the day before, Trip is on its first day and shows its 22:00 start.
        assertEquals(Arrays.asList(time(22, 0)), timeLabels(DAY.minusDays(1), events.subList(0, 1)));
        // On DAY, Trip is on a day between its start and end, so its label is hidden; it still
        // sorts first because it started earlier.
        assertEquals(Arrays.asList(null, time(12, 15), time(18, 0)), timeLabels(DAY, events));
        // On the last day, each event shows "~ " and its end time; Night's end of 24 * 60 appears
        // as 23:59.
        assertEquals(Arrays.asList("~ " + time(10, 30), "~ " + time(23, 59)),
                timeLabels(DAY.plusDays(1), events.subList(0, 2)));

        // A row that showed Trip's hidden time, recycled for Lunch, shows Lunch's time again.
        timeLabels(DAY, events);
        RecyclerView rows = mView.findViewById(R.id.daycontent_recyclerview);
        RecyclerView.Adapter adapter = rows.getAdapter();
        // One holder bound first to position 0 and then to 1 imitates recycling. Binding Lunch
        // must make the label visible again rather than leave it hidden from Trip.
        RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.daycontent_event_cell_time).getVisibility());
    }
}
