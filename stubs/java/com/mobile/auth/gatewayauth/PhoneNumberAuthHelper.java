// Stand-in for the phone-number (carrier one-tap) sign-in SDK (not served). The SIM's number is a
// setting (system property carrier.phone.number) and the carrier gateway is the one the setting
// carrier.gateway.url points at (the backend stand-in plays it). With both set, the environment
// check reports cellular auth as possible, getLoginPhone opens the given login page with the masked
// number and the gateway's terms, and getLoginToken asks the gateway for a token of that number,
// which the app's backend turns into the number. Without them, or when the gateway fails, requests
// fail through the listener with a TokenFailRet JSON, as without a carrier network. Listeners are
// called on the main thread.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.model.InitResult;
import com.mobile.auth.gatewayauth.model.TokenFailRet;
import com.mobile.auth.gatewayauth.utils.LogUtils;

import org.json.JSONObject;

import standin.FormPost;

public class PhoneNumberAuthHelper {

    public static final String CODE_NO_CARRIER_NETWORK = "-1";
    public static final String CODE_GATEWAY_FAILED = "-2";
    private static final String VENDOR = "carrier";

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
        result.setCan4GAuth(simNumber() != null && gateway() != null);
        return result;
    }

    public void preLogin(int timeout, PreLoginResultListener listener) {
        if (simNumber() == null || gateway() == null) {
            String failRet = failRet(CODE_NO_CARRIER_NETWORK, "no carrier network for phone number sign-in");
            mainHandler.post(() -> listener.onTokenFailed(VENDOR, failRet));
        } else {
            mainHandler.post(() -> listener.onTokenSuccess(VENDOR));
        }
    }

    /** Asks the carrier gateway for a token of the SIM's number. */
    public void getLoginToken(int timeout, TokenResultListener listener) {
        String number = simNumber();
        String gateway = gateway();
        if (number == null || gateway == null) {
            String failRet = failRet(CODE_NO_CARRIER_NETWORK, "no carrier network for phone number sign-in");
            mainHandler.post(() -> listener.onTokenFailed(failRet));
            return;
        }
        new Thread(() -> {
            try {
                String token = requestToken(gateway, number, timeout);
                mainHandler.post(() -> listener.onTokenSuccess(token));
            } catch (Exception e) {
                String failRet = failRet(CODE_GATEWAY_FAILED, String.valueOf(e.getMessage()));
                mainHandler.post(() -> listener.onTokenFailed(failRet));
            }
        }, "carrier-token").start();
    }

    /**
     * Opens the caller's login page (the intent) with the masked number and the carrier's terms
     * (extras "number", "protocolName", "protocolURL"), for result when the intent asks for it.
     */
    public void getLoginPhone(Context context, int timeout, Intent intent, TokenResultListener listener) {
        String number = simNumber();
        String gateway = gateway();
        if (number == null || gateway == null || number.length() < 11) {
            String failRet = failRet(CODE_NO_CARRIER_NETWORK, "no carrier network for phone number sign-in");
            mainHandler.post(() -> listener.onTokenFailed(failRet));
            return;
        }
        String masked = number.substring(0, 3) + "****" + number.substring(number.length() - 4);
        intent.putExtra("number", masked);
        intent.putExtra("protocolName", "认证服务条款");
        intent.putExtra("protocolURL", gateway + "carrier/v1/terms");
        mainHandler.post(() -> {
            if (context instanceof Activity && intent.getBooleanExtra("isForResult", false)) {
                ((Activity) context).startActivityForResult(intent, intent.getIntExtra("requestCode", 0));
            } else {
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
            listener.onTokenSuccess(masked);
        });
    }

    private static String simNumber() {
        String number = System.getProperty("carrier.phone.number");
        return number == null || number.isEmpty() ? null : number;
    }

    private static String gateway() {
        String url = System.getProperty("carrier.gateway.url");
        return url == null || url.isEmpty() ? null : url.endsWith("/") ? url : url + "/";
    }

    private static String requestToken(String gateway, String number, int timeout) throws Exception {
        return new JSONObject(FormPost.post(gateway + "carrier/v1/token", timeout, "phoneNum", number)).getString("token");
    }

    private static String failRet(String code, String msg) {
        TokenFailRet ret = new TokenFailRet();
        ret.setVendorName(VENDOR);
        ret.setCode(code);
        ret.setMsg(msg);
        LogUtils.d("failed: " + msg);
        return JSON.toJSONString(ret);
    }
}
