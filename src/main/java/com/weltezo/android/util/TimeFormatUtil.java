/*
 * Turns millisecond durations and epoch-millisecond timestamps into display strings; the timestamp
 * formatters return an empty string for 0 and compare against the start of today and of the
 * current year in the default time zone, using Joda-Time.
 */
package com.weltezo.android.util;

import java.util.Locale;

import org.joda.time.DateTime;

public class TimeFormatUtil {

    public static String formatDuration(long duration) {
        // Only durations strictly longer than an hour get an hour field: 3,725,000 ms gives "
        // 1:02:05", while exactly 3,600,000 ms gives "60:00"; %2d pads a single digit with a
        // space.
        if (duration > 3600 * 1000) {
            return String.format("%2d:%02d:%02d",
                    duration / (3600 * 1000),
                    (duration % (3600 * 1000)) / (60 * 1000),
                    (duration % (60 * 1000)) / 1000);
        }
        return String.format("%2d:%02d",
                duration / (60 * 1000),
                (duration % (60 * 1000)) / 1000);
    }

    public static String formatSeconds(long duration) {
        // Rounds up to whole seconds, so 1,001 ms gives "2s".
        return String.format("%ds", (int)Math.ceil(duration / 1000.0));
    }

    public static String formatMinutesSeconds(long duration) {
        // Truncates to whole seconds first; 125,000 ms gives "02:05", and minutes are not capped
        // at 59.
        duration = duration / 1000;
        return String.format("%02d:%02d", duration / 60, (duration % 60));
    }

    public static String formatRelativeTime(long ts) {
        if (ts == 0) {
            return "";
        }
        long offset = System.currentTimeMillis() - ts;
        // A future timestamp gives a negative offset and also lands here.
        if (offset < 600_000L) { // 10min
            return "\u521a\u521a";
        }
        if (offset < 3600_000L) { // 1h
            return (offset / 60_000L) + "\u5206\u949f\u524d";
        }

        DateTime dt = new DateTime(ts);

        // Anything older than an hour but still today falls through to the whole-hours label at
        // the end.
        DateTime now = new DateTime().withTimeAtStartOfDay();
        if (dt.isBefore(now)) {
            // Start of yesterday; a timestamp exactly at that instant is not after it, so it gets
            // one of the dated formats.
            DateTime last = now.minusDays(1);
            // yesterday
            if (dt.isAfter(last)) {
                return dt.toString("\u6628\u5929HH:mm");
            }
            DateTime thisYear = now.withDayOfYear(1);
            if (dt.isBefore(thisYear)) {
                return dt.toString("yyyy-M-d HH:mm");
            } else {
                return dt.toString("M-d HH:mm");
            }
        }
        return  offset / 3600_000L + "\u5c0f\u65f6\u524d";
    }

    public static String formatChatTime(long ts) {
        if (ts == 0) {
            return "";
        }
        DateTime dt = new DateTime(ts);

        DateTime now = new DateTime().withTimeAtStartOfDay();
        // Today or any later time shows only the clock time; older dates include the two-digit
        // year only when it differs from the current year.
        if (dt.isBefore(now)) {
            if (now.getYear() != dt.getYear()) {
                return dt.toString("yy/MM/dd");
            }
            return dt.toString("MM/dd");
        } else {
            return dt.toString("HH:mm");
        }
    }

    public static String formatDateTime(long ts) {
        if (ts == 0) {
            return "";
        }
        DateTime dt = new DateTime(ts);
        DateTime today = new DateTime().withTimeAtStartOfDay();
        if (dt.isBefore(today)) {
            DateTime thisYear = today.withDayOfYear(1);
            if (dt.isBefore(thisYear)) {
                return dt.toString("yyyy/MM/dd HH:mm");
            } else {
                return dt.toString("MM/dd HH:mm");
            }
        } else {
            return dt.toString("HH:mm");
        }
    }

    public static String formatTimeEnglish(long millSeconds) {
        // 65,000 ms gives "1:05"; the English locale keeps the digits ASCII whatever the device
        // locale is.
        long min = millSeconds / 60000;
        millSeconds = millSeconds % 60000;
        long second = millSeconds / 1000;
        return String.format(Locale.ENGLISH,
                "%1$01d:%2$02d",
                min,
                second
        );
    }
}
