/*
 * Reads this app's version code and name from PackageManager and caches each in a static field, so
 * later calls skip the lookup.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class PackageInfoUtil {

    private static int versionCode;
    private static String versionName;

    public static int getVersionCode(Context context) {
        // Zero means not yet loaded; if the lookup throws, zero is returned and the next call
        // tries again.
        if (versionCode != 0) {
            return versionCode;
        }
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        // Null plays the same not-loaded role for the name.
        if (versionName != null) {
            return versionName;
        }
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
