// Stand-in for the QQ open SDK's entry point (not served). Sign-in asks the QQ sign-in service that the setting social.signin.url
// points at (the backend stand-in plays it) to authorize the account signed in to QQ on the phone
// (setting qq.account), and hands its {access_token, expires_in, openid} to the listener. Without
// the settings, or when the service fails, sign-in answers through onError, as when QQ cannot be
// reached; share calls always do. Listeners are called on the main thread. A token and open id the
// app sets are kept.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import standin.FormPost;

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

    public boolean isSessionValid() {
        return accessToken != null && openId != null && expiresAt > System.currentTimeMillis();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        String service = System.getProperty("social.signin.url");
        String account = System.getProperty("qq.account");
        if (service == null || account == null) {
            unavailable(listener, "qq sign-in is not available");
            return ERROR_UNAVAILABLE;
        }
        new Thread(() -> {
            try {
                JSONObject authorization = new JSONObject(authorize(service, account));
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(authorization));
            } catch (Exception e) {
                unavailable(listener, "qq sign-in failed: " + e.getMessage());
            }
        }, "qq-sign-in").start();
        return 0;
    }

    private static String authorize(String service, String account) throws Exception {
        return FormPost.post(service.replaceAll("/$", "") + "/oauth/v1/authorize", 0, "platform", "qq", "account", account);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener, "qq share is not available");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener, "qzone share is not available");
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        unavailable(listener, "qzone publish is not available");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getOpenId() {
        return openId;
    }

    /** The token expires expiresIn seconds from now. */
    public void setAccessToken(String token, String expiresIn) {
        this.accessToken = token;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        this.expiresAt = System.currentTimeMillis() + seconds * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** The session lives only in this object. */
    public void saveSession(Context context) {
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
