/*
 * Keeps the activity fullscreen by hiding the status and navigation bars each time its window
 * gains focus. The flags depend on the API level: immersive sticky from API 19, and low profile
 * below that. showSystemUI keeps the stable layout but drops the hide flags.
 */
package com.draratro.android.base;

import android.os.Build;
import android.view.View;

import com.melbelio.easylib.base.vm.BaseViewModel;

public class WeltezoFullScreenBaseActivity <T extends BaseViewModel> extends WeltezoBaseActivity<T> {

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus comes back after dialogs or other windows, so the hide flags are applied again
        // each time it does.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    protected void hideSystemUI() {
        // On API 19 and later, immersive sticky lets a swipe show the bars briefly before they
        // hide again. Older versions use low profile, which only dims the bars.
        int uiFlags = (Build.VERSION.SDK_INT >= 19) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
    }

    protected void showSystemUI() {
        // Drops the hide and fullscreen flags, so the bars can show again.
        int uiFlags = (Build.VERSION.SDK_INT >= 19) ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);
    }

}
