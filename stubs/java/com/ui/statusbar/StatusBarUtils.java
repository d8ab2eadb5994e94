// Stand-in for a private status-bar utility library (com.ui.statusbar, not served by any
// registry): dark or light status-bar icons.
package com.ui.statusbar;

import android.app.Activity;
import android.view.View;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    public static void setDarkIcons(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        flags = dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
