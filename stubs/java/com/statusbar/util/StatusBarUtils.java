// Stand-in for a private status-bar utility library (com.statusbar, not served by any registry):
// the status bar's height from the system dimension.
package com.statusbar.util;

import android.content.Context;
import android.content.res.Resources;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
