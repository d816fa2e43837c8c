// Stand-in for RackMonthPicker's positive-button listener (library not served).
package com.rackspira.kristiawan.rackmonthpicker.listener;

public interface DateMonthDialogListener {
    /** month is 1..12; startDate and endDate are the first and last day of that month. */
    void onDateMonth(int month, int startDate, int endDate, int year);
}
