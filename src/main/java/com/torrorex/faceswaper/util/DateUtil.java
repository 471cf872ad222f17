/*
 * Formats dates in Locale.US, so the digits stay ASCII whatever the device language. The device's
 * default time zone decides the day. A new formatter is made per call, so no instance is shared
 * between threads.
 */
package com.torrorex.faceswaper.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** The day of the date, as yyyy-MM-dd: the key of the once-a-day counters. */
    public static String format(Date date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
