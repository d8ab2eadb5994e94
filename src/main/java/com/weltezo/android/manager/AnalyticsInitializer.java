/*
 * Sets up the UT analytics SDK for the app. init first installs a LogAdapter through Logger and
 * makes two more SDK calls, then registers the Application with UTAnalytics along with a callback
 * object the SDK queries for app settings. The callback reads the version name and channel each
 * time it is asked. It reports no crash listener and turns UT logging off, while leaving the UT
 * crash handler enabled. The shared instance is created lazily and holds no state of its own.
 */
package com.weltezo.android.manager;

import android.app.Application;
import android.content.Context;

import com.alibaba.analytics.utils.Logger;
import com.weltezo.android.util.ChannelUtils;
import com.weltezo.android.util.PackageInfoUtil;
import com.draratro.android.log.AppLogger;
import com.ut.mini.IUTApplication;
import com.ut.mini.UTAnalytics;
import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.core.sign.UTSecurityThridRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;
import com.ut.mini.internal.LogAdapter;

public class AnalyticsInitializer {
    private static AnalyticsInitializer instance;

    private AnalyticsInitializer() {

    }

    /**
     * Double-checked creation: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static AnalyticsInitializer getInstance() {
        if (instance == null) {
            synchronized (AnalyticsInitializer.class) {
                if (instance == null) {
                    instance = new AnalyticsInitializer();
                }
            }
        }
        return instance;
    }

    public void init(Application app) {
        AppLogger.debug("init");

        // Kept final so the anonymous callback below can use it for the version lookup.
        final Context context = app.getApplicationContext();

        Logger.a(new LogAdapter());
        com.alibaba.analytics.a.a.c.a().b();
        com.alibaba.mtl.appmonitor.a.a();

        UTAnalytics.getInstance().setAppApplicationInstance(app,
                new IUTApplication() {
                    @Override
                    public boolean isAliyunOsSystem() {
                        return false;
                    }

                    @Override
                    public IUTCrashCaughtListner getUTCrashCraughtListener() {
                        return null;
                    }

                    @Override
                    public String getUTAppVersion() {
                        return PackageInfoUtil.getVersionName(context);
                    }

                    @Override
                    public String getUTChannel() {
                        return ChannelUtils.getChannel();
                    }

                    // Returns a new authentication object on every call, keyed with
                    // AppKeys.appKey, whose value depends on whether this is a debug build.
                    @Override
                    public IUTRequestAuthentication getUTRequestAuthInstance() {
                        return new UTSecurityThridRequestAuthentication(AppKeys.appKey, "");
                    }

                    @Override
                    public boolean isUTCrashHandlerDisable() {
                        return false;
                    }

                    @Override
                    public boolean isUTLogEnable() {
                        return false;
                    }
                });


    }
}
