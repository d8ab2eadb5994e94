// Stand-in for the UT analytics SDK (not served). Nothing is uploaded: the default tracker keeps
// the hits it is given in memory (and writes them to the log when the app enables UT logging).
package com.ut.mini;

import android.app.Application;

public class UTAnalytics {

    private static final UTAnalytics instance = new UTAnalytics();

    private final UTTracker defaultTracker = new UTTracker();

    public static UTAnalytics getInstance() {
        return instance;
    }

    public void setAppApplicationInstance(Application application, IUTApplication utApplication) {
        defaultTracker.setAppInfo(utApplication.getUTAppVersion(), utApplication.getUTChannel(),
                utApplication.isUTLogEnable());
    }

    public UTTracker getDefaultTracker() {
        return defaultTracker;
    }
}
