// Stand-in for the phone-number (carrier one-tap) sign-in SDK (not served). No carrier gateway
// can be reached here, so it answers as the SDK does without a carrier network: the environment
// check reports cellular auth as unavailable, and pre-login, token and login-phone requests fail
// through the listener (on the main thread) with a TokenFailRet JSON. No token or number is ever
// made up.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.model.InitResult;
import com.mobile.auth.gatewayauth.model.TokenFailRet;
import com.mobile.auth.gatewayauth.utils.LogUtils;

public class PhoneNumberAuthHelper {

    public static final String CODE_NO_CARRIER_NETWORK = "-1";

    private static PhoneNumberAuthHelper instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
        LogUtils.setDebug(debugMode);
    }

    public InitResult checkAuthEnvEnable() {
        InitResult result = new InitResult();
        result.setCan4GAuth(false);
        return result;
    }

    public void preLogin(int timeout, PreLoginResultListener listener) {
        String failRet = failRet();
        mainHandler.post(() -> listener.onTokenFailed("", failRet));
    }

    public void getLoginToken(int timeout, TokenResultListener listener) {
        String failRet = failRet();
        mainHandler.post(() -> listener.onTokenFailed(failRet));
    }

    public void getLoginPhone(Context context, int timeout, Intent intent, TokenResultListener listener) {
        String failRet = failRet();
        mainHandler.post(() -> listener.onTokenFailed(failRet));
    }

    private static String failRet() {
        TokenFailRet ret = new TokenFailRet();
        ret.setVendorName("");
        ret.setCode(CODE_NO_CARRIER_NETWORK);
        ret.setMsg("no carrier network for phone number sign-in");
        LogUtils.d("unavailable: " + ret.getMsg());
        return JSON.toJSONString(ret);
    }
}
