// Stand-in for the QQ open SDK's entry point (not served), with its methods under the short names
// the app's code uses. QQ is not available here: there is never a valid session, and sign-in and
// share calls answer through the listener's onError (on the main thread), as when the QQ service
// cannot be reached. No token or user is ever made up; a token and open id the app sets are kept.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Tencent {

    private static final int ERROR_UNAVAILABLE = -1;

    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** isSessionValid */
    public boolean a() {
        return accessToken != null && openId != null && expiresAt > System.currentTimeMillis();
    }

    /** login(activity, scope, listener) */
    public int a(Activity activity, String scope, IUiListener listener) {
        unavailable(listener, "qq sign-in is not available");
        return ERROR_UNAVAILABLE;
    }

    /** shareToQQ(activity, params, listener) */
    public void a(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener, "qq share is not available");
    }

    /** shareToQzone(activity, params, listener) */
    public void b(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener, "qzone share is not available");
    }

    /** publishToQzone(activity, params, listener) */
    public void c(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener, "qzone publish is not available");
    }

    /** getAccessToken */
    public String c() {
        return accessToken;
    }

    /** getOpenId */
    public String d() {
        return openId;
    }

    /** setAccessToken(token, expiresInSeconds) */
    public void a(String token, String expiresIn) {
        this.accessToken = token;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        this.expiresAt = System.currentTimeMillis() + seconds * 1000;
    }

    /** setOpenId */
    public void a(String openId) {
        this.openId = openId;
    }

    /** saveSession: the session lives only in this object. */
    public void a(Context context) {
    }

    /** No QQ screen is ever opened, so there is no result to hand to the listener. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private static void unavailable(IUiListener listener, String message) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onError(new UiError(ERROR_UNAVAILABLE, message, null)));
        }
    }
}
