/*
 * Wraps a lazily created single `PhoneNumberAuthHelper` for one-tap phone login over the cellular
 * network. Construction sets debug mode outside release builds and checks the auth environment
 * into `initResult`, but only when READ_PHONE_STATE is granted. `preLogin` repeats that check if
 * it has not succeeded and, when cellular auth is possible, starts a pre-login. `openQuickLogin`
 * builds a `LoginActivity` intent and asks the helper for the login phone through a main-thread
 * call, running a fallback on failure.
 */
package com.weltezo.android.module.user.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.InitResult;
import com.weltezo.android.manager.UserManager;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.functions.Action;

import pub.devrel.easypermissions.EasyPermissions;

public class QuickLoginHelper {
    private PhoneNumberAuthHelper authHelper;
    /**
     * Null means the environment check has not run, for example because permission was missing;
     * every reader treats null as cellular auth being unavailable.
     */
    private InitResult initResult;
    /**
     * This listener only logs token results.
     */
    private TokenResultListener tokenListener;
    private static QuickLoginHelper instance;

    /**
     * The lock is taken only while no instance exists; the inner check stops two racing threads
     * from both constructing one.
     */
    public static QuickLoginHelper getInstance() {
        if (null == instance) {
            synchronized (QuickLoginHelper.class) {
                if (null == instance) {
                    instance = new QuickLoginHelper();
                }
            }
        }
        return instance;
    }

    private QuickLoginHelper() {
        // The application context is used, so the helper is not bound to any activity.
        initAuthHelper(AppGlobals.getAppContext());
    }

    private void initAuthHelper(Context context) {
        AppLogger.log("init...");
        tokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                AppLogger.log("onTokenSuccess");
            }

            @Override
            public void onTokenFailed(String s) {
                Log.e("onTokenFailed: %s", s);
            }
        };
        authHelper = PhoneNumberAuthHelper.getInstance(context);
        authHelper.setDebugMode(!AppGlobals.isRelease());
        // Without the permission the check is skipped and `initResult` stays null.
        if (EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            initResult = authHelper.checkAuthEnvEnable();
        }

        AppLogger.log("mAutInitResult = %s", initResult);

        if (null != initResult && !initResult.isCan4GAuth()) {
            AppLogger.log("请开启移动网络后重试！");
        }
    }

    public void preLogin() {
        // Logged-in users need no pre-login, so nothing is checked.
        if (UserManager.getInstance().isLoggedIn()) {
            return;
        }
        // Retries the environment check, which covers permission granted after construction.
        if (initResult == null && EasyPermissions.hasPermissions(AppGlobals.getAppContext(), Manifest.permission.READ_PHONE_STATE)) {
            initResult = authHelper.checkAuthEnvEnable();
        }

        if (null != initResult && initResult.isCan4GAuth()) {
            AppLogger.log("preLogin start");
            // The listener only logs the outcome; nothing from pre-login is stored here.
            authHelper.preLogin(30, new PreLoginResultListener() {
                @Override
                public void onTokenSuccess(String vendor) {
                    AppLogger.log("onTokenSuccess vendor = %s", vendor);
                }

                @Override
                public void onTokenFailed(String vendor, String ret) {
                    AppLogger.logError("vendor = %s,ret = %s", vendor, ret);
                }
            });
        }
    }

    public boolean canUseCellularAuth() {
        return null != initResult && initResult.isCan4GAuth();
    }

    public void openQuickLogin(Context context, @Nullable Action fallback) {
        AppLogger.log("openQuickLoginActivity");
        Intent intent = new Intent(context, LoginActivity.class);
        // These extras are carried into the intent handed to `getLoginPhone`; their handling is
        // not done in this class.
        intent.putExtra("extra_ali_phone_quick_login", true);
        intent.putExtra("isForResult", true);
        intent.putExtra("requestCode", 1234);
        intent.putExtra("enterAnim", android.R.anim.fade_in);
        intent.putExtra("exitAnim", android.R.anim.fade_out);
        AppGlobals.runOnMainThreadNow(() -> startLoginPhone(context, intent, fallback));
    }

    private void startLoginPhone(Context context, Intent intent, @Nullable Action fallback) {
        AppLogger.log("start  openQuickLoginActivity");
        // Success only logs; on failure the nullable `fallback` runs so the caller can switch to
        // another login path.
        authHelper.getLoginPhone(context, 1000, intent, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                AppLogger.log("onTokenSuccess");
            }

            @Override
            public void onTokenFailed(String s) {
                AppLogger.logError("onTokenFailed: %s", s);
                if (fallback != null) {
                    fallback.run();
                }
            }
        });
    }
}
