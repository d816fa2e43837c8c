/*
 * Loads the calendar provider's color palette from its Colors table. getAllColors checks
 * READ_CALENDAR, selects either calendar colors or event colors, and builds one object per row
 * with generateColorFromCursor. Without the permission it returns an empty list. The index
 * constants must match the order of COLOR_PROJECTION.
 */
package com.belritor.awesomecal.datamodel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CalendarColor {
    public long id;
    public boolean isForCalendar;
    public String colorKey;
    public int color;

    /**
     * Positions in COLOR_PROJECTION; changing the array order requires changing these.
     */
    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_COLOR_INDEX = 1;
    private static final int PROJECTION_COLOR_TYPE_INDEX = 2;
    private static final int PROJECTION_COLOR_KEY_INDEX = 3;


    public static final String[] COLOR_PROJECTION = new String[]{
            CalendarContract.Colors._ID,
            CalendarContract.Colors.COLOR,
            CalendarContract.Colors.COLOR_TYPE,
            CalendarContract.Colors.COLOR_KEY,
    };

    /**
     * The selection embeds the numeric type constant as text, so no selection arguments are
     * needed.
     */
    public static final String WHERE_CALENDARS_COLOR = CalendarContract.Colors.COLOR_TYPE + "="
            + Integer.toString(CalendarContract.Colors.TYPE_CALENDAR);

    public static final String WHERE_EVENTS_COLOR = CalendarContract.Colors.COLOR_TYPE + "="
            + Integer.toString(CalendarContract.Colors.TYPE_EVENT);


    public static CalendarColor generateColorFromCursor(Context context, Cursor cursor){
        CalendarColor color = new CalendarColor();

        color.id = cursor.getLong(PROJECTION_ID_INDEX);
        // Rows from getAllColors are already filtered by type, so this flag matches the
        // forCalendars argument used for the query.
        color.isForCalendar = cursor.getInt(PROJECTION_COLOR_TYPE_INDEX) == CalendarContract.Colors.TYPE_CALENDAR;
        color.colorKey = cursor.getString(PROJECTION_COLOR_KEY_INDEX);

        // A null color column falls back to the event_no_color resource; a stored color goes
        // through Utils.getDisplayColorFromColor.
        if (!cursor.isNull(PROJECTION_COLOR_INDEX)){
            color.color = Utils.getDisplayColorFromColor(cursor.getInt(PROJECTION_COLOR_INDEX));
        }
        else{
            color.color = ContextCompat.getColor(context, R.color.event_no_color);
        }

        return color;
    }

    public static List<CalendarColor> getAllColors(Context context, boolean forCalendars){
        List<CalendarColor> colors = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED){
            // forCalendars chooses exactly one of the two type filters, so calendar colors and
            // event colors never appear in the same list.
            String where = forCalendars ? WHERE_CALENDARS_COLOR : WHERE_EVENTS_COLOR;
            // No sort order is passed, so rows come back in whatever order the provider gives.
            Cursor cursor = context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI, COLOR_PROJECTION,
                    where,null,null);

            while (cursor.moveToNext()){
                CalendarColor color = generateColorFromCursor(context, cursor);
                colors.add(color);
            }

            cursor.close();
        }

        return colors;
    }
}
