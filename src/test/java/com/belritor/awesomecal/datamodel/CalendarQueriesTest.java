/*
 * Checks that the calendar and colour queries read rows from the Android calendar provider, using
 * the app and calendarId that the test inherits from AppTestBase. The test first inserts three
 * calendars and three colours through the app's content resolver. It then checks the order,
 * visibility, filtering, colours and keys that the two query methods return. Last, it denies the
 * read-calendar permission and expects both queries to return empty lists rather than fail.
 */
package com.belritor.awesomecal.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;

import androidx.core.content.ContextCompat;

import com.belritor.awesomecal.AppTestBase;
import com.belritor.awesomecal.R;
import com.belritor.awesomecal.utils.Utils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CalendarQueriesTest extends AppTestBase {
    @Test
    public void calendarsAndColoursComeFromTheProviderOnlyWithReadPermission() {
        // Home is not added here: it is the calendar whose id the base class holds in calendarId,
        // which is why four names are expected below.
        addCalendar("Birthdays", Calendars.CAL_ACCESS_READ, 1);
        addCalendar("Archive", Calendars.CAL_ACCESS_OWNER, 0);
        addCalendar("Alpha", Calendars.CAL_ACCESS_CONTRIBUTOR, 1);
        addColor(Colors.TYPE_EVENT, "e1", 0xff00aa00);
        addColor(Colors.TYPE_CALENDAR, "c1", 0xffaa0000);
        addColor(Colors.TYPE_EVENT, "e2", 0xff0000aa);

        // The result is sorted by display name (Alpha, Archive, Birthdays, Home), not by insertion
        // order.
        List<CalendarCalendar> all = CalendarCalendar.getAllCalendars(app, false);
        assertEquals("[Alpha, Archive, Birthdays, Home]", names(all).toString());
        // Alpha was inserted without a colour, so the query gives it the app's event_no_color
        // resource.
        assertEquals(ContextCompat.getColor(app, R.color.event_no_color), all.get(0).color);
        // Archive was inserted with VISIBLE 0; with the flag false it is still returned, but
        // marked not visible.
        assertFalse(all.get(1).isVisible);
        CalendarCalendar home = all.get(3);
        assertEquals(calendarId, home.id);
        // Home's stored colour 0xff3366cc is passed through Utils.getDisplayColorFromColor before
        // it is returned.
        assertEquals(Utils.getDisplayColorFromColor(0xff3366cc), home.color);
        // With true, Birthdays (read access only) and Archive (owner access but hidden) both drop
        // out, leaving Alpha and Home.
        assertEquals("[Alpha, Home]", names(CalendarCalendar.getAllCalendars(app, true)).toString());

        // True selects calendar-type colours, so only c1 of the three inserted rows comes back.
        List<CalendarColor> calendarColors = CalendarColor.getAllColors(app, true);
        assertEquals(1, calendarColors.size());
        assertEquals("c1", calendarColors.get(0).colorKey);
        assertTrue(calendarColors.get(0).isForCalendar);
        assertEquals(Utils.getDisplayColorFromColor(0xffaa0000), calendarColors.get(0).color);
        // False selects event-type colours: e1 and e2, in the order they were inserted.
        List<CalendarColor> eventColors = CalendarColor.getAllColors(app, false);
        assertEquals(2, eventColors.size());
        assertEquals("e1", eventColors.get(0).colorKey);
        assertEquals("e2", eventColors.get(1).colorKey);
        assertFalse(eventColors.get(1).isForCalendar);

        // Robolectric's shadow application revokes READ_CALENDAR, so from here both queries must
        // return empty lists.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR);
        assertTrue(CalendarCalendar.getAllCalendars(app, false).isEmpty());
        assertTrue(CalendarColor.getAllColors(app, false).isEmpty());
    }

    /**
     * Sets only a name, an access level and a visible flag (1 shown, 0 hidden); no colour is
     * stored, so the query falls back to a default.
     */
    private void addCalendar(String name, int accessLevel, int visible) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        calendar.put(Calendars.VISIBLE, visible);
        app.getContentResolver().insert(Calendars.CONTENT_URI, calendar);
    }

    /**
     * The type decides which query returns the row: calendar colours for getAllColors(app, true),
     * event colours for false.
     */
    private void addColor(int type, String key, int color) {
        ContentValues values = new ContentValues();
        values.put(Colors.COLOR_TYPE, type);
        values.put(Colors.COLOR_KEY, key);
        values.put(Colors.COLOR, color);
        app.getContentResolver().insert(Colors.CONTENT_URI, values);
    }

    /**
     * Collects display names in list order, so a whole ordering can be compared as one string.
     */
    private static List<String> names(List<CalendarCalendar> calendars) {
        List<String> names = new ArrayList<>();
        for (CalendarCalendar calendar : calendars) names.add(calendar.displayName);
        return names;
    }
}
