/*
 * Reads calendars from the Android calendar provider into plain objects. getAllCalendars checks
 * the READ_CALENDAR permission, queries the Calendars table with CALENDAR_PROJECTION, and turns
 * each row into an object through generateCalendarFromCursor. The query can be limited to
 * calendars that are visible and writable. The PROJECTION_*_INDEX constants must stay aligned with
 * the order of CALENDAR_PROJECTION. The columns at positions 0 and 4 are fetched but not read.
 */
package com.belritor.awesomecal.datamodel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belritor.awesomecal.R;
import com.belritor.awesomecal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CalendarCalendar {
    public long id;
    public boolean isVisible;
    public String accountName;
    public String displayName;
    public String location;
    public int color;
    public String colorKey;
    private int accessLevel;
    public String owerAccount;


    /**
     * Each index is a position in CALENDAR_PROJECTION. For example, _ID is the sixth entry, so its
     * index is 5. Reordering the array without updating these constants makes
     * generateCalendarFromCursor read the wrong columns.
     */
    private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
    private static final int PROJECTION_COLOR_INDEX = 6;
    private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
    private static final int PROJECTION_LOCATION_INDEX = 3;
    private static final int PROJECTION_CALENDAR_ID_INDEX = 5;
    private static final int PROJECTION_VISIBLE_INDEX = 7;
    private static final int PROJECTION_COLORKEY_INDEX= 8;
    private static final int PROJECTION_CALENDAR_ACCESS_LEVEL_INDEX = 9;
    private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 10;

    /**
     * The order of this array fixes the index constants above. getAllCalendars passes this exact
     * array, and generateCalendarFromCursor assumes it.
     */
    public static final String[] CALENDAR_PROJECTION = new String[] {
            CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.CALENDAR_LOCATION,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.CALENDAR_COLOR_KEY,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.OWNER_ACCOUNT,
    };

    private static final String CALENDARS_WHERE_VISIBLE = CalendarContract.Calendars.VISIBLE + "=1";
    /**
     * The access-level constants increase with privilege, so ">= contributor" admits contributor,
     * editor, owner and root. These are the same four levels that canAddEventTo accepts.
     */
    private static final String CALENDARS_WHERE_WRITEABLE = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
            + ">=" + CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR;
    /**
     * Used as the selection only when getAllCalendars is called with writableVisible set to true.
     */
    public static final String CALENDARS_WHERE_WRITEABLE_VISIBLE = CALENDARS_WHERE_WRITEABLE + " AND " + CALENDARS_WHERE_VISIBLE;


    /**
     * True only for the four levels that CALENDARS_WHERE_WRITEABLE also admits. Lower levels, such
     * as read or freebusy, give false. So does an object built without a cursor, because its
     * accessLevel stays 0.
     */
    public boolean canAddEventTo(){
        return (accessLevel == CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR
                || accessLevel == CalendarContract.Calendars.CAL_ACCESS_ROOT
                || accessLevel == CalendarContract.Calendars.CAL_ACCESS_OWNER
                || accessLevel == CalendarContract.Calendars.CAL_ACCESS_EDITOR);
    }


    /**
     * Treats a calendar as primary when its owner account string equals the account it belongs to.
     */
    public boolean isPrimaryCalendar(){
        return owerAccount.equals(accountName);
    }

    /**
     * Reads only the row the cursor currently points at; the caller moves the cursor. The cursor
     * must come from a query that used CALENDAR_PROJECTION.
     */
    public static CalendarCalendar generateCalendarFromCursor(Context context, Cursor cursor){
        CalendarCalendar calendar = new CalendarCalendar();
        calendar.id = cursor.getLong(PROJECTION_CALENDAR_ID_INDEX);
        calendar.accountName = cursor.getString(PROJECTION_ACCOUNT_NAME_INDEX);
        calendar.displayName = cursor.getString(PROJECTION_DISPLAY_NAME_INDEX);
        calendar.location = cursor.getString(PROJECTION_LOCATION_INDEX);
        // A stored color goes through Utils.getDisplayColorFromColor. A null color column falls
        // back to the app's event_no_color resource, so color is always set.
        if (!cursor.isNull(PROJECTION_COLOR_INDEX)){
            calendar.color = Utils.getDisplayColorFromColor(cursor.getInt(PROJECTION_COLOR_INDEX));
        }
        else{
            calendar.color = ContextCompat.getColor(context, R.color.event_no_color);
        }
        // VISIBLE is stored as an integer, and only 1 counts as visible.
        calendar.isVisible = cursor.getInt(PROJECTION_VISIBLE_INDEX) == 1;
        calendar.colorKey = cursor.getString(PROJECTION_COLORKEY_INDEX);
        calendar.accessLevel = cursor.getInt(PROJECTION_CALENDAR_ACCESS_LEVEL_INDEX);

        calendar.owerAccount = cursor.getString(PROJECTION_OWNER_ACCOUNT_INDEX);

        return calendar;
    }

    public static List<CalendarCalendar> getAllCalendars(Context context, boolean writableVisible){
        List<CalendarCalendar> cals = new ArrayList<>();

        // Without the permission, no query runs and the method returns an empty list.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED){
            // A null selection returns every calendar, whatever its visibility or access level.
            String where = null;
            if (writableVisible){
                where = CALENDARS_WHERE_WRITEABLE_VISIBLE;
            }

            // Rows come back sorted by display name, so the list keeps that order.
            Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, CALENDAR_PROJECTION,
                    where, null, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            while (cursor.moveToNext()){
                CalendarCalendar cal = generateCalendarFromCursor(context, cursor);
                cals.add(cal);
                Log.d("cal",cal.displayName+","+cal.accountName+"(" + cal.accessLevel + ")");

            }

            // The cursor is closed once every row has been copied, since the returned objects hold
            // no reference to it.
            cursor.close();
        }

        return cals;
    }
}
