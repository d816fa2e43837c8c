// Stand-in for the device Calendar app's event details screen: shows the event its data URI names.
package com.android.calendar;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Formatter;
import java.util.TimeZone;

public class EventInfoActivity extends Activity {
    private static final String[] PROJECTION = {
            Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only title, time range and location as plain text; the device Calendar app's event
        // screen shows more and offers actions such as edit and delete.
        TextView text = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        setContentView(text);

        String title = null, location = null;
        long begin = 0, end = 0;
        boolean allDay = false;
        Uri uri = getIntent().getData();
        Cursor c = uri == null ? null : getContentResolver().query(uri, PROJECTION, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                title = c.getString(0);
                begin = c.getLong(1);
                end = c.isNull(2) ? begin : c.getLong(2);
                allDay = c.getInt(3) != 0;
                location = c.getString(4);
            }
            c.close();
        }
        begin = getIntent().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
        end = getIntent().getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);

        StringBuilder sb = new StringBuilder(title == null ? "" : title).append('\n');
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | (allDay ? 0 : DateUtils.FORMAT_SHOW_TIME);
        DateUtils.formatDateRange(this, new Formatter(sb), begin, end, flags,
                allDay ? "UTC" : TimeZone.getDefault().getID());
        if (!TextUtils.isEmpty(location)) sb.append('\n').append(location);
        text.setText(sb);
    }
}
