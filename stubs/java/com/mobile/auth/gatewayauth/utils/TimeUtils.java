// Stand-in for the phone-number sign-in SDK (not served): the same times as TimeUtil, under the
// names the telecom helper uses.
package com.mobile.auth.gatewayauth.utils;

public class TimeUtils {

    public static String now() {
        return TimeUtil.getCurrentTime();
    }

    public static long toMillis(String time) {
        return TimeUtil.parseTime(time);
    }
}
