/*
 * Feeds a RecyclerView one BasicMonthView per month from January of mMinYear through December of
 * mMaxYear. Each bind requests a fresh layout on the recycled view, then passes year, month,
 * mWeekStart and week numbers always on as a Bundle to setMonthParams. calculatePositionOfDate and
 * calculateDateFromPosition convert between dates and adapter positions.
 */
package com.belritor.awesomecal.monthview;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.Month;
import org.threeten.bp.Period;
import org.threeten.bp.temporal.WeekFields;

class BasicMonthViewAdapter extends RecyclerView.Adapter<BasicMonthViewAdapter.ViewHolder> {
    private static final String TAG = BasicMonthViewAdapter.class.getName();
    static final int MONTHS_IN_YEAR = 12;
    private final int mMaxYear;
    /**
     * Read on every bind, so a change reaches on-screen views only when they are bound again.
     */
    DayOfWeek mWeekStart = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
    final int mMinYear;

    BasicMonthViewAdapter(int minYear, int maxYear) {
        mMinYear = minYear;
        mMaxYear = maxYear;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BasicMonthView v = new BasicMonthView(parent.getContext());
        v.setClickable(true);
        // Each month view is at least as tall as the parent's measured height when the holder is
        // created.
        v.setMinimumHeight(parent.getMeasuredHeight());
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        //position from 0
        BasicMonthView monthView = (BasicMonthView) holder.itemView;
        //refresh view state
        monthView.reuse();
        // e.g. position 14 gives month 3 of year mMinYear + 1.
        int month = position % MONTHS_IN_YEAR + Month.JANUARY.getValue();//January is from 1 not 0

        int year = position / MONTHS_IN_YEAR + mMinYear;

        //setup view params
        Bundle params = new Bundle();
        params.putInt(BasicMonthView.VIEW_PARAMS_YEAR, year);
        params.putInt(BasicMonthView.VIEW_PARAMS_MONTH, month);
        params.putInt(BasicMonthView.VIEW_PARAMS_WEEK_START, mWeekStart.getValue());
        params.putBoolean(BasicMonthView.VIEW_PARAMS_SHOW_WK_NUM, true);
        monthView.setMonthParams(params);
        //force refreshing current view
        monthView.invalidate();

        Log.v(TAG, "bind viewholder at " + month + "/" + year);
    }

    @Override
    public int getItemCount() {
        // Twelve positions per year, both ends inclusive; e.g. 2000 to 2001 gives 24.
        return MONTHS_IN_YEAR * (mMaxYear - mMinYear + 1);
    }

    long calculatePositionOfDate(LocalDate date) {
        // Counts whole months from January 1 of mMinYear; e.g. min 2000 and 2001-03-15 gives 14,
        // and dates before that start give negative values.
        return Period.between(LocalDate.of(mMinYear, 1, 1), date).toTotalMonths();
    }

    LocalDate calculateDateFromPosition(int position) {
        return LocalDate.of(mMinYear, 1, 1).plusMonths(position);
    }
}
