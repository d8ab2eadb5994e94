// Stand-in for the phone-number sign-in SDK (not served): what a cached pre-login result is tied
// to (this device build), so a cache from another build can be told apart.
package com.mobile.auth.gatewayauth.utils;

import android.os.Build;

public class ValidDataUtils {

    public static String getValidData() {
        return Build.FINGERPRINT;
    }
}
