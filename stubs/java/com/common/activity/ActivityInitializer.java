// Stand-in for a private activity utility library (com.common.activity, not served by any
// registry). Its effect cannot be told from the one caller (BaseActivity.onCreate, before
// setContentView), so the stand-in changes nothing on the activity.
package com.common.activity;

import android.app.Activity;

public final class ActivityInitializer {

    private ActivityInitializer() {
    }

    public static void init(Activity activity) {
    }
}
