// Stand-in for the phone-number sign-in SDK (not served): request times as text and back.
package com.mobile.auth.gatewayauth.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String getCurrentTime() {
        return new SimpleDateFormat(PATTERN, Locale.US).format(new Date());
    }

    /** Milliseconds of a time from getCurrentTime; 0 when there is none. */
    public static long parseTime(String time) {
        if (time == null) {
            return 0;
        }
        try {
            return new SimpleDateFormat(PATTERN, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
