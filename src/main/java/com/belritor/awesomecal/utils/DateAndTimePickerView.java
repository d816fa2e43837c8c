package com.belritor.awesomecal.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.belritor.awesomecal.R;

import org.threeten.bp.LocalDateTime;

/**
 * A date picker above a time picker (layout date_time_picker), read and set as one
 * LocalDateTime to the minute.
 */
public class DateAndTimePickerView extends LinearLayout {
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public DateAndTimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDatePicker = findViewById(R.id.date_time_picker_date);
        mTimePicker = findViewById(R.id.date_time_picker_time);
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
    }

    public void setDateTime(LocalDateTime dateTime) {
        // DatePicker months are 0-based, LocalDateTime months 1-based.
        mDatePicker.updateDate(dateTime.getYear(), dateTime.getMonthValue() - 1, dateTime.getDayOfMonth());
        mTimePicker.setCurrentHour(dateTime.getHour());
        mTimePicker.setCurrentMinute(dateTime.getMinute());
    }

    /**
     * The picked date and time; seconds are zero.
     */
    public LocalDateTime getDateTime() {
        return LocalDateTime.of(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
    }
}
