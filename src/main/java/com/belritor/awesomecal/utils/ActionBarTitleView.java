package com.belritor.awesomecal.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Action bar title (layout month_actionbar_title) showing the browsed month and year, e.g.
 * "December 2026". It is clickable; the fragments open a date or month picker on a click.
 */
public class ActionBarTitleView extends AppCompatTextView {
    public ActionBarTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setDate(LocalDate date) {
        setText(date.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())));
    }
}
