/*
 * Checks how EventMonthView lays out events, to-dos and notes on a 700 by 620 pixel grid for March
 * 2021, with weeks starting on Sunday. draw() passes a recording Canvas to the view. A rounded
 * rectangle is held until the next text, which is taken as its title, and its edges are divided by
 * cell size to give a row and first and last columns. A plain rectangle's colour is tied to the
 * next text in the same way, and each circle counts as a dot in its cell.
 */
package com.belritor.awesomecal.monthview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.belritor.awesomecal.datamodel.CalendarEvent;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.JulianFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class EventMonthViewTest {
    /** March 2021 with weeks from Sunday: cell 0 is 28 February, cell 7 is 7 March. */
    private static final LocalDate CELL_ZERO = LocalDate.of(2021, 2, 28);

    private final EventMonthView mView = new EventMonthView(RuntimeEnvironment.getApplication());
    /** Bars drawn, as cells {row, first column, last column} and top, by title. */
    private final Map<String, List<int[]>> mBars = new HashMap<>();
    /**
     * Every text drawn, in order, whether or not it followed a bar.
     */
    private final List<String> mTexts = new ArrayList<>();
    /** Number of "more" dots by cell (row * 7 + column). */
    private final Map<Integer, Integer> mDots = new TreeMap<>();
    /** Colour of the narrow bar drawn in front of a title, by title. */
    private final Map<String, Integer> mNarrowBarColors = new HashMap<>();

    /**
     * Each test starts with the grid shown with solid event bars; a test may show it again with
     * false.
     */
    @Before
    public void showMarch() {
        showMarch(true);
    }

    /**
     * Week start 7 is Sunday. The fixed measure and layout give the cell size that draw() uses to
     * turn pixels into rows and columns.
     */
    private void showMarch(boolean solidEventBars) {
        Bundle params = new Bundle();
        params.putInt(BasicMonthView.VIEW_PARAMS_YEAR, 2021);
        params.putInt(BasicMonthView.VIEW_PARAMS_MONTH, 3);
        params.putInt(BasicMonthView.VIEW_PARAMS_WEEK_START, 7);
        params.putBoolean(EventMonthView.VIEW_PARAMS_SOLID_EVENTBAR, solidEventBars);
        mView.setMonthParams(params);
        mView.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(620, View.MeasureSpec.EXACTLY));
        mView.layout(0, 0, 700, 620);
    }

    /**
     * Cells count from CELL_ZERO; a negative cell is a day before the grid.
     */
    private static CalendarEvent event(String title, int firstCell, int lastCell) {
        CalendarEvent e = new CalendarEvent();
        e.title = title;
        e.startDay = day(firstCell);
        e.endDay = day(lastCell);
        e.intenal_dataType = 5; // setData must retype it as an event, or it is not drawn
        return e;
    }

    private static int day(int cell) {
        // For example, cell 3 is 3 March 2021, as a Julian day number.
        return (int) CELL_ZERO.plusDays(cell).getLong(JulianFields.JULIAN_DAY);
    }

    private void draw() {
        // top is the y where row 0 starts; w and h turn pixel positions into columns and rows.
        final int top = mView.getMonthHeaderBottom(), w = mView.mCellWidth, h = mView.mCellHeight;
        // One-element arrays let the anonymous Canvas carry a value from one drawing call to the
        // next.
        final Rect[] bar = {null};
        final Integer[] narrowBarColor = {null};
        mView.draw(new Canvas(Bitmap.createBitmap(700, 620, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(float l, float t, float r, float b, float rx, float ry, Paint p) {
                bar[0] = new Rect((int) l, (int) t, (int) r, (int) b);
            }

            @Override
            public void drawRect(float l, float t, float r, float b, Paint p) {
                // The colour of the narrow bar drawn in front of a title is held for the next
                // text.
                narrowBarColor[0] = p.getColor();
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                mTexts.add(text);
                if (narrowBarColor[0] != null) mNarrowBarColors.put(text, narrowBarColor[0]);
                // Cleared after each text, so a colour binds only to the text drawn right after
                // it.
                narrowBarColor[0] = null;
                if (bar[0] == null) return;
                // Integer division by the cell height gives the row; dividing the left and right
                // edges by the cell width gives the columns.
                int row = (bar[0].top - top) / h;
                if (!mBars.containsKey(text)) mBars.put(text, new ArrayList<>());
                mBars.get(text).add(new int[]{row, bar[0].left / w, bar[0].right / w, bar[0].top});
                bar[0] = null;
            }

            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                // The dot's centre is mapped to the cell index row * 7 + column.
                int cell = (int) (cy - top) / h * 7 + (int) cx / w;
                mDots.put(cell, mDots.containsKey(cell) ? mDots.get(cell) + 1 : 1);
            }
        });
    }

    private int[] bar(String title, int index) {
        return mBars.get(title).get(index);
    }

    /** Row, first and last column of a bar. */
    private String cells(String title, int index) {
        int[] bar = bar(title, index);
        return bar[0] + " " + bar[1] + " " + bar[2];
    }

    @Test
    public void eventsTakeTheLowestColumnFreeOnAllTheirDaysInEachWeek() {
        // evA, evF on cell 3; evB on 3 to 4; evC on 4; evD on 5 to 9, crossing the week's end
        // after cell 6; evE from 8 days before the grid to cell 1.
        mView.setData(Arrays.asList(event("evA", 3, 3), event("evB", 3, 4), event("evC", 4, 4),
                event("evF", 3, 3), event("evD", 5, 9), event("evE", -8, 1)), null, null);
        draw();
        assertEquals("0 3 3", cells("evA", 0));
        assertEquals("0 3 4", cells("evB", 0));
        assertEquals("0 4 4", cells("evC", 0));
        // Split at the week's end, one bar in each row; started before the grid, cut at cell 0.
        assertEquals(2, mBars.get("evD").size());
        assertEquals("0 5 6", cells("evD", 0));
        assertEquals("1 0 2", cells("evD", 1));
        assertEquals("0 0 1", cells("evE", 0));

        // column0 is the top of slot 0 and step is one slot's height, since evB takes slot 1 where
        // evA already holds slot 0.
        int column0 = bar("evA", 0)[3], step = bar("evB", 0)[3] - column0;
        assertTrue(step > 0);
        // On cell 4, evB holds slot 1, so evC gets the free slot 0.
        assertEquals(column0, bar("evC", 0)[3]);
        // On cell 3, slots 0 and 1 are taken by evA and evB, so evF gets slot 2.
        assertEquals(column0 + 2 * step, bar("evF", 0)[3]);
        assertEquals(column0, bar("evD", 0)[3]);
        // evD's second piece sits in slot 0 of row 1, exactly one cell height lower.
        assertEquals(column0 + mView.mCellHeight, bar("evD", 1)[3]);
        assertEquals(column0, bar("evE", 0)[3]);
        // Every event fits, so no dots are drawn.
        assertTrue(mDots.isEmpty());
    }

    @Test
    public void narrowBarsOfOneDayTimedEventsTakeTheirOwnColour() {
        // Without solid bars, each one-day event gets a narrow bar drawn in its own colour; the
        // events are passed in reverse order to show that each colour follows its event.
        showMarch(false);
        CalendarEvent call = event("Call Bob", 15, 15), sync = event("Team sync", 16, 16);
        call.color = Color.RED;
        sync.color = Color.BLUE;
        mView.setData(Arrays.asList(sync, call), null, null);
        draw();
        assertEquals(Integer.valueOf(Color.RED), mNarrowBarColors.get("Call Bob"));
        assertEquals(Integer.valueOf(Color.BLUE), mNarrowBarColors.get("Team sync"));
    }

    @Test
    public void hiddenItemsShowThreeDotsOnEachOfTheirDays() {
        List<CalendarEvent> events = new ArrayList<>();
        // 40 one-day events on cell 16 plus one spanning cells 16 to 18: more than one cell can
        // hold.
        for (int i = 0; i < 40; i++) events.add(event("s" + i, 16, 16));
        events.add(event("multi", 16, 18));
        mView.setData(events, null, null);
        draw();
        int shown = 0;
        while (mBars.containsKey("s" + shown)) shown++;
        assertTrue(shown > 1 && shown < 40);
        // As many as fit in the cell of row 2.
        int step = bar("s1", 0)[3] - bar("s0", 0)[3], end = bar("s" + (shown - 1), 0)[3] + step;
        int cellBottom = mView.getMonthHeaderBottom() + 3 * mView.mCellHeight;
        // The shown bars fit inside the cell, and one more slot would not.
        assertTrue(end <= cellBottom && end + step > cellBottom);
        assertTrue(!mTexts.contains("s" + shown) && !mTexts.contains("multi"));
        Map<Integer, Integer> expected = new TreeMap<>();
        // Cells 17 and 18 show three dots as well, since the three-day event is hidden on all its
        // days.
        for (int cell = 16; cell <= 18; cell++) expected.put(cell, 3);
        assertEquals(expected, mDots);
    }

    @Test
    public void todosAndNotesAppearOnlyWithADayInTheGrid() {
        ToDo todo = new ToDo(), undated = new ToDo();
        todo.title = "todo";
        // Due on cell 10, which is 10 March.
        todo.dueDate = Utils.getDateOf(CELL_ZERO.plusDays(10).atTime(9, 0));
        todo.updateDueDateDrivenData();
        undated.title = "undated";
        Note note = new Note(), noDay = new Note(), later = new Note();
        note.title = "note";
        // Cell 41 is 10 April, which is expected to be drawn; cell 42 is 11 April, which is
        // expected not to be drawn.
        note.noteDay = day(41);
        noDay.title = "noDay";
        later.title = "later";
        later.noteDay = day(42);
        // A null event list is accepted.
        mView.setData(null, Arrays.asList(todo, undated), Arrays.asList(note, noDay, later));
        draw();
        assertTrue(mTexts.contains("todo") && mTexts.contains("note"));
        assertTrue(!mTexts.contains("undated") && !mTexts.contains("noDay") && !mTexts.contains("later"));
    }
}
