// Stand-in for the RackMonthPicker library's month and year picker dialog (library not served).
package com.rackspira.kristiawan.rackmonthpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import com.rackspira.kristiawan.rackmonthpicker.listener.DateMonthDialogListener;
import com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Collects a year, a zero-based month, a title, a button color and two listeners through setters;
 * show() then builds an AlertDialog with a month wheel and a year wheel, whose range widens to
 * include the year. OK reports the month as 1..12, day 1 and that month's last day, and Cancel
 * hands the dialog to its listener.
 */
public class RackMonthPicker {
    private final Context context;
    private int colorRes;
    private int year = Calendar.getInstance().get(Calendar.YEAR);
    private int month = Calendar.getInstance().get(Calendar.MONTH);
    private String title;
    private DateMonthDialogListener positiveListener;
    private OnCancelMonthDialogListener negativeListener;

    public RackMonthPicker(Context context) {
        this.context = context;
    }

    /** Color resource for the dialog's buttons. */
    public void setColorTheme(int colorRes) {
        this.colorRes = colorRes;
    }

    public void setSelectedYear(int year) {
        this.year = year;
    }

    /** Zero-based month: January is 0. */
    public void setSelectedMonth(int month) {
        this.month = month;
    }

    public void setStaticTitle(String title) {
        this.title = title;
    }

    public void setPositiveButton(DateMonthDialogListener listener) {
        positiveListener = listener;
    }

    public void setNegativeButton(OnCancelMonthDialogListener listener) {
        negativeListener = listener;
    }

    public void show() {
        final NumberPicker monthPicker = new NumberPicker(context);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        monthPicker.setValue(Math.max(0, Math.min(11, month)));
        final NumberPicker yearPicker = new NumberPicker(context);
        yearPicker.setMinValue(Math.min(1900, year));
        yearPicker.setMaxValue(Math.max(2100, year));
        yearPicker.setValue(year);
        yearPicker.setWrapSelectorWheel(false);
        LinearLayout pickers = new LinearLayout(context);
        pickers.setGravity(Gravity.CENTER);
        pickers.addView(monthPicker);
        pickers.addView(yearPicker);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(pickers)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    int m = monthPicker.getValue();
                    int y = yearPicker.getValue();
                    int last = new GregorianCalendar(y, m, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (positiveListener != null) positiveListener.onDateMonth(m + 1, 1, last, y);
                })
                .setNegativeButton(android.R.string.cancel, (d, which) -> {
                    if (negativeListener != null) negativeListener.onCancel((AlertDialog) d);
                })
                .create();
        dialog.show();
        if (colorRes != 0) {
            int color = ContextCompat.getColor(context, colorRes);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
        }
    }
}
