// Stand-in for the phone-number sign-in SDK (not served): its debug log, written only in debug mode.
package com.mobile.auth.gatewayauth.utils;

import android.util.Log;

public class LogUtils {

    private static volatile boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void d(String message) {
        if (debug) {
            Log.d("PhoneNumberAuth", message);
        }
    }
}
