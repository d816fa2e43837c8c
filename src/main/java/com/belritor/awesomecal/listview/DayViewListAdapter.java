/*
 * Backs a day-by-day RecyclerView in which each position is one date, counted from a start point
 * 1825 days before the date given to the constructor. Binding a position queries
 * mCalendarDataSource for that single day's events, to-dos and notes, passes them to a
 * DayViewContent together with the date, and then refreshes that view. Selections from the day
 * views come back through OnItemClickListener and are passed on to mCalendarDelegate.
 */
package com.belritor.awesomecal.listview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.CalendarDataSource;
import com.belritor.awesomecal.datamodel.CalendarDelegate;
import com.belritor.awesomecal.datamodel.CalendarEvent;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;

import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.ChronoUnit;

public class DayViewListAdapter extends RecyclerView.Adapter<DayViewListAdapter.ViewHolder>
        implements DayViewContent.OnItemClickListener{

    /**
     * 5 × 365 = 1825 days before and after the start date; leap days are not counted.
     */
    private final static int DAYS_BEFORE_START_DATE = 5*365;

    private LocalDate mStartDate;

    /**
     * Package-visible and set from outside; the data source must be assigned before binding and
     * the delegate before any item is selected.
     */
    CalendarDataSource mCalendarDataSource;
    CalendarDelegate   mCalendarDelegate;

    DayViewListAdapter(LocalDate startDate) {
        setStartDate(startDate);
    }

    private void setStartDate(LocalDate date) {
        // Stores position 0's date; the constructor's date therefore sits at position 1825.
        mStartDate = date.minusDays(DAYS_BEFORE_START_DATE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.dayview_contents, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - replace the contents of the view with that element
        LocalDate onDate = mStartDate.plusDays(position);
        // Start and end are the same date, so each query covers exactly one day.
        List<CalendarEvent> calendarEvents = mCalendarDataSource.getCalendarEvents(onDate, onDate);
        List<ToDo> todos = mCalendarDataSource.getTodos(onDate, onDate);
        List<Note> notes = mCalendarDataSource.getNotes(onDate, onDate);
        DayViewContent dayViewContent = (DayViewContent) holder.itemView;
        // Set before refresh so the inner adapter's cells are created with a touch listener.
        dayViewContent.mItemClickListener = this;
        dayViewContent.setContents(calendarEvents, todos, notes);
        // Runs before refresh, so mDate is in place when the inner adapter binds events.
        dayViewContent.setDate(calculateDateFromPosition(position));

        // Builds the inner list from the contents just set.
        dayViewContent.refresh();
    }

    @Override
    public void onEventSelected(DayViewContent dayContent, CalendarEvent event) {
        // Passes the selected event to the delegate; the day view argument is not used.
        mCalendarDelegate.onShowEvent(event);

    }

    @Override
    public void onNoteSelected(DayViewContent dayContent, Note note) {
        mCalendarDelegate.onShowNote(note);
    }

    @Override
    public void onTodoSelected(DayViewContent dayContent, ToDo todo) {
        mCalendarDelegate.onShowTodo(todo);
    }

    /**
     * Inverse of calculateDateFromPosition: the constructor's date maps to 1825, and the following
     * day to 1826.
     */
    long calculatePositionOfDate(LocalDate date) {
        return ChronoUnit.DAYS.between(mStartDate, date);
    }

    LocalDate calculateDateFromPosition(int position) {
        return mStartDate.plusDays(position);
    }

    @Override
    public int getItemCount() {
        // 1825 days before, the start date itself and 1825 days after, for 3651 positions in
        // total.
        return 2*DAYS_BEFORE_START_DATE + 1;
    }
}
