// Stand-in for the Weibo sign-in SDK (4.x API, not served). Weibo sign-in is not available here:
// authorize answers through the listener's onFailure (on the main thread), as when the service
// cannot be reached. No token is ever issued.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(
                new WbConnectErrorMessage("-1", "weibo sign-in is not available")));
    }

    /** No Weibo screen is ever opened, so there is no result to read here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
