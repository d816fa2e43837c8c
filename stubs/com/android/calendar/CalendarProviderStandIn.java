// Stand-in for the device's Calendar Provider (authority com.android.calendar), registered in Robolectric.
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps Calendars, Colors, Events and CalendarAlerts in an in-memory SQLite database. Instances
 * are single (non-repeating) events; their days and minutes are computed when an event is
 * written, in the device's zone or in UTC for all-day events.
 */
public class CalendarProviderStandIn extends ContentProvider {
    private static final int CALENDARS = 0, COLORS = 1, EVENTS = 2, ALERTS = 3, INSTANCES = 4, ID = 10;
    private static final String[] TABLES = {"Calendars", "Colors", "Events", "CalendarAlerts"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "calendars/#", CALENDARS + ID);
        MATCHER.addURI(a, "colors", COLORS);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENTS + ID);
        MATCHER.addURI(a, "calendar_alerts", ALERTS);
        MATCHER.addURI(a, "calendar_alerts/#", ALERTS + ID);
        // Only the whenbyday form of instances is matched. The platform provider also serves
        // Instances.CONTENT_URI (instances/when) and the instance search URIs, which throw Unknown
        // URI here.
        MATCHER.addURI(a, "instances/whenbyday/#/#", INSTANCES);
    }
    /**
     * The Instances view gives one row per event and ignores rrule, so a repeating event appears
     * once, at dtstart. The platform provider instead expands recurrences into separate instances.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                    + " calendar_color_index TEXT, calendar_access_level INTEGER DEFAULT 700,"
                    + " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER DEFAULT 1,"
                    + " calendar_location TEXT, calendar_timezone TEXT, ownerAccount TEXT,"
                    + " allowedAttendeeTypes TEXT, allowedReminders TEXT, allowedAvailability TEXT,"
                    + " isPrimary INTEGER)",
            "CREATE TABLE Colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                    + " account_type TEXT, data TEXT, color_type INTEGER, color_index TEXT, color INTEGER)",
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                    + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                    + " duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                    + " eventColor INTEGER, eventColor_index TEXT, rrule TEXT, hasAlarm INTEGER DEFAULT 0,"
                    + " eventStatus INTEGER, availability INTEGER DEFAULT 0, accessLevel INTEGER DEFAULT 0,"
                    + " organizer TEXT, selfAttendeeStatus INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0,"
                    + " hasAttendeeData INTEGER DEFAULT 0,"
                    + " startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)",
            "CREATE TABLE CalendarAlerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                    + " \"begin\" INTEGER, \"end\" INTEGER, alarmTime INTEGER, creationTime INTEGER DEFAULT 0,"
                    + " receivedTime INTEGER DEFAULT 0, notifyTime INTEGER DEFAULT 0, state INTEGER DEFAULT 0,"
                    + " minutes INTEGER)",
            "CREATE VIEW Instances AS SELECT e.*, e._id AS event_id, e.dtstart AS \"begin\","
                    + " COALESCE(e.dtend, e.dtstart) AS \"end\", COALESCE(e.eventColor, c.calendar_color) AS displayColor,"
                    + " c.calendar_color, c.calendar_color_index, c.visible, c.calendar_displayName,"
                    + " c.calendar_access_level, c.calendar_timezone, c.ownerAccount, c.account_name, c.account_type"
                    + " FROM Events e JOIN Calendars c ON c._id = e.calendar_id",
            "CREATE VIEW Alerts AS SELECT a.*, e.title, e.eventLocation, e.description, e.allDay,"
                    + " e.selfAttendeeStatus, e.calendar_id, e.dtstart, e.dtend, e.eventColor, e.hasAlarm,"
                    + " e.eventStatus, e.organizer, c.calendar_color, c.visible,"
                    + " COALESCE(e.eventColor, c.calendar_color) AS displayColor"
                    + " FROM CalendarAlerts a JOIN Events e ON e._id = a.event_id JOIN Calendars c ON c._id = e.calendar_id",
    };
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so calendars and events last only as long as
        // the process, unlike the device provider's stored data.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * No calendar permission is checked here, unlike the platform provider, which needs
     * READ_CALENDAR for queries and WRITE_CALENDAR for changes.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        List<String> args = new ArrayList<>();
        String where = where(code, uri, selection, selectionArgs, args);
        String source = code == INSTANCES ? "Instances" : code % ID == ALERTS ? "Alerts" : TABLES[code % ID];
        Cursor c = mHelper.getReadableDatabase().query(source, projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code >= INSTANCES) throw new IllegalArgumentException("Cannot insert into " + uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id = db.insertOrThrow(TABLES[code], null, values);
        if (code == EVENTS) computeDays(db, "_id=?", new String[] {Long.toString(id)});
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == INSTANCES) throw new IllegalArgumentException("Cannot update " + uri);
        List<String> args = new ArrayList<>();
        String where = where(code, uri, selection, selectionArgs, args);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = db.update(TABLES[code % ID], values, where, args.toArray(new String[0]));
        if (code % ID == EVENTS) computeDays(db, null, null);
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == INSTANCES) throw new IllegalArgumentException("Cannot delete " + uri);
        List<String> args = new ArrayList<>();
        String where = where(code, uri, selection, selectionArgs, args);
        int count = mHelper.getWritableDatabase().delete(TABLES[code % ID], where, args.toArray(new String[0]));
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the platform provider, which reports MIME types for
        // its event and instance URIs.
        return null;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** Puts the URI's own condition (row id or Julian day range) before the caller's selection. */
    private static String where(int code, Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> segments = uri.getPathSegments();
        String own = null;
        if (code >= ID) {
            own = "_id=?";
            args.add(segments.get(1));
        } else if (code == INSTANCES) {
            own = "startDay<=? AND endDay>=?";
            args.add(segments.get(3));
            args.add(segments.get(2));
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        if (TextUtils.isEmpty(selection)) return own;
        return own == null ? selection : own + " AND (" + selection + ")";
    }

    /** Stores the Julian start and end day and minute of the matching events. */
    private static void computeDays(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query("Events", new String[] {"_id", "dtstart", "dtend", "allDay"}, where, args,
                null, null, null);
        while (c.moveToNext()) {
            long start = c.getLong(1);
            long end = c.isNull(2) ? start : c.getLong(2);
            TimeZone zone = c.getInt(3) != 0 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
            start += zone.getOffset(start);
            end += zone.getOffset(end);
            long day = 86400000L;
            int startDay = (int) (Math.floorDiv(start, day) + 2440588);
            int endDay = (int) (Math.floorDiv(end, day) + 2440588);
            int endMinute = (int) (Math.floorMod(end, day) / 60000);
            // An end at midnight is the previous day's minute 1440, unless that makes it end before it starts.
            if (endMinute == 0 && endDay > startDay) {
                endMinute = 1440;
                endDay--;
            }
            ContentValues v = new ContentValues();
            v.put("startDay", startDay);
            v.put("endDay", endDay);
            v.put("startMinute", (int) (Math.floorMod(start, day) / 60000));
            v.put("endMinute", endMinute);
            db.update("Events", v, "_id=?", new String[] {c.getString(0)});
        }
        c.close();
    }

    private void notifyChange(Uri uri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        resolver.notifyChange(CalendarContract.Instances.CONTENT_BY_DAY_URI, null);
    }
}
