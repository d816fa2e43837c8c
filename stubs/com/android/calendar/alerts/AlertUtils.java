// Stand-in for the device Calendar app's alert text helper (not part of the app's libraries).
package com.android.calendar.alerts;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

public class AlertUtils {
    /**
     * The start time in the device's zone (with the date unless today), or for an all-day event
     * its UTC date; then ", location" when a location is given.
     */
    public static String formatTimeLocation(Context context, long startMillis, boolean allDay,
            String location) {
        int flags;
        if (allDay) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_UTC;
        } else {
            flags = DateUtils.FORMAT_SHOW_TIME;
            if (!DateUtils.isToday(startMillis)) flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        String when = DateUtils.formatDateTime(context, startMillis, flags);
        return TextUtils.isEmpty(location) ? when : when + ", " + location;
    }
}
