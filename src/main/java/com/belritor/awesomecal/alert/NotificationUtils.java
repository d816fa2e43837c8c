package com.belritor.awesomecal.alert;

import android.app.Notification;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Sets alert behaviour directly on a built Notification. On API 26+ the channel's settings govern
 * sound, vibration and lights instead.
 */
public class NotificationUtils {
    /**
     * Adds alert settings for a calendar alert notification.
     *
     * @param n the notification to add options to
     * @param quietUpdate if true do not show alerts since this is an update of an
     *   existing notification
     * @param tickerText ticker text to show, if not empty
     * @param doVibrate if true, vibrate
     * @param ringtone sound to play, or none if empty
     * @param doPopup flash the notification light
     */
    static void addNotificationOptions(Notification n, boolean quietUpdate, String tickerText,
                                               boolean doVibrate, String ringtone, boolean doPopup) {
        // Flash light
        if (doPopup) {
            // Flags and defaults are ORed in, so existing bits are kept.
            n.flags |= Notification.FLAG_SHOW_LIGHTS;
            n.defaults |= Notification.DEFAULT_LIGHTS;
        }

        // Ticker, vibrate and sound only when this is not a quiet update
        if (!quietUpdate) {
            if (!TextUtils.isEmpty(tickerText)) {
                n.tickerText = tickerText;
            }
            if (doVibrate) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // An empty ringtone sets sound to null, silencing any sound set earlier.
            n.sound = TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
        }
    }
}
