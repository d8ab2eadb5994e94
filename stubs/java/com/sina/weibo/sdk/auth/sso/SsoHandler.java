// Stand-in for the Weibo sign-in SDK (4.x API, not served). authorize asks the Weibo sign-in
// service that the setting social.signin.url points at (the backend stand-in plays it) to authorize
// the account signed in to Weibo on the phone (setting weibo.account), and hands the listener an
// Oauth2AccessToken of its uid and token. Without the settings, or when the service fails, it
// answers through onFailure, as when the service cannot be reached. Listeners are called on the
// main thread.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import org.json.JSONObject;

import standin.FormPost;

public class SsoHandler {

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        String service = System.getProperty("social.signin.url");
        String account = System.getProperty("weibo.account");
        if (service == null || account == null) {
            main.post(() -> listener.onFailure(new WbConnectErrorMessage("-1", "weibo sign-in is not available")));
            return;
        }
        new Thread(() -> {
            try {
                JSONObject json = new JSONObject(authorize(service, account));
                Oauth2AccessToken token = new Oauth2AccessToken(json.getString("openid"), json.getString("access_token"),
                        System.currentTimeMillis() + json.getLong("expires_in") * 1000);
                main.post(() -> listener.onSuccess(token));
            } catch (Exception e) {
                main.post(() -> listener.onFailure(new WbConnectErrorMessage("-1", "weibo sign-in failed: " + e.getMessage())));
            }
        }, "weibo-sign-in").start();
    }

    /** No Weibo screen is ever opened, so there is no result to read here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private static String authorize(String service, String account) throws Exception {
        return FormPost.post(service.replaceAll("/$", "") + "/oauth/v1/authorize", 0, "platform", "weibo", "account", account);
    }
}
