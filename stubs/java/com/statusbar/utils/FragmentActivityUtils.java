// Stand-in for a private status-bar utility library (com.statusbar, not served by any registry):
// sets dark status-bar icons on a fragment's activity when it has one.
package com.statusbar.utils;

import android.app.Activity;
import android.view.View;

public final class FragmentActivityUtils {

    private FragmentActivityUtils() {
    }

    /** Does nothing when the activity is gone (a detached fragment) or finishing. */
    public static void trySetLightStatusBar(Activity activity, boolean light) {
        if (activity == null || activity.isFinishing() || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
