package com.belritor.awesomecal.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.Date;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

/**
 * Small static helpers for colors, dates, sizes and permissions.
 */
public class Utils {
    /**
     * Part of the event color kept in a declined event's color, the rest is white.
     */
    private static final float DECLINED_COLOR_KEEP = 0.4f;

    /**
     * Calendar provider colors are stored as the account sets them; like the platform calendar
     * app, they are shown a bit more saturated and darker, and always opaque.
     */
    public static int getDisplayColorFromColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * 1.3f, 1.0f);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * The color faded toward white, for events the user declined.
     */
    public static int getDeclinedColorFromColor(int color) {
        return ColorUtils.blendARGB(color, Color.WHITE, 1f - DECLINED_COLOR_KEEP);
    }

    public static int getLightenColor(int color) {
        return ColorUtils.blendARGB(color, Color.WHITE, 0.4f);
    }

    public static int getDarkenColor(int color) {
        return ColorUtils.blendARGB(color, Color.BLACK, 0.2f);
    }

    /**
     * The date's instant in the device's default zone.
     */
    public static LocalDateTime getLocalDateTimeOf(Date date) {
        return LocalDateTime.ofInstant(DateTimeUtils.toInstant(date), ZoneId.systemDefault());
    }

    /**
     * The inverse of getLocalDateTimeOf: the local date and time read in the default zone.
     */
    public static Date getDateOf(LocalDateTime localDateTime) {
        return DateTimeUtils.toDate(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Converts dp to whole pixels with the system display density, rounding to nearest.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * True only when both READ_CALENDAR and WRITE_CALENDAR are granted. A null context (a
     * fragment not attached) gives false.
     */
    public static boolean haveCalendarReadWritePermissions(Context context) {
        return context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Screens of the large size class or above count as tablets.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The seven days of the week in order, starting with first.
     */
    public static DayOfWeek[] getWeekDaySimbolsStartWith(DayOfWeek first) {
        DayOfWeek[] days = new DayOfWeek[7];
        for (int i = 0; i < days.length; i++)
            days[i] = first.plus(i);
        return days;
    }
}
