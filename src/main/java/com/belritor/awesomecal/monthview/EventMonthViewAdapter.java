/*
 * Creates event month views sized to fill the parent and binds each adapter position to a year and
 * month, building a parameter bundle from adapter defaults and saved preferences. Calendar data
 * for the grid's date range is attached only when a data source is set; each view receives
 * whichever delegate is set at creation time.
 */
package com.belritor.awesomecal.monthview;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.belritor.awesomecal.datamodel.CalendarDataSource;
import com.belritor.awesomecal.datamodel.CalendarDelegate;

import org.threeten.bp.LocalDate;
import org.threeten.bp.Month;

/**
 * EventMonthViewAdapter supplies EventMonthViews with their month parameters and calendar data on demand.
 */
class EventMonthViewAdapter extends BasicMonthViewAdapter {
    private static final String TAG = "EventMonthViewAdapter";

    CalendarDelegate mCalendarDelegate;
    CalendarDataSource mCalendarDataSource;

    EventMonthViewAdapter(int startYear, int endYear) {
        super(startYear, endYear);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EventMonthView view = new EventMonthView(parent.getContext());
        view.setClickable(true);
        view.setDelegate(mCalendarDelegate);

        // TODO examine viewType?
        final int height = parent.getMeasuredHeight();
        final int width = parent.getMeasuredWidth();
        // The minimum size equals the parent's measured size, so each month fills the list's
        // visible area.
        view.setMinimumHeight(height);
        view.setMinimumWidth(width);

        return new ViewHolder(view);
    }


    /**
     * Fills in the passed-in ViewHolder with the month and year data needed to paint a MonthView.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        EventMonthView view = (EventMonthView) holder.itemView;
        // Called before new parameters are applied, because recycled holders still carry the
        // previous month.
        view.reuse();

        // Position 13 with mMinYear 1900 gives 13 % 12 + 1 = 2 (February) and 13 / 12 + 1900 =
        // 1901.
        int month = (position % MONTHS_IN_YEAR) + Month.JANUARY.getValue();
        int year = (position / MONTHS_IN_YEAR) + mMinYear;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        boolean useSolidEventBar = preferences.getBoolean("pref_key_solid_eventbar", true);
        boolean showWeekNumber = preferences.getBoolean("pref_key_show_weeknumber", true);
        String prefWeekStart = preferences.getString("pref_key_weekstart", null);

        // default settings and overrides
        Bundle bundle = new Bundle();
        bundle.putInt(BasicMonthView.VIEW_PARAMS_YEAR, year);
        bundle.putInt(BasicMonthView.VIEW_PARAMS_MONTH, month);
        bundle.putInt(BasicMonthView.VIEW_PARAMS_WEEK_START, mWeekStart.getValue());
        bundle.putBoolean(BasicMonthView.VIEW_PARAMS_SHOW_WK_NUM, showWeekNumber);
        bundle.putBoolean(EventMonthView.VIEW_PARAMS_SOLID_EVENTBAR, useSolidEventBar);
        // The week-start preference is stored as a string and replaces the adapter's default. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        if (prefWeekStart != null) {
            bundle.putInt(BasicMonthView.VIEW_PARAMS_WEEK_START, Integer.valueOf(prefWeekStart));
        }
        view.setMonthParams(bundle);
        view.invalidate();

        if (mCalendarDataSource != null) {
            // The query range runs from the first cell to the last cell of the view's grid.
            LocalDate startDate = view.getDateFromCellIndex(0);
            LocalDate lastDate = view.getDateFromCellIndex(view.getNumberOfCells() - 1);

            view.setData(mCalendarDataSource.getCalendarEvents(startDate, lastDate),
                    mCalendarDataSource.getTodos(startDate, lastDate),
                    mCalendarDataSource.getNotes(startDate, lastDate));
        }
    }
}
