// Stand-in for the phone-number sign-in SDK (not served): the device model sent with a request.
package com.mobile.auth.gatewayauth.utils;

import android.os.Build;

public class DeviceUtils {

    public static String getDeviceType() {
        return Build.MODEL;
    }
}
