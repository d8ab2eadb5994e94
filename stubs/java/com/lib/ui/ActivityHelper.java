// Stand-in for a private UI utility library (com.lib.ui, not served by any registry). Its effect
// cannot be told from the one caller (SplashActivity.onCreate), so the stand-in changes nothing on
// the activity.
package com.lib.ui;

import android.app.Activity;

public final class ActivityHelper {

    private ActivityHelper() {
    }

    public static void attach(Activity activity) {
    }
}
