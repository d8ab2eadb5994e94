/*
 * Follows whether the app is in the foreground by listening to ActivityManager and tells Messenger
 * about every switch. It also sends one app_launch hit through UTAnalytics on the first foreground
 * of each launch. The isFirstForeground flag links the two callbacks: onForeground clears it after
 * the launch check, and onBackground sets it again only when the activity going to the background
 * is finishing, so the next return counts as a new launch.
 */
package com.weltezo.android.manager;

import android.app.Activity;
import android.app.Application;

import com.weltezo.android.message.service.Messenger;
import com.melbelio.easylib.manager.ActivityManager;
import com.ut.mini.UTAnalytics;
import com.ut.mini.internal.UTOriginalCustomHitBuilder;

import java.util.HashMap;

/**
 * 这里检测APP在前后台的状态
 */
public class AppForegroundTracker implements ActivityManager.ForegroundListener {
    private static AppForegroundTracker instance;
    private boolean isFirstForeground = true;

    private AppForegroundTracker() {

    }

    public static AppForegroundTracker getInstance() {
        if (instance == null) {
            instance = new AppForegroundTracker();
        }

        return instance;
    }

    /**
     * Hooks ActivityManager into the application first, then adds this tracker as one of its
     * foreground listeners.
     */
    public void register(Application app) {
        ActivityManager.getInstance().register(app);
        ActivityManager.getInstance().addForegroundListener(this);
    }


    @Override
    public void onForeground(Activity activity) {
        // Example: on a cold start the flag is true, so the event is sent and the flag becomes
        // false. Pressing home and coming back sends nothing, because the activity that went to
        // the background was not finishing.
        sendAppLaunchEvent(isFirstForeground);
        isFirstForeground = false;

        //用户回到前台
        Messenger.getInstance().setAppInForeground(true);
    }

    @Override
    public void onBackground(Activity activity) {
        //退出application时,退出activity是finish状态
        if (activity != null && activity.isFinishing()) {
            isFirstForeground = true;
        }

        //用户切到后台
        Messenger.getInstance().setAppInForeground(false);
    }

    private void sendAppLaunchEvent(boolean isFirstLaunch) {
        if (isFirstLaunch) {
            HashMap<String, String> pdfData = new HashMap<>();
            UTOriginalCustomHitBuilder builder = new UTOriginalCustomHitBuilder("", 1012, "app_launch", "", "", pdfData);
            UTAnalytics.getInstance().getDefaultTracker().send(builder.build());
        }
    }
}
