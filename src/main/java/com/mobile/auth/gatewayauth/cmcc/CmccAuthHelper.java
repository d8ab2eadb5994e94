/*
 * Wraps the CMCC carrier's AuthnHelper as an AbstractAuthHelper, keeping one instance for the
 * whole process, created through getInstance. The constructor records the context, the result
 * listener, the app credentials and the vendor name "cm_zyhl", gets the carrier helper, and then
 * calls the native a(). The overridden operations are all native and live in the library loaded by
 * the static block. notifyTokenFailed is package-private, so other classes in this package can use
 * it to finish the shared uStruct record and report a failure.
 */
package com.mobile.auth.gatewayauth.cmcc;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.mobile.auth.gatewayauth.AbstractAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.bridge.AuthBridge;
import com.mobile.auth.gatewayauth.model.TokenFailRet;
import com.mobile.auth.gatewayauth.utils.TimeUtil;

public class CmccAuthHelper extends AbstractAuthHelper {

    /**
     * Obtained with the application context rather than the context that was passed in.
     */
    private AuthnHelper authnHelper;
    private TokenListener tokenListener;

    /**
     * Volatile, so a thread that reads it outside the lock sees a fully constructed helper.
     */
    private static volatile CmccAuthHelper instance = null;

    static {
        // Runs when the class initializes; if loading fails, the class cannot be used and no
        // native method can be called.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    private CmccAuthHelper(Context context, TokenResultListener listener, String appId, String appKey, int timeOut) {
        this.context = context;
        this.resultListener = listener;
        this.appId = appId;
        this.appKey = appKey;
        this.authnHelper = AuthnHelper.getInstance(this.context.getApplicationContext());
        this.authType = timeOut;
        this.vendorName = "cm_zyhl";
        // Called last, so every field above is already assigned when the native code runs.
        this.a();
    }

    public static CmccAuthHelper getInstance(Context context, TokenResultListener listener, String appId, String appKey, int timeOut) {
        // Only the first call's arguments take effect; later calls get the existing helper back
        // even when their context, listener or app keys differ.
        if(instance == null) {
            synchronized(CmccAuthHelper.class) {
                if (instance == null)
                    instance = new CmccAuthHelper(context, listener, appId, appKey, timeOut);
            }
        }
        return instance;
    }

    // Reports the failed attempt, then notifies the pre-login listener (scene 4) or the token listener
    void notifyTokenFailed(String failRet, String code, String msg) {
        this.uStruct.setEndTime(TimeUtil.getCurrentTime());
        // Elapsed milliseconds since the recorded start time, so it relies on uStruct already
        // holding that time; for example, a start of 1000 and a current time of 1750 gives "750".
        this.uStruct.setWholeMS(String.valueOf(System.currentTimeMillis() - TimeUtil.parseTime(this.uStruct.getStartTime())));
        this.uStruct.setSuccess(false);
        this.uStruct.setFailRet(failRet);
        AuthBridge.a(this.context).a(this.uStruct);
        // Pre-login callers get only the carrier tag and the raw failure text; code and msg are
        // not used on this path.
        if (this.scene == 4) {
            this.preLoginListener.onTokenFailed("CMCC", failRet);
            return;
        }
        TokenFailRet err = new TokenFailRet();
        err.setVendorName(this.vendorName);
        err.setCode(code);
        err.setMsg(msg);
        this.resultListener.onTokenFailed(JSON.toJSONString(err));
    }

    @Override
    public final native void a();

    @Override
    public final native void a(Context context, String value, Intent intent, String extra, TokenResultListener listener);

    @Override
    public final native void a(TokenResultListener listener);

    @Override
    public final native void a(String vendor, int timeout, PreLoginResultListener listener);

    @Override
    public final native void a(String value, TokenResultListener listener);

    @Override
    public final native void b();
}
