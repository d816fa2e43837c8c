/*
 * Checks BasicMonthView's month grid, built from a Bundle of year, month and an optional week
 * start. The grid's first cell falls on the week start, cell getDayOffSet() holds the 1st, and the
 * cells form whole weeks that just cover the last day. Leaving out the year or the month throws
 * InvalidParameterException. Drawing is checked by recording each all-digit text the view passes
 * to a Canvas.
 */
package com.belritor.awesomecal.monthview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.WeekFields;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BasicMonthViewTest {
    private final BasicMonthView mView = new BasicMonthView(RuntimeEnvironment.getApplication());

    /**
     * weekStart uses DayOfWeek numbering, 1 for Monday to 7 for Sunday; null leaves the key out of
     * the Bundle.
     */
    private void show(int year, int month, Integer weekStart) {
        Bundle params = new Bundle();
        params.putInt(BasicMonthView.VIEW_PARAMS_YEAR, year);
        params.putInt(BasicMonthView.VIEW_PARAMS_MONTH, month);
        if (weekStart != null) params.putInt(BasicMonthView.VIEW_PARAMS_WEEK_START, weekStart);
        mView.setMonthParams(params);
    }

    @Test
    public void gridStartsOnWeekStartAndHasJustEnoughRows() {
        // August 2021 begins on a Sunday and has 31 days; February 2015 begins on a Sunday, 28 days.
        for (LocalDate first : new LocalDate[]{LocalDate.of(2021, 8, 1), LocalDate.of(2015, 2, 1),
                LocalDate.of(2021, 3, 1)}) {
            LocalDate last = first.plusMonths(1).minusDays(1);
            for (int weekStart = 1; weekStart <= 7; weekStart++) {
                show(first.getYear(), first.getMonthValue(), weekStart);
                String at = first + " week start " + weekStart;
                // The offset counts days from the grid's first cell to the 1st, so it must be 0 to
                // 6.
                int offset = mView.getDayOffSet();
                assertTrue(at, offset >= 0 && offset < 7);
                assertEquals(at, DayOfWeek.of(weekStart), mView.getDateFromCellIndex(0).getDayOfWeek());
                assertEquals(at, first, mView.getDateFromCellIndex(offset));
                int cells = mView.getNumberOfCells();
                // The last cell is on or after the month's last day, and the first cell of the
                // last row is on or before it, so there is never a spare row.
                assertTrue(at, !mView.getDateFromCellIndex(cells - 1).isBefore(last));
                assertTrue(at, mView.getDateFromCellIndex(cells - 7).compareTo(last) <= 0);
            }
        }
        show(2021, 8, 7);
        // With a Sunday start, August 2021 begins at offset 0, and 31 days fill 5 rows, or 35
        // cells.
        assertEquals(35, mView.getNumberOfCells());
        show(2021, 8, 1);
        // With a Monday start, the offset is 6, and 6 + 31 = 37 needs 6 rows, or 42 cells.
        assertEquals(42, mView.getNumberOfCells());
        show(2015, 2, 7);
        // February 2015 with a Sunday start: offset 0, and its 28 days fill exactly 4 rows.
        assertEquals(28, mView.getNumberOfCells());

        // No or an invalid week start: the locale's.
        DayOfWeek localeStart = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
        // 0 is outside 1 to 7 and falls back just as a missing key does.
        show(2021, 8, 0);
        assertEquals(localeStart, mView.getDateFromCellIndex(0).getDayOfWeek());
        show(2021, 8, null);
        assertEquals(localeStart, mView.getDateFromCellIndex(0).getDayOfWeek());
    }

    @Test
    public void monthAndYearAreBothRequired() {
        // null sets neither key; otherwise only the named key is set, and every case must throw.
        for (String only : new String[]{null, BasicMonthView.VIEW_PARAMS_MONTH, BasicMonthView.VIEW_PARAMS_YEAR}) {
            Bundle params = new Bundle();
            if (only != null) params.putInt(only, 3);
            try {
                mView.setMonthParams(params);
                fail("accepted only " + only);
            } catch (InvalidParameterException expected) {
            }
        }
    }

    @Test
    public void drawsTrailingThisAndLeadingDayNumbers() {
        // With a Sunday start, 1 March 2021 is at offset 1; 1 + 31 = 32 rounds up to 35 cells, so
        // 1 to 3 April fill the end.
        show(2021, 3, 7); // Monday the 1st: one February day first, then three April days.
        mView.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, 700, 700);
        List<String> numbers = new ArrayList<>();
        // The Canvas subclass records text instead of drawing it, and the regex keeps only day
        // numbers.
        mView.draw(new Canvas(Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.matches("\\d+")) numbers.add(text);
            }
        });
        List<String> expected = new ArrayList<>(Arrays.asList("28"));
        for (int day = 1; day <= 31; day++) expected.add(Integer.toString(day));
        expected.addAll(Arrays.asList("1", "2", "3"));
        assertEquals(expected, numbers);
    }
}
