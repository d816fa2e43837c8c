package com.belritor.awesomecal.datamodel;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.utils.Utils;

import java.util.List;

import org.threeten.bp.LocalDate;
import org.threeten.bp.temporal.JulianFields;

/**
 * Holds one row of the Instances provider table, read through EVENT_PROJECTION. Month and day
 * views also use it as a carrier for to-dos and notes, told apart by intenal_dataType.
 */
public class CalendarEvent {
    /** Julian day numbers of the first and last day the instance covers. */
    public int startDay;
    public int endDay;
    /** Minutes from midnight on startDay and on endDay. */
    public int startTime;
    public int endTime;
    public long startMillis;
    public long endMillis;
    /** The event's id (not the instance's). */
    public long id;
    public int color;
    public String title;
    public String location;
    public String description;
    public boolean allDay;
    public int selfAttendeeStatus;
    public int intenal_dataType;
    public boolean isCompleted;

    /** Row of the month view cell this item is drawn in, set when laying out a week. */
    private int column;

    /**
     * These indexes must match column positions in EVENT_PROJECTION.
     */
    private static final int PROJECTION_EVENT_ID_INDEX = 0;
    private static final int PROJECTION_BEGIN_INDEX = 1;
    private static final int PROJECTION_END_INDEX = 2;
    private static final int PROJECTION_START_DAY_INDEX = 3;
    private static final int PROJECTION_END_DAY_INDEX = 4;
    private static final int PROJECTION_START_MINUTE_INDEX = 5;
    private static final int PROJECTION_END_MINUTE_INDEX = 6;
    private static final int PROJECTION_TITLE_INDEX = 7;
    private static final int PROJECTION_LOCATION_INDEX = 8;
    private static final int PROJECTION_DESCRIPTION_INDEX = 9;
    private static final int PROJECTION_ALL_DAY_INDEX = 10;
    private static final int PROJECTION_DISPLAY_COLOR_INDEX = 11;
    private static final int PROJECTION_SELF_ATTENDEE_STATUS_INDEX = 12;

    /**
     * Also holds the columns callers sort on (startDay, startMinute, title) and select on (visible).
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.START_DAY,
            CalendarContract.Instances.END_DAY,
            CalendarContract.Instances.START_MINUTE,
            CalendarContract.Instances.END_MINUTE,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.SELF_ATTENDEE_STATUS,
            CalendarContract.Instances.VISIBLE,
    };

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void copyTo(CalendarEvent dest) {
        dest.startDay = startDay;
        dest.endDay = endDay;
        dest.startTime = startTime;
        dest.endTime = endTime;
        dest.startMillis = startMillis;
        dest.endMillis = endMillis;
        dest.id = id;
        dest.color = color;
        dest.title = title;
        dest.location = location;
        dest.description = description;
        dest.allDay = allDay;
        dest.selfAttendeeStatus = selfAttendeeStatus;
        dest.intenal_dataType = intenal_dataType;
        dest.isCompleted = isCompleted;
        dest.column = column;
    }

    /**
     * Instances by day from start to end, both inclusive, as Julian day numbers.
     */
    public static Uri getEventUri(LocalDate start, LocalDate end) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, start.getLong(JulianFields.JULIAN_DAY));
        ContentUris.appendId(builder, end.getLong(JulianFields.JULIAN_DAY));
        return builder.build();
    }

    /**
     * Adds to events every cursor row (read through EVENT_PROJECTION) that overlaps the inclusive
     * Julian day range startDay..endDay, each tagged with dataType. The cursor is read from its
     * current position on and is not closed. A null title becomes "".
     */
    public static void buildEventsFromCursor(List<CalendarEvent> events, Cursor c, Context context,
                                             long startDay, long endDay, int dataType) {
        int noColor = ContextCompat.getColor(context, R.color.event_no_color);
        while (c.moveToNext()) {
            int eStartDay = c.getInt(PROJECTION_START_DAY_INDEX);
            int eEndDay = c.getInt(PROJECTION_END_DAY_INDEX);
            if (eStartDay > endDay || eEndDay < startDay)
                continue;

            CalendarEvent e = new CalendarEvent();
            e.id = c.getLong(PROJECTION_EVENT_ID_INDEX);
            e.startMillis = c.getLong(PROJECTION_BEGIN_INDEX);
            e.endMillis = c.getLong(PROJECTION_END_INDEX);
            e.startDay = eStartDay;
            e.endDay = eEndDay;
            e.startTime = c.getInt(PROJECTION_START_MINUTE_INDEX);
            e.endTime = c.getInt(PROJECTION_END_MINUTE_INDEX);
            String title = c.getString(PROJECTION_TITLE_INDEX);
            e.title = title != null ? title : "";
            e.location = c.getString(PROJECTION_LOCATION_INDEX);
            e.description = c.getString(PROJECTION_DESCRIPTION_INDEX);
            e.allDay = c.getInt(PROJECTION_ALL_DAY_INDEX) != 0;
            e.color = c.isNull(PROJECTION_DISPLAY_COLOR_INDEX) ? noColor
                    : Utils.getDisplayColorFromColor(c.getInt(PROJECTION_DISPLAY_COLOR_INDEX));
            e.selfAttendeeStatus = c.getInt(PROJECTION_SELF_ATTENDEE_STATUS_INDEX);
            e.intenal_dataType = dataType;
            events.add(e);
        }
    }
}
