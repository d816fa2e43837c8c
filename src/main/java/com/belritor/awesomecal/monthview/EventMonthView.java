/*
 * Draws a calendar month grid in which events, to-dos and notes appear as bars stacked under each
 * day number, with three dots marking days whose items don't fit. setData turns the three input
 * lists into CalendarEvent objects grouped by week row, tags each with its data type and gives
 * each a vertical slot through per-day bitmasks, then stores the rows and invalidates. onDraw
 * walks those rows, turns Julian days into cell rectangles and hands each item to the drawing
 * method for its type. onMeasure must run before drawing because it computes the day-number height
 * and the slot height that the layout uses. The scratch Rects and paints are shared and changed
 * for every item, so each drawing method sets the paint state it needs before drawing.
 */
package com.belritor.awesomecal.monthview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.datamodel.CalendarDelegate;
import com.belritor.awesomecal.datamodel.CalendarEvent;
import com.belritor.awesomecal.datamodel.Note;
import com.belritor.awesomecal.datamodel.ToDo;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.TemporalField;
import org.threeten.bp.temporal.WeekFields;

/***
 * Multiple roles: MonthView for events, todo, note...
 */
class EventMonthView extends BasicMonthView {
    /**
     * Type tags that setData writes into intenal_dataType and that onDraw's switch reads to pick
     * drawEvent or drawEventTablet, drawTodo or drawNote.
     */
    private static final int EVENT_OBJECT = 0;
    private static final int TODO_OBJECT = 1;
    private static final int NOTE_OBJECT = 2;

    /**
     * Bundle key read by setMonthParams; when it is present, its boolean replaces
     * mUseSolidEventBar.
     */
    public static final String VIEW_PARAMS_SOLID_EVENTBAR = "solid_eventbar";

    /**
     * Pixel sizes read once from dimension resources in the constructor; cell padding and bar
     * padding have separate tablet values.
     */
    private final int MONTHVIEW_DOT_SIZE;
    private final int MONTHVIEW_CELL_PADDING;
    private final int EVENT_BAR_PADDING;
    private final int SPACE_BETWEEN_EVENT_BAR;
    private final int EVENT_COLORBAR_WIDTH;

    /**
     * Opaque white, used for titles drawn on top of a filled bar.
     */
    private static final int EVENT_TEXT_COLOR = 0xffffffff;
    /**
     * Callers pass MAX_EVENT_TEXT_LEN - 1, so a title is cut to at most 499 characters before
     * drawing.
     */
    private static final int MAX_EVENT_TEXT_LEN = 500;


    /**
     * Set in onMeasure: mDayNumberTextHeight is the band reserved above the bars in each cell, and
     * mEventTitleHeight is the height of one bar slot, padding included.
     */
    private int mDayNumberTextHeight;
    private int mEventTitleHeight;
    private Paint mDayNumPaint;
    private Paint mWeekNumPaint;
    private TextPaint mEventTitlePaint;
    private int mDayTextColor;
    private int mTodayNumberColor;
    private int mDisabledDayTextColor;

    /**
     * Receives date clicks from onCellClick; while it is null, clicks do nothing.
     */
    private CalendarDelegate mDelegate;

    private GradientDrawable mTodayBackgroundDrawable;

    // Solid event bar
    private boolean mUseSolidEventBar = true;

    /**
     * Icons come from getContext() in field initializers, which run after the superclass
     * constructor has stored the context.
     */
    Drawable mTodoIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_todo_unchecked_icon);
    /**
     * CalendarEvent dataset
     */
    private ArrayList<ArrayList<CalendarEvent>> mWeekEvents;

    /**
     * Paint for event's foreground bar
     */
    private Paint mEventBarPainter = new Paint();

    Drawable mTodoCompletedIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_todo_checked_icon);

    Drawable mNoteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_note_icon);


    /**
     * Phone bar layout is slightly different from Tablet
     * <br>  * The visual of text on phone will be smaller than tablet
     * <br>  * It has narrower cell, so the content must be very short: number, a color dot
     */
    private boolean mIsTabletConfig = Utils.isTablet(getContext());

    /**
     * Matches a tab or new line character followed by a comma
     */
    private final Pattern drawTextSanitizerFilter = Pattern.compile("[\t\n]," );


    /**
     * Scratch rectangles reused by every draw call so that onDraw allocates nothing; their
     * contents only mean something within the call that last set them.
     */
    private Rect _eventBlockRect = new Rect();
    private Rect _barRect = new Rect();
    private Rect _titleRect = new Rect();
    private Rect _todayRect = new Rect();

    /**
     * Collect columns which has events but could not display on screen to be indicator
     */
    HashSet<Integer> mOverflowColumns = new HashSet<>();

    /**
     * Used to calculate the bounding rectangle of Day number text
     */
    private Rect _textBound =new Rect();

    public EventMonthView(Context context) {
        this(context, null);
    }

    public EventMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The month title is not drawn, and cells start right at the edges with no horizontal or
        // vertical padding.
        mDrawTitle = false;
        mHorEdgePadding = 0;
        mVerEdgePadding = 0;

        Resources resources = getResources();
        int miniTextSize = resources.getDimensionPixelSize(R.dimen.event_monthview_daynumber_text_size);
        int eventTextSize = resources.getDimensionPixelSize(R.dimen.event_monthview_event_text_size);
        int weekNumTextSize = resources.getDimensionPixelSize(R.dimen.event_monthview_weeknumber_text_size);
        MONTHVIEW_DOT_SIZE = resources.getDimensionPixelSize(R.dimen.event_monthview_dot_size);
        MONTHVIEW_CELL_PADDING = resources.getDimensionPixelSize(mIsTabletConfig ?
                R.dimen.event_monthview_cell_padding_tablet : R.dimen.event_monthview_cell_padding);
        EVENT_BAR_PADDING = resources.getDimensionPixelSize(mIsTabletConfig ?
                R.dimen.event_monthview_bar_padding_tablet : R.dimen.event_monthview_bar_padding);
        SPACE_BETWEEN_EVENT_BAR = resources.getDimensionPixelSize(R.dimen.event_monthview_space_between_bar);
        EVENT_COLORBAR_WIDTH = resources.getDimensionPixelSize(R.dimen.event_monthview_event_colorbar_width);

        mDayTextColor = ContextCompat.getColor(context, R.color.monthview_day_text);
        mTodayNumberColor = Color.RED;
        mDisabledDayTextColor = ContextCompat.getColor(context, R.color.monthview_day_text_disabled);


        mDayNumPaint = new Paint();
        mDayNumPaint.setAntiAlias(true);
        mDayNumPaint.setTextSize(miniTextSize);
        mDayNumPaint.setStyle(Paint.Style.FILL);
        mDayNumPaint.setTextAlign(Paint.Align.LEFT);


        mWeekNumPaint = new Paint();
        mWeekNumPaint.setAntiAlias(true);
        mWeekNumPaint.setTextSize(weekNumTextSize);
        mWeekNumPaint.setStyle(Paint.Style.FILL);
        mWeekNumPaint.setTextAlign(Paint.Align.LEFT);

        mEventTitlePaint = new TextPaint();
        mEventTitlePaint.setAntiAlias(true);
        mEventTitlePaint.setTextSize(eventTextSize);
        mEventTitlePaint.setStyle(Paint.Style.FILL);
        mEventTitlePaint.setTextAlign(Paint.Align.LEFT);
        mEventTitlePaint.setColor(EVENT_TEXT_COLOR);

        // The today cell gets a 1dp outline in the primary color and a fill of the same color at
        // alpha 25 out of 255.
        int todayRectColor = getResources().getColor(R.color.colorPrimary);
        int todayBackgroundColor = ColorUtils.setAlphaComponent(todayRectColor, 25);
        mTodayBackgroundDrawable = new GradientDrawable();
        mTodayBackgroundDrawable.setStroke(Utils.dpToPx(1), todayRectColor);
        mTodayBackgroundDrawable.setColor(todayBackgroundColor);
    }

    public void setDelegate(CalendarDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void setMonthParams(Bundle params) {
        super.setMonthParams(params);
        // When the key is missing, the previous mUseSolidEventBar value stays.
        if (params.containsKey(VIEW_PARAMS_SOLID_EVENTBAR))
            mUseSolidEventBar = params.getBoolean(VIEW_PARAMS_SOLID_EVENTBAR);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Adding 0.5 before the int cast rounds the positive height to the nearest pixel; for
        // example, descent minus ascent of 14.6 gives 15.
        mDayNumberTextHeight = (int) (0.5 + mDayNumPaint.getFontMetrics().descent - mDayNumPaint.getFontMetrics().ascent);
        // Uses the full top-to-bottom extent of the title font plus EVENT_BAR_PADDING above and
        // below; a 16px text with 2px padding gives a slot of 20px.
        mEventTitleHeight = (int) (0.5 + mEventTitlePaint.getFontMetrics().bottom - mEventTitlePaint.getFontMetrics().top)
                + EVENT_BAR_PADDING * 2;
        // The week-number column is as wide as the two-digit string "55" plus a 4dp margin.
        mWeekNumberWidth = (int)mWeekNumPaint.measureText("55",0 ,2) + Utils.dpToPx(4) ;
    }

    /**
     * All CalendarEvent will be reassigned
     */
    @Override
    public void reuse() {
        super.reuse();
        // With no week data, onDraw's guard skips the event layer until setData runs again.
        mWeekEvents = null;
    }

    /**
     * Prepares CalendarEvent text for drawText:
     * * a tab or new line followed by a comma becomes a comma
     * * the text is cut to maxLen characters (empty when maxLen is not positive)
     * * remaining new lines become spaces
     */
    private String drawTextSanitizer(String src, int maxLen) {
        // A tab or newline followed by a comma becomes a plain comma, so "a\t,b" becomes "a,b".
        Matcher m = drawTextSanitizerFilter.matcher(src);
        src = m.replaceAll(",");

        int srcLen = src.length();
        if (maxLen <= 0)
            src = "";
        else if (srcLen > maxLen)
            src = src.substring(0, maxLen);

        // Newlines are replaced after the cut, so the length limit applies to the text with
        // newlines still in it; a tab not followed by a comma is kept.
        src = src.replace('\n', ' ');
        return src;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setData builds exactly mNumRows lists, so event data built for a different row count is
        // not drawn.
        if (mWeekEvents == null || mWeekEvents.size() != mNumRows)
            return;

        // topPlacement starts below the month header and moves down by mCellHeight for each week
        // row.
        int topPlacement = getMonthHeaderBottom();
        int leftPlacement = mHorEdgePadding + (mShowWeekNum ? mWeekNumberWidth : 0);
        int eventBlockHeight = mEventTitleHeight;
        /**
         * Maximum CalendarEvent per column that can be draw inside cell
         */
        int maxColumn = (mCellHeight - mDayNumberTextHeight) / eventBlockHeight;

        for (int weekRow = 0; weekRow < mWeekEvents.size(); weekRow++) {
            mOverflowColumns.clear();
            for (CalendarEvent event : mWeekEvents.get(weekRow)) {

                // Julian days become cell indexes counted from cell zero, then weekday positions 0
                // to 6 within this row, clamped to the row; an item in cells 5 to 9 covers 5 to 6
                // in row 0 and 0 to 2 in row 1.
                int startDay = (int) (event.startDay - mJulianDayAtCellZero);
                int endDay = (int) (event.endDay - mJulianDayAtCellZero);
                startDay = Math.max(startDay - (weekRow * NUM_OF_DAYS_IN_WEEK), 0);
                endDay = Math.min(endDay - (weekRow * NUM_OF_DAYS_IN_WEEK), (NUM_OF_DAYS_IN_WEEK - 1));

                // The item does not reach into this row.
                if (startDay > endDay) {
                    continue;
                }

                int eventColumn = event.getColumn();

                /**
                 * Record the columns which has events that out of sight
                 */
                if (eventColumn >= maxColumn) {
                    for (int i = startDay; i <= endDay; i++)
                        mOverflowColumns.add(i);
                    continue;
                }

                // The block spans whole cells from startDay to endDay and sits below the day
                // number, shifted down by one slot height per column.
                _eventBlockRect.left = leftPlacement + startDay * mCellWidth;
                _eventBlockRect.right = _eventBlockRect.left + (endDay - startDay + 1) * mCellWidth;
                _eventBlockRect.top = topPlacement + eventColumn * eventBlockHeight + mDayNumberTextHeight;
                _eventBlockRect.bottom = _eventBlockRect.top + eventBlockHeight;

                // Make it a little bit higher
                _barRect.set(_eventBlockRect);
                _barRect.inset(MONTHVIEW_CELL_PADDING, 0);
                _barRect.bottom -= SPACE_BETWEEN_EVENT_BAR;

                // A data type outside the three tags draws nothing.
                switch (event.intenal_dataType) {
                    case EVENT_OBJECT: {
                        if (mIsTabletConfig)
                            drawEventTablet(canvas, _barRect, event);
                        else
                            drawEvent(canvas, _barRect, event);
                    }
                    break;
                    case TODO_OBJECT:
                        drawTodo(canvas, _barRect, event);
                        break;
                    case NOTE_OBJECT:
                        drawNote(canvas, _barRect, event);
                        break;
                }
            }

            for (Integer column : mOverflowColumns) {
                _eventBlockRect.left = leftPlacement + column * mCellWidth;
                _eventBlockRect.right = _eventBlockRect.left + mCellWidth;
                _eventBlockRect.top = topPlacement;
                _eventBlockRect.bottom = _eventBlockRect.top + mCellHeight;

                // Three dots in the bottom-left corner of the cell, with centers 1.5 dot sizes
                // apart; with a dot size of 4 and padding p, the centers are at left+2+p, then 6
                // and 12 pixels further right. They use mDayNumPaint in whatever color it
                // currently holds.
                int dotCenterX = _eventBlockRect.left + MONTHVIEW_DOT_SIZE / 2 + MONTHVIEW_CELL_PADDING;
                float dotCenterY = _eventBlockRect.bottom - MONTHVIEW_DOT_SIZE / 2 - MONTHVIEW_CELL_PADDING;
                canvas.drawCircle(dotCenterX, dotCenterY, MONTHVIEW_DOT_SIZE / 2, mDayNumPaint);
                dotCenterX += (MONTHVIEW_DOT_SIZE / 2 + MONTHVIEW_DOT_SIZE);
                canvas.drawCircle(dotCenterX, dotCenterY, MONTHVIEW_DOT_SIZE / 2, mDayNumPaint);
                dotCenterX += (MONTHVIEW_DOT_SIZE / 2 + MONTHVIEW_DOT_SIZE);
                canvas.drawCircle(dotCenterX, dotCenterY, MONTHVIEW_DOT_SIZE / 2, mDayNumPaint);
            }
            // Moves the top edge to the next week row.
            topPlacement += mCellHeight;
        }
    }

    /**
     * Phone layout: declined events get an outlined bar in a color derived by Utils, with
     * struck-through text in that color; invited events get an outlined bar and text in the event
     * color; other events get a filled bar. When solid bars are off, a timed event on a single day
     * gets only a narrow color strip and black text.
     */
    private void drawEvent(Canvas canvas, Rect barRect, CalendarEvent event) {
        // Stroke width only matters for the outlined styles of declined and invited events.
        mEventBarPainter.setStrokeWidth(2f);
        int radius = Utils.dpToPx(2);
        boolean drawFullBar = true;

        switch (event.selfAttendeeStatus) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED: {
                int declinedColor = Utils.getDeclinedColorFromColor(event.color);
                mEventBarPainter.setStyle(Paint.Style.STROKE);
                mEventBarPainter.setColor(declinedColor);
                mEventTitlePaint.setStrikeThruText(true);
                mEventTitlePaint.setColor(declinedColor);
                break;
            }
            case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED: {
                mEventBarPainter.setStyle(Paint.Style.STROKE);
                mEventBarPainter.setColor(event.color);
                mEventTitlePaint.setStrikeThruText(false);
                mEventTitlePaint.setColor(event.color);
                break;
            }
            default:
                // Events to All day or across 2 days should be always solid
                if (mUseSolidEventBar || event.allDay || event.startDay != event.endDay) {
                    mEventBarPainter.setStyle(Paint.Style.FILL);
                    mEventBarPainter.setColor(event.color);
                    mEventTitlePaint.setStrikeThruText(false);
                    mEventTitlePaint.setColor(EVENT_TEXT_COLOR);
                } else {
                    mEventBarPainter.setStyle(Paint.Style.FILL);
                    mEventBarPainter.setColor(event.color);
                    mEventTitlePaint.setStrikeThruText(false);
                    mEventTitlePaint.setColor(Color.BLACK);
                    drawFullBar = false;
                }

                break;
        }

        int ax = barRect.left;


        // Full bar, or a narrow color bar in front of the text
        if (drawFullBar) {
            // drawRoundRect with float coordinates needs API 21, so older devices draw a
            // square-cornered bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                canvas.drawRoundRect(barRect.left, barRect.top, barRect.right, barRect.bottom, radius, radius, mEventBarPainter);
            else
                canvas.drawRect(barRect, mEventBarPainter);
        } else {
            // Draws a strip from the left edge plus padding to the left edge plus
            // EVENT_COLORBAR_WIDTH, and moves the text start past it.
            canvas.drawRect(
                    barRect.left + EVENT_BAR_PADDING, barRect.top,
                    barRect.left + EVENT_COLORBAR_WIDTH, barRect.bottom,
                    mEventBarPainter);
            ax += EVENT_COLORBAR_WIDTH + EVENT_BAR_PADDING;
        }

        String eventText;
        if (event.title != null)
            eventText = drawTextSanitizer(event.title, MAX_EVENT_TEXT_LEN - 1);
        else
            eventText = "";

        // The baseline sits above the bar bottom by the distance from the baseline to the center
        // of the text bounds; bounds from -10 to 2 give exactCenterY -4, so the baseline is 4px
        // above the bottom.
        mEventTitlePaint.getTextBounds(eventText, 0, eventText.length(), _titleRect);
        // The clip keeps long titles inside the bar, and save and restore limit the clip to this
        // item.
        canvas.save();
        canvas.clipRect(barRect.left - 1, barRect.top - 1, barRect.right - 1, barRect.bottom);
        canvas.drawText(
                eventText,
                ax + EVENT_BAR_PADDING,
                barRect.bottom + _titleRect.exactCenterY(),
                mEventTitlePaint);

        canvas.restore();
    }

    /**
     * Phone bar layout is slightly different from Tablet
     * * The visual of text on phone will be smaller than tablet
     * * It has narrower cell, so the content must be very short: number, a color dot
     */
    private void drawEventTablet(Canvas canvas, Rect barRect, CalendarEvent event) {
        mEventBarPainter.setStrokeWidth(2f);
        int radius = Utils.dpToPx(2);
        boolean drawFullBar = true;

        switch (event.selfAttendeeStatus) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED: {
                int declinedColor = Utils.getDeclinedColorFromColor(event.color);
                mEventBarPainter.setStyle(Paint.Style.STROKE);
                mEventBarPainter.setColor(declinedColor);
                mEventTitlePaint.setStrikeThruText(true);
                mEventTitlePaint.setColor(declinedColor);
                break;
            }
            case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED: {
                mEventBarPainter.setStyle(Paint.Style.STROKE);
                mEventBarPainter.setColor(event.color);
                mEventTitlePaint.setStrikeThruText(false);
                mEventTitlePaint.setColor(event.color);
                break;
            }
            default:
                // Events to All day or across 2 days should be always solid
                if (mUseSolidEventBar || event.allDay || event.startDay != event.endDay) {
                    mEventBarPainter.setStyle(Paint.Style.FILL);
                    mEventBarPainter.setColor(event.color);
                    mEventTitlePaint.setStrikeThruText(false);
                    mEventTitlePaint.setColor(EVENT_TEXT_COLOR);
                } else {
                    mEventBarPainter.setStyle(Paint.Style.FILL);
                    mEventBarPainter.setColor(event.color);
                    mEventTitlePaint.setStrikeThruText(false);
                    mEventTitlePaint.setColor(Color.BLACK);
                    drawFullBar = false;
                }

                break;
        }

        int ax = barRect.left;

        // Full bar, or a color dot in front of the text
        if (drawFullBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                canvas.drawRoundRect(barRect.left, barRect.top, barRect.right, barRect.bottom, radius, radius, mEventBarPainter);
            else
                canvas.drawRect(barRect, mEventBarPainter);
        } else {
            // The dot's diameter is half the bar height; a 20px bar gives a 10px dot of radius 5,
            // and the text start moves 10px plus padding.
            int dotDiameter = barRect.height() / 2;
            canvas.drawCircle(barRect.left + EVENT_BAR_PADDING + dotDiameter / 2,
                    barRect.exactCenterY(),
                    dotDiameter / 2,
                    mEventBarPainter);
            ax += dotDiameter + EVENT_BAR_PADDING ;
        }


        String startTimeText = "";
        if (!event.allDay) {
            // startTime is in minutes from midnight, so 570 becomes 9:30; LocalTime.of only
            // accepts values below 1440. The formatted time is lowercased, so "AM" shows as "am".
            int hours = event.startTime / 60;
            int minutes = event.startTime - hours * 60;
            LocalTime localTime = LocalTime.of(hours, minutes);
            startTimeText = localTime.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)).toLowerCase();
        }

        String eventText = "";
        if (event.title != null)
            eventText = drawTextSanitizer(event.title, MAX_EVENT_TEXT_LEN - 1);

        // When a start time is drawn, its bounds replace the title's bounds in _titleRect, so both
        // texts use the time's bounds for their baseline.
        mEventTitlePaint.getTextBounds(eventText, 0, eventText.length(), _titleRect);
        canvas.save();
        canvas.clipRect(barRect.left - 1, barRect.top - 1, barRect.right - 1, barRect.bottom);
        if (startTimeText.length() > 0) {
            mEventTitlePaint.getTextBounds(startTimeText, 0, startTimeText.length(), _titleRect);
            // Start time is drawn in gray, then the title color is restored
            int titleColor = mEventTitlePaint.getColor();
            // Light gray shows against a filled bar, and dark gray shows beside the dot on the
            // plain cell.
            if (drawFullBar)
                mEventTitlePaint.setColor(Color.LTGRAY);
            else
                mEventTitlePaint.setColor(Color.DKGRAY);
            canvas.drawText(
                    startTimeText,
                    ax + EVENT_BAR_PADDING,
                    barRect.bottom + _titleRect.exactCenterY(),
                    mEventTitlePaint);
            // The title color from the attendee-status switch is restored before the title is
            // drawn.
            mEventTitlePaint.setColor(titleColor);
            // Moves past the time's width with padding on both sides, so the title follows the
            // time.
            ax += (EVENT_BAR_PADDING + _titleRect.width() + EVENT_BAR_PADDING);
        } else {
            ax += EVENT_BAR_PADDING;
        }

        canvas.drawText(
                eventText,
                ax,
                barRect.bottom + _titleRect.exactCenterY(),
                mEventTitlePaint);

        canvas.restore();
    }

    /**
     * Draws a checked or unchecked icon, vertically centered at the bar's left, then the title in
     * event.color (black for items built by setData), struck through when the to-do is completed.
     */
    private void drawTodo(Canvas canvas, Rect barRect, CalendarEvent event) {
        String text;
        int color = event.color;
        // The icon is drawn as a square whose sides both use the intrinsic height.
        int iconSize = mTodoIcon.getIntrinsicHeight();
        int left = barRect.left + EVENT_BAR_PADDING;
        int top = barRect.top + (barRect.height() - iconSize) / 2;
        int right = left + iconSize;
        int bottom = top + iconSize;

        if (event.isCompleted) {
            mTodoCompletedIcon.setBounds(left, top, right, bottom);
            mTodoCompletedIcon.draw(canvas);
        } else {
            mTodoIcon.setBounds(left, top, right, bottom);
            mTodoIcon.draw(canvas);
        }

        if (event.title != null) {
            text = drawTextSanitizer(event.title, MAX_EVENT_TEXT_LEN - 1);
        } else
            text = "";

        // Change the text style
        mEventTitlePaint.setColor(color);
        mEventTitlePaint.setStrikeThruText(event.isCompleted);

        mEventTitlePaint.getTextBounds(text, 0, text.length(), _titleRect);
        final int w = _titleRect.width();
        final int h = _titleRect.height();
        // The title starts after the icon and two paddings; its bounds are centered vertically in
        // the bar and then raised by the descent value that mEventBarPainter reports.
        _titleRect.left = barRect.left + iconSize + EVENT_BAR_PADDING * 2;
        _titleRect.right = _titleRect.left + w;
        _titleRect.bottom = barRect.bottom - (barRect.height() - h) / 2;
        _titleRect.top = _titleRect.bottom - h;

        _titleRect.offset(0, -(int) mEventBarPainter.descent());
        canvas.save();
        canvas.clipRect(barRect.left - 1, barRect.top - 1, barRect.right - 1, barRect.bottom);

        if (event.isCompleted) {
            mEventTitlePaint.setStrikeThruText(true);
        } else
            mEventTitlePaint.setStrikeThruText(false);

        canvas.drawText(text, _titleRect.left, _titleRect.bottom, mEventTitlePaint);

        canvas.restore();
    }

    /**
     * Uses the same layout as drawTodo with the note icon; note titles are never struck through.
     */
    private void drawNote(Canvas canvas, Rect barRect, CalendarEvent event) {
        String text;
        int color = event.color;
        int iconSize = mNoteIcon.getIntrinsicHeight();
        int left = barRect.left + EVENT_BAR_PADDING;
        int top = barRect.top + (barRect.height() - iconSize) / 2;
        int right = left + iconSize;
        int bottom = top + iconSize;

        mNoteIcon.setBounds(left, top, right, bottom);
        mNoteIcon.draw(canvas);

        if (event.title != null) {
            text = drawTextSanitizer(event.title, MAX_EVENT_TEXT_LEN - 1);
        } else
            text = "";

        // Change the text style
        mEventTitlePaint.setColor(color);
        mEventTitlePaint.setStrikeThruText(false);

        mEventTitlePaint.getTextBounds(text, 0, text.length(), _titleRect);
        final int w = _titleRect.width();
        final int h = _titleRect.height();
        _titleRect.left = barRect.left + iconSize + EVENT_BAR_PADDING * 2;
        _titleRect.right = _titleRect.left + w;
        _titleRect.bottom = barRect.bottom - (barRect.height() - h) / 2;
        _titleRect.top = _titleRect.bottom - h;

        _titleRect.offset(0, -(int) mEventBarPainter.descent());
        canvas.save();
        canvas.clipRect(barRect.left - 1, barRect.top - 1, barRect.right - 1, barRect.bottom);
        mEventTitlePaint.setStrikeThruText(false);

        canvas.drawText(text, _titleRect.left, _titleRect.bottom, mEventTitlePaint);

        canvas.restore();
    }

    @Override
    protected void drawMonthDay(Canvas canvas, boolean currentMonth, int day, int weekday, int x, int y) {

        /**
         * Only use in today
         */
        if (currentMonth && mHasToday && mToday == day) {
            _todayRect.left = x;
            _todayRect.right = _todayRect.left + mCellWidth;
            _todayRect.top = y;
            _todayRect.bottom = _todayRect.top + mCellHeight;

            mTodayBackgroundDrawable.setBounds(x, y, x + mCellWidth, y + mCellHeight);
            mTodayBackgroundDrawable.draw(canvas);
        }

        // Day number text color
        if (!currentMonth) {
            mDayNumPaint.setColor(mDisabledDayTextColor);
        } else if (mHasToday && mToday == day) {
            mDayNumPaint.setColor(mTodayNumberColor);
        } else if (DayOfWeek.SUNDAY.getValue() == weekday) {
            // Display all Sunday's daynumber text in Red color
            mDayNumPaint.setColor(Color.RED);
        } else {
            mDayNumPaint.setColor(mDayTextColor);
        }

        // Formatting with the default locale makes the digits follow the locale.
        String stringDayNum = String.format(Locale.getDefault(), "%d", day);
        mDayNumPaint.getTextBounds(stringDayNum, 0, stringDayNum.length(), _textBound);
        // Centers the number's bounds in the day-number band; a 20px band and 14px bounds put the
        // baseline at y+17.
        canvas.drawText(stringDayNum, x + MONTHVIEW_CELL_PADDING,
                y + mDayNumberTextHeight - (mDayNumberTextHeight - _textBound.height()) / 2,
                mDayNumPaint);

    }

    /**
     * The first row starts at the 1st of the month when the day offset is 0, or else at the date
     * of cell zero; each row adds one week and shows that date's week of the week-based year under
     * the default locale's week rules.
     */
    @Override
    void drawWeekNumber(Canvas canvas) {
        if (mShowWeekNum) {
            mWeekNumPaint.setColor(mDayTextColor);
            LocalDate firstDayOfMonth = null;
            if (getDayOffSet() == 0)
                firstDayOfMonth = LocalDate.of(mYear, mMonth, 1);
            else
                firstDayOfMonth = getDateFromCellIndex(0);

            TemporalField weekOfWeekBasedYear = WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear();

            // The baseline starts at the bottom of the first row and moves down one cell height
            // for each row.
            int baseLinePos = getMonthHeaderBottom() + mCellHeight;
            for (int i = 0; i < mNumRows; i++) {
                int weekNum = firstDayOfMonth.get(weekOfWeekBasedYear);
                String stringWeekNum = String.format(Locale.getDefault(), "%d", weekNum);
                mWeekNumPaint.getTextBounds(stringWeekNum, 0, stringWeekNum.length(), _textBound);
                // Centers the number horizontally in the week column and vertically in the row; a
                // 100px row and 12px bounds put the baseline 44px above the row bottom.
                canvas.drawText(stringWeekNum, mHorEdgePadding + (mWeekNumberWidth - _textBound.width()) / 2,
                        baseLinePos - (mCellHeight - _textBound.height()) / 2,
                        mWeekNumPaint);
                firstDayOfMonth = firstDayOfMonth.plusWeeks(1);
                baseLinePos += mCellHeight;
            }

        }
    }

    /**
     * Rebuilds every week row from scratch. Each event is copied once for every row it spans, so
     * each copy gets its own column; to-dos with a due date and notes with a positive day go into
     * a single row. A column pass then runs, after which the rows are published.
     */
    public void setData(List<CalendarEvent> events, List<ToDo> todos, List<Note> notes) {
        ArrayList<ArrayList<CalendarEvent>> weekEvents = new ArrayList<>();
        for (int i = 0; i < mNumRows; i++)
            weekEvents.add(new ArrayList<CalendarEvent>());

        // Multiday events
        if (events != null) {
            for (CalendarEvent event : events) {
                // CalendarEvent with the same id may appears in many week
                int startDay = (int) (event.startDay - mJulianDayAtCellZero);
                int endDay = (int) (event.endDay - mJulianDayAtCellZero);
                // Java division truncates toward zero and the result is clamped to the rows, so
                // cell -3 falls in row 0 and cell 45 is capped at row 5; an event that ends before
                // cell zero also lands in row 0, and the later clamp skips it there.
                int startWeek = Math.max(0, startDay / NUM_OF_DAYS_IN_WEEK);
                int endWeek = Math.min(mNumRows - 1, endDay / NUM_OF_DAYS_IN_WEEK);

                for (int week = startWeek; week <= endWeek; week++) {
                    CalendarEvent cloneEvent = new CalendarEvent();
                    event.copyTo(cloneEvent);
                    cloneEvent.intenal_dataType = EVENT_OBJECT;
                    weekEvents.get(week).add(cloneEvent);
                }
            }
        }


        if(todos != null) {
            for(ToDo todo : todos) {
                // To-dos without a due date have no day and are skipped.
                if(todo.dueDate == null)
                    continue;
                // The row is the day offset divided by 7; rows outside 0 to mNumRows-1 are
                // dropped.
                int weekRow = (int) (todo.getStartDay() - mJulianDayAtCellZero) / NUM_OF_DAYS_IN_WEEK;
                if(weekRow < 0 || weekRow >= weekEvents.size())
                    continue;
                CalendarEvent tempObject = new CalendarEvent();
                tempObject.allDay = false;
                tempObject.startDay = todo.getStartDay();
                tempObject.endDay = tempObject.startDay;
                tempObject.startTime = todo.getStartTime();
                tempObject.endTime = tempObject.startTime;
                tempObject.startMillis = todo.dueDate.getTime();
                tempObject.endMillis = tempObject.startMillis;
                tempObject.color = Color.BLACK;
                tempObject.title = todo.title;
                tempObject.intenal_dataType = TODO_OBJECT;
                tempObject.isCompleted = todo.completed;

                weekEvents.get(weekRow).add(tempObject);
            }
        }

        if(notes != null) {
            for (Note note : notes) {
                // A note day of zero or less means no date, so the note is not placed.
                if (note.noteDay <= 0)
                    continue;
                int weekRow = (int) (note.noteDay - mJulianDayAtCellZero) / NUM_OF_DAYS_IN_WEEK;
                if(weekRow < 0 || weekRow >= weekEvents.size())
                    continue;
                CalendarEvent tempObject = new CalendarEvent();
                tempObject.allDay = false;
                tempObject.startDay = note.noteDay;
                tempObject.endDay = tempObject.startDay;
                // Notes are given 23:59, which is 1439 minutes.
                tempObject.startTime = 23 * 60 + 59;
                tempObject.endTime = tempObject.startTime;
                tempObject.color = Color.BLACK;
                tempObject.title = note.title;
                tempObject.intenal_dataType = NOTE_OBJECT;

                weekEvents.get(weekRow).add(tempObject);
            }
        }

        // Each day of the week keeps a 64-bit mask in which bit i means slot i is taken; each item
        // takes the lowest slot that is free on every day it covers, in list order, so events come
        // first, then to-dos, then notes. For example, A on days 0 to 2 gets 0, B on day 2 gets 1,
        // and C on day 3 gets 0.
        for (int weekNum = 0; weekNum < weekEvents.size(); weekNum++) {
            ArrayList<CalendarEvent> temp = weekEvents.get(weekNum);
            long[] filledDataCol = new long[NUM_OF_DAYS_IN_WEEK];
            for (CalendarEvent event : temp) {
                // Assign each event the first column that is free on all of its days in this week
                int startDay = (int) (event.startDay - mJulianDayAtCellZero);
                int endDay = (int) (event.endDay - mJulianDayAtCellZero);
                startDay -= (weekNum * NUM_OF_DAYS_IN_WEEK);
                endDay -= (weekNum * NUM_OF_DAYS_IN_WEEK);

                // Clamp to this week
                startDay = Math.max(0, startDay);
                endDay = Math.min((NUM_OF_DAYS_IN_WEEK - 1), endDay);

                if (startDay > endDay)
                    continue;

                // If all 64 slots are taken on the item's days, setColumn is not called.
                for (int i = 0; i < 64; i++) {
                    boolean isDaySuitable = true;
                    for (int j = startDay; j <= endDay; j++) {
                        if ((filledDataCol[j] & (1L << i)) != 0) {
                            isDaySuitable = false;
                            break;
                        }
                    }
                    if (isDaySuitable) {
                        event.setColumn(i);
                        for (int j = startDay; j <= endDay; j++) {
                            filledDataCol[j] = filledDataCol[j] | (1L << i);
                        }
                        break;
                    }
                }
            }

        }

        // Publishing the new rows replaces the old ones, and invalidate schedules onDraw to show
        // them.
        mWeekEvents = weekEvents;
        invalidate();
    }

    @Override
    protected void onCellClick(int position) {
        if (mDelegate != null) {
            // Turns the clicked cell index into a date before passing it to the delegate.
            LocalDate clickDate = getDateFromCellIndex(position);
            mDelegate.onClickMonthViewDate(this, clickDate);
        }
    }

    @Override
    protected int calculateNumRows() {
        // Always six rows, which holds any month: 31 days plus up to 6 leading cells fit in 42
        // cells.
        return 6;
    }
}
