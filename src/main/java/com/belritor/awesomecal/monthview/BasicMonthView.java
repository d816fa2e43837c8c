/*
 * Draws one calendar month as a grid: an optional "MMM yyyy" title, a row of weekday labels, then
 * mNumRows rows of seven cells with day numbers, where the previous and next months' days fill the
 * first and last rows in the disabled colour, plus an optional week-number column. setMonthParams
 * must run before drawing, since it computes the day offset, row count, cell size and
 * previous-month length that drawDayNumber, hit-testing and getDateFromCellIndex use. onMeasure
 * supplies the header heights and week-number width behind getMonthHeaderBottom, and onSizeChanged
 * recomputes cell size once real dimensions exist. Touches become a cell index, which is stored
 * for the highlight and passed to onCellClick.
 */
package com.belritor.awesomecal.monthview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.utils.Utils;

import java.security.InvalidParameterException;
import java.util.Locale;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.TextStyle;
import org.threeten.bp.temporal.JulianFields;
import org.threeten.bp.temporal.TemporalAdjusters;
import org.threeten.bp.temporal.TemporalField;
import org.threeten.bp.temporal.WeekFields;

/**
 * a simple month view with just date number in each cell
 */
public class BasicMonthView extends View {
    private static final String TAG = "BasicMonthView";
    public static final String VIEW_PARAMS_SHOW_WK_NUM = "show_wk_num";
    public static final String VIEW_PARAMS_WEEK_START = "week_start";
    public static final String VIEW_PARAMS_MONTH = "month";
    public static final String VIEW_PARAMS_YEAR = "year";

    protected int mYear;
    protected int mMonth;
    protected int mToday;
    protected int mHorEdgePadding = 0;
    protected int mVerEdgePadding = 0;
    /**
     * mDayOffset is how many previous-month cells come before day 1 in the first row (0 to 6), and
     * mBeforeMonthNumDays is that previous month's length, used to number those cells.
     */
    private int mDayOffset = 0, mNumDays = 30, mBeforeMonthNumDays = 30;
    private DayOfWeek mWeekStart = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();

    private int mNominalTitleHeight, mNominalWeekDayHeight;
    protected int mWeekNumberWidth;
    boolean mDrawTitle = true;

    /**
     * These start at 1 rather than 0 because getCellIndexFromLocation divides by them.
     */
    protected int mCellHeight = 1, mCellWidth = 1;
    protected boolean mHasToday = false;
    protected boolean mShowWeekNum = false;

    /**
     * calculateNumRows replaces this with a value from 4 to 6, since offset 0–6 plus 28–31 days
     * gives 28–37 cells.
     */
    protected int mNumRows = 6;
    protected static int NUM_OF_DAYS_IN_WEEK = 7;
    private static final int DEFAULT_NUM_ROWS = 6, DEFAULT_NUM_DAYS = 30;

    private Paint mMonthTitlePaint, mWeekDayLabelPaint, mDayNumPaint, mCalendarFramePaint, mSelectedDayPaint;
    private int mTodayNumberColor, mDayTextColor, mDisabledDayTextColor;

    int getDayOffSet() {
        return mDayOffset;
    }

    /**
     * Index of the highlighted cell, or -1 when nothing is selected.
     */
    protected int mClickedCell = -1;

    public int getNumberOfCells() {
        return mNumRows * NUM_OF_DAYS_IN_WEEK;
    }

    /**
     * Julian day number of the date shown in cell 0, set at the end of setMonthParams.
     */
    protected long mJulianDayAtCellZero;

    /**
     * Holds the weekday of the first day of the displayed month, set in setMonthParams and read by
     * findDayOffset.
     */
    private DayOfWeek mDayOfWeekStart = DayOfWeek.SUNDAY;

    public BasicMonthView(Context context) {
        this(context, null);
    }

    /**
     * Paints are built once here and reused on every draw, so drawMonthDay, drawWeekNumber and
     * drawWeekDayLabels reset their colour before each use.
     */
    public BasicMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mTodayNumberColor = Color.RED;
        mDayTextColor = ContextCompat.getColor(context, R.color.monthview_day_text);
        mDisabledDayTextColor = ContextCompat.getColor(context, R.color.monthview_day_text_disabled);

        int dayNumberSize = res.getDimensionPixelSize(R.dimen.basic_monthview_daynumber_text_size);
        int calTitleSize = res.getDimensionPixelSize(R.dimen.basic_monthview_title_text_size);
        int weekdayLabelSize = res.getDimensionPixelSize(R.dimen.basic_monthview_weekday_text_size);

        mHorEdgePadding = Utils.dpToPx(15);
        mVerEdgePadding = Utils.dpToPx(5);

        mMonthTitlePaint = new Paint();
        mMonthTitlePaint.setFakeBoldText(true);
        mMonthTitlePaint.setAntiAlias(true);
        mMonthTitlePaint.setTextSize(calTitleSize);
        mMonthTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mMonthTitlePaint.setColor(mDayTextColor);
        mMonthTitlePaint.setTextAlign(Paint.Align.CENTER);
        mMonthTitlePaint.setStyle(Paint.Style.FILL);

        mWeekDayLabelPaint = new Paint();
        mWeekDayLabelPaint.setAntiAlias(true);
        mWeekDayLabelPaint.setTextSize(weekdayLabelSize);
        mWeekDayLabelPaint.setColor(mDayTextColor);
        mWeekDayLabelPaint.setTypeface(Typeface.DEFAULT);
        mWeekDayLabelPaint.setStyle(Paint.Style.FILL);
        mWeekDayLabelPaint.setTextAlign(Paint.Align.CENTER);

        mDayNumPaint = new Paint();
        mDayNumPaint.setAntiAlias(true);
        mDayNumPaint.setTextSize(dayNumberSize);
        mDayNumPaint.setStyle(Paint.Style.FILL);
        mDayNumPaint.setTextAlign(Paint.Align.CENTER);

        mCalendarFramePaint = new Paint();
        mCalendarFramePaint.setAntiAlias(true);
        mCalendarFramePaint.setStyle(Paint.Style.STROKE);
        mCalendarFramePaint.setTextAlign(Paint.Align.CENTER);
        mCalendarFramePaint.setStrokeWidth(.5f);
        mCalendarFramePaint.setColor(Color.LTGRAY);

        mSelectedDayPaint = new Paint();
        mSelectedDayPaint.setStyle(Paint.Style.FILL);
        mSelectedDayPaint.setColor(Color.LTGRAY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Header heights come from font metrics (bottom minus top), rounded to the nearest pixel
        // by adding .5 before truncation.
        mNominalTitleHeight = (int) (mMonthTitlePaint.getFontMetrics().bottom - mMonthTitlePaint.getFontMetrics().top + .5);
        mNominalWeekDayHeight = (int) (mWeekDayLabelPaint.getFontMetrics().bottom - mWeekDayLabelPaint.getFontMetrics().top + .5);
        // The week-number column is as wide as the two-digit string "55".
        mWeekNumberWidth = (int) mDayNumPaint.measureText("55", 0, 2);
        if (!mDrawTitle) mNominalTitleHeight = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP acts, but true is returned for every event so the view keeps receiving
        // the gesture up to its UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int cellIndex = getCellIndexFromLocation(event.getX(), event.getY());
            if (cellIndex >= 0) {
                mClickedCell = cellIndex;
                invalidate();

                performClick();
                onCellClick(cellIndex);
            } else {
                // A release outside the grid clears any highlight.
                mClickedCell = -1;
                invalidate();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        playSoundEffect(SoundEffectConstants.CLICK);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawTitle)
            drawMonthTitle(canvas);

        // The highlight is painted before labels, numbers and frame so they draw on top of it.
        if (mClickedCell >= 0 && mClickedCell < getNumberOfCells())
            canvas.drawRect(getCellRectFromCellIndex(mClickedCell), mSelectedDayPaint);

        drawWeekDayLabels(canvas);
        drawDayNumber(canvas);
        drawWeekNumber(canvas);

        drawCalendarFrame(canvas);
    }

    /**
     * Throws InvalidParameterException unless month and year are present; month is 1-based as
     * LocalDate.of expects, and mShowWeekNum keeps its previous value when its key is absent.
     */
    public void setMonthParams(Bundle params) {
        if (!params.containsKey(VIEW_PARAMS_MONTH) || !params.containsKey(VIEW_PARAMS_YEAR))
            throw new InvalidParameterException("You must specify month and year for this view");

        if (params.containsKey(VIEW_PARAMS_SHOW_WK_NUM))
            mShowWeekNum = params.getBoolean(VIEW_PARAMS_SHOW_WK_NUM);

        mMonth = params.getInt(VIEW_PARAMS_MONTH);
        mYear = params.getInt(VIEW_PARAMS_YEAR);
        LocalDate todayDate = LocalDate.now();
        mHasToday = false;
        mToday = -1;
        LocalDate date = LocalDate.of(mYear, mMonth, 1);
        mDayOfWeekStart = date.getDayOfWeek();

        // DayOfWeek.of throws for values outside 1..7, which this catch turns into the locale's
        // first day of week.
        try {
            if (params.containsKey(VIEW_PARAMS_WEEK_START)) {
                mWeekStart = DayOfWeek.of(params.getInt(VIEW_PARAMS_WEEK_START));
            } else {
                mWeekStart = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
            }
        } catch (Exception e) {
            mWeekStart = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
        }

        //calculate number of days
        mNumDays = date.lengthOfMonth();

        // mToday stays -1 and mHasToday false unless the current date falls in this month and
        // year.
        for (int i = 0; i < mNumDays; ++i) {
            if (sameDay(i + 1, todayDate)) {
                mHasToday = true;
                mToday = i + 1;
            }
        }

        // Order matters: the row count depends on the offset, and the cell size depends on the row
        // count.
        mDayOffset = findDayOffset();
        //refresh number of rows
        mNumRows = calculateNumRows();

        // Before layout getWidth and getHeight are 0; onSizeChanged later recomputes with the real
        // size.
        updateCellSize(getWidth(), getHeight());

        // Stepping back one month gives the previous month's length, e.g. March 2024 gives
        // February's 29.
        LocalDate dateBeforeFirstDayOfMonth = LocalDate.of(mYear, mMonth, 1).minusMonths(1L);
        mBeforeMonthNumDays = dateBeforeFirstDayOfMonth.with(
                TemporalAdjusters.firstDayOfMonth()
        ).lengthOfMonth();

        mJulianDayAtCellZero = getDateFromCellIndex(0).getLong(JulianFields.JULIAN_DAY);

    }

    /**
     * Requesting layout makes onMeasure run again for a recycled view.
     */
    public void reuse() {
        requestLayout();
    }

    /**
     * Ceiling of (offset + days) / 7; e.g. offset 5 with 31 days is 36 cells, so 5 full rows plus
     * 1 partial row, 6 rows.
     */
    protected int calculateNumRows() {
        int offset = mDayOffset;
        int dividend = (offset + mNumDays) / NUM_OF_DAYS_IN_WEEK;
        int remainder = (offset + mNumDays) % NUM_OF_DAYS_IN_WEEK;
        return dividend + (remainder > 0 ? 1 : 0);
    }

    private boolean sameDay(int day, LocalDate today) {
        return mYear == today.getYear() &&
                mMonth == today.getMonthValue() &&
                day == today.getDayOfMonth();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateCellSize(w, h);
    }

    /**
     * Integer division leaves any spare pixels unused at the right and bottom of the grid.
     */
    private void updateCellSize(int w, int h) {
        //update cell height
        if (mNumRows > 0)
            mCellHeight = (h - getMonthHeaderBottom() - mVerEdgePadding) / mNumRows;
        else
            mCellHeight = 1;
        //update cell width
        if (NUM_OF_DAYS_IN_WEEK > 0) {
            if (mShowWeekNum)
                mCellWidth = (w - mWeekNumberWidth - mHorEdgePadding * 2) / NUM_OF_DAYS_IN_WEEK;
            else
                mCellWidth = (w - mHorEdgePadding * 2) / NUM_OF_DAYS_IN_WEEK;
        } else
            mCellWidth = 1;
    }

    protected int getMonthHeaderBottom() {
        return mVerEdgePadding + mNominalTitleHeight + mNominalWeekDayHeight;
    }

    /**
     * DateTimeFormatter.ofPattern uses the default locale, so the month abbreviation follows it.
     */
    private String getMonthAndYearString() {
        LocalDate localDate = LocalDate.of(mYear, mMonth, 1);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM yyyy");
        return localDate.format(formatter);
    }

    private void drawMonthTitle(Canvas canvas) {
        int x = getWidth() / 2;
        int y = mNominalTitleHeight + mVerEdgePadding;
        canvas.drawText(getMonthAndYearString(), x, y, mMonthTitlePaint);
    }

    /**
     * Column i is centred at (2i+1)*cellWidth/2 plus the left padding; e.g. width 40, padding 15,
     * i=2 gives 115.
     */
    private void drawWeekDayLabels(Canvas canvas) {
        int y = mNominalTitleHeight + mNominalWeekDayHeight + mVerEdgePadding;
        DayOfWeek[] symbols = Utils.getWeekDaySimbolsStartWith(mWeekStart);
        int x_padding = mShowWeekNum ? mWeekNumberWidth + mHorEdgePadding : mHorEdgePadding;

        for (int i = 0; i < symbols.length; i++) {
            int x = (2 * i + 1) * mCellWidth / 2 + x_padding;
            DayOfWeek symbol = symbols[i];

            String wordDay = symbol.getDisplayName(
                    TextStyle.SHORT,
                    Locale.getDefault()
            ).toUpperCase(Locale.getDefault());

            if (symbol == DayOfWeek.SUNDAY) {
                mWeekDayLabelPaint.setColor(Color.RED);
            } else {
                mWeekDayLabelPaint.setColor(mDayTextColor);
            }

            mWeekDayLabelPaint.getTextBounds(wordDay,
                    0,
                    wordDay.length(),
                    _textBound);

            // The baseline is raised by half the gap between the nominal label height and the
            // measured text height, centring the text vertically.
            canvas.drawText(wordDay, x, y - (mNominalWeekDayHeight - _textBound.height()) / 2, mWeekDayLabelPaint);
        }
    }

    /**
     * Draws the trailing days of the previous month, the days of this month
     * and the leading days of the next month into the grid cells.
     */
    private void drawDayNumber(Canvas canvas) {
        int dayofweek = mWeekStart.getValue();
        int y = getMonthHeaderBottom();
        int x_padding = mShowWeekNum ? mWeekNumberWidth + mHorEdgePadding : mHorEdgePadding;
        int row = 0;
        int col = 0;

        //split the rows and columns compartmented among three categories of days in one month according to positions
        for (int i = mBeforeMonthNumDays - mDayOffset + 1; i <= mBeforeMonthNumDays; i++) {
            drawMonthDay(canvas, false, i, dayofweek + col, col * mCellWidth + x_padding, y);
            col++;
            if (col == NUM_OF_DAYS_IN_WEEK) {
                col = 0;
                y += mCellHeight;
                row++;
            }
        }

        for (int i = 1; i <= mNumDays; i++) {
            drawMonthDay(canvas, true, i, dayofweek + col, col * mCellWidth + x_padding, y);
            col++;
            if (col == NUM_OF_DAYS_IN_WEEK) {
                col = 0;
                y += mCellHeight;
                row++;
            }
        }

        // Cells left in the grid after this month; e.g. 5 rows ending at row 4, col 3 gives 35 -
        // 28 - 3 = 4, drawn as next month's 1 to 4.
        int remainderCells = NUM_OF_DAYS_IN_WEEK * mNumRows - row * NUM_OF_DAYS_IN_WEEK - col;

        for (int i = 1; i <= remainderCells; i++) {
            drawMonthDay(canvas, false, i, dayofweek + col, col * mCellWidth + x_padding, y);
            col++;
            if (col == NUM_OF_DAYS_IN_WEEK) {
                col = 0;
                y += mCellHeight;
            }
        }
    }

    /**
     * Starts from the date in cell 0, which equals day 1 when the offset is 0, and advances one
     * week per row using the default locale's week-of-week-based-year.
     */
    void drawWeekNumber(Canvas canvas) {
        if (mShowWeekNum) {
            mDayNumPaint.setColor(mDayTextColor);
            LocalDate curDate;
            if (mDayOffset == 0)
                curDate = LocalDate.of(mYear, mMonth, 1);
            else
                curDate = getDateFromCellIndex(0);

            TemporalField fieldISO = WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear();
            int x = mHorEdgePadding + mWeekNumberWidth / 2;
            // y starts at the bottom of the first row; the text is then raised to centre it within
            // the row.
            int y = getMonthHeaderBottom() + mCellHeight;

            for (int i = 0; i < mNumRows; i++) {
                int weekNo = curDate.get(fieldISO);
                String weekStr = String.format(Locale.getDefault(), "%d", weekNo);
                mDayNumPaint.getTextBounds(weekStr, 0, weekStr.length(), _textBound);
                canvas.drawText(weekStr, x, y - (mCellHeight - _textBound.height()) / 2, mDayNumPaint);
                curDate = curDate.plusWeeks(1);
                y += mCellHeight;
            }
        }
    }

    /**
     * Scratch rectangle shared by all text measurements during drawing, so no Rect is allocated
     * per draw.
     */
    private Rect _textBound = new Rect();

    /**
     * The other-month check comes first, so a neighbouring month's day number is never coloured as
     * today; x and y arrive as the cell's top-left corner.
     */
    protected void drawMonthDay(Canvas canvas, boolean isThisMonth, int dayNum, int weekday, int x, int y) {
        if (!isThisMonth) {
            mDayNumPaint.setColor(mDisabledDayTextColor);
        } else if (mHasToday && (mToday == dayNum)) {
            mDayNumPaint.setColor(mTodayNumberColor);
        } else {
            mDayNumPaint.setColor(mDayTextColor);
        }
        String dayNumStr = String.format(Locale.getDefault(), "%d", dayNum);
        mDayNumPaint.getTextBounds(dayNumStr, 0, dayNumStr.length(), _textBound);
        x += mCellWidth / 2;
        // Baseline that centres the text bounds in the cell; e.g. height 60 and text 20 give top +
        // 40.
        y += mCellHeight - (mCellHeight - _textBound.height()) / 2;
        canvas.drawText(dayNumStr, x, y, mDayNumPaint);
    }

    /**
     * The rectangle spans the grid area, between the header bottom and the bottom padding and
     * between both horizontal paddings.
     */
    private void drawCalendarFrame(Canvas canvas) {
        Rect rect = new Rect(mHorEdgePadding,
                getMonthHeaderBottom(),
                getWidth() - mHorEdgePadding,
                getHeight() - mVerEdgePadding
        );

        //draw 4 border lines
        canvas.drawLine(rect.left, rect.top, rect.right, rect.top, mCalendarFramePaint);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, mCalendarFramePaint);
        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, mCalendarFramePaint);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, mCalendarFramePaint);

        if (mShowWeekNum) {
            canvas.drawLine(
                    rect.left + mWeekNumberWidth, rect.top,
                    rect.left + mWeekNumberWidth, rect.bottom,
                    mCalendarFramePaint);
        }

        // Vertical lines at each column's left edge; the first coincides with the left border or
        // the week-number divider.
        for (int i = 0; i < NUM_OF_DAYS_IN_WEEK; i++) {
            canvas.drawLine(
                    rect.left + i * mCellWidth + (mShowWeekNum ? mWeekNumberWidth : 0), rect.top,
                    rect.left + i * mCellWidth + (mShowWeekNum ? mWeekNumberWidth : 0), rect.bottom,
                    mCalendarFramePaint);
        }

        // Horizontal lines at each row top; the first coincides with the top border.
        for (int i = 0; i < mNumRows; i++) {
            canvas.drawLine(
                    rect.left, rect.top + i * mCellHeight,
                    rect.right, rect.top + i * mCellHeight,
                    mCalendarFramePaint
            );
        }
    }

    /**
     * Returns (first weekday of month − week start) mod 7 on ISO values 1=Monday to 7=Sunday; e.g.
     * start Sunday (7), month starts Wednesday (3): 3 < 7 so 10 − 7 = 3.
     */
    private int findDayOffset() {
        int val = mWeekStart.getValue();
        if (mDayOfWeekStart.getValue() < val)
            val = mDayOfWeekStart.getValue() + NUM_OF_DAYS_IN_WEEK;
        else
            val = mDayOfWeekStart.getValue();

        return val - mWeekStart.getValue();
    }

    private int getDayFromLocation(float x, float y) {
        int cellIndex = getCellIndexFromLocation(x, y);
        int row = cellIndex / NUM_OF_DAYS_IN_WEEK;
        // The row terms cancel, so this equals cellIndex − offset + 1; -1 is returned for cells
        // outside the month, including a cellIndex of -1.
        int position = cellIndex % NUM_OF_DAYS_IN_WEEK - mDayOffset + 1 + row * NUM_OF_DAYS_IN_WEEK;
        if (position < 1 || position > mNumDays)
            return -1;
        return position;
    }

    /**
     * Returns -1 for points outside the grid area; otherwise row and column come from integer
     * division by cell height and width, and onDraw bounds-checks the index before highlighting.
     */
    private int getCellIndexFromLocation(float x, float y) {
        float x_pad = mHorEdgePadding + (mShowWeekNum ? mWeekNumberWidth : 0);
        if (x < x_pad
                || x > getWidth() - mHorEdgePadding
                || y < getMonthHeaderBottom()
                || y > getHeight() - mVerEdgePadding)
            return -1;

        int row = (int) (y - getMonthHeaderBottom()) / mCellHeight;
        int col = (int) (x - x_pad) / mCellWidth;
        return row * NUM_OF_DAYS_IN_WEEK + col;
    }

    /**
     * Out-of-range indices yield an empty rectangle.
     */
    private Rect getCellRectFromCellIndex(int cellIndex) {
        Rect result = new Rect();
        if (cellIndex < 0 || cellIndex >= NUM_OF_DAYS_IN_WEEK * mNumRows) {
            result.setEmpty();
            return result;
        }

        int row = cellIndex / NUM_OF_DAYS_IN_WEEK;
        int col = cellIndex % NUM_OF_DAYS_IN_WEEK;

        result.left = mHorEdgePadding + (mShowWeekNum ? mWeekNumberWidth : 0) + col * mCellWidth;
        result.right = result.left + mCellWidth;

        result.top = getMonthHeaderBottom() + row * mCellHeight;
        result.bottom = result.top + mCellHeight;

        return result;
    }

    /**
     * Cell 0 with offset 3 gives three days before the 1st; indices past the month's end roll into
     * the next month.
     */
    public LocalDate getDateFromCellIndex(int cellIndex) {
        return LocalDate.of(mYear, mMonth, 1).plusDays(cellIndex - mDayOffset);
    }

    /**
     * Only logs here; subclasses override it to react to a tapped cell.
     */
    protected void onCellClick(int cellIndex) {
        Log.v(TAG, "click on cell:" + cellIndex);
    }
}
