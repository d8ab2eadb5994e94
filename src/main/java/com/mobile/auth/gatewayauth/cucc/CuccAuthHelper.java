/*
 * Unicom counterpart of the CMCC helper, wrapping UniAuthHelper under the vendor name "cu_xw". Its
 * constructor sets the shared fields and then calls the native a(). It also holds
 * preLoginAccessCode, which CuccTokenCallback fills in. notifyTokenFailed finishes the shared
 * uStruct record and then tells either the pre-login listener, tagged "CUCC", or the result
 * listener, with a JSON TokenFailRet.
 */
package com.mobile.auth.gatewayauth.cucc;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.AbstractAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.bridge.AuthBridge;
import com.mobile.auth.gatewayauth.model.TokenFailRet;
import com.mobile.auth.gatewayauth.utils.TimeUtil;
import com.unicom.xiaowo.login.UniAuthHelper;
import com.unicom.xiaowo.login.a_2;
import com.unicom.xiaowo.login.b_2;

public class CuccAuthHelper extends AbstractAuthHelper {

    private UniAuthHelper uniAuthHelper;
    private b_2 sdkConfig;
    private a_2 xiaoWoAuth;
    /**
     * Package-private so that CuccTokenCallback can store the access code from scenes 2 and 4 next
     * to the phone number.
     */
    String preLoginAccessCode;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    private static CuccAuthHelper instance = null;

    private CuccAuthHelper(Context context, TokenResultListener listener, String appId, String appKey, int timeOut) {

        this.context = context;
        this.resultListener = listener;
        this.appId = appId;
        this.appKey = appKey;
        // Unlike the CMCC helper, this passes the given context as it is, not its application
        // context.
        this.uniAuthHelper = UniAuthHelper.getInstance(this.context);
        this.authType = timeOut;
        this.vendorName = "cu_xw";
        // Runs after every field is set, so the native code sees them filled in.
        this.a();
    }

    // Reports the failed attempt, then notifies the pre-login listener (scene 4) or the token listener
    void notifyTokenFailed(String failRet, String code, String msg) {
        this.uStruct.setEndTime(TimeUtil.getCurrentTime());
        // Elapsed milliseconds from the stored start time; for example, a start of 5000 and a
        // current time of 5300 gives "300".
        this.uStruct.setWholeMS(String.valueOf(System.currentTimeMillis() - TimeUtil.parseTime(this.uStruct.getStartTime())));
        this.uStruct.setSuccess(false);
        this.uStruct.setFailRet(failRet);
        AuthBridge.a(this.context).a(this.uStruct);
        // Scene 4 reports only the raw failure text to the pre-login listener; code and msg apply
        // only to the result listener below.
        if (this.scene == 4) {
            this.preLoginListener.onTokenFailed("CUCC", failRet);
            return;
        }
        TokenFailRet err = new TokenFailRet();
        err.setVendorName(this.vendorName);
        err.setCode(code);
        err.setMsg(msg);
        this.resultListener.onTokenFailed(JSON.toJSONString(err));
    }

    public static native CuccAuthHelper a(Context context, TokenResultListener listener, String appId, String appKey, int timeOut);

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
