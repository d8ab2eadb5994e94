/*
 * Sets up a helper tagged with a CTCC vendor name on the fields it inherits, and reports its
 * failures from Java; apart from the constructor and the failure path, its operations are native.
 * A failure stamps the shared uStruct record with end time, elapsed milliseconds, success false
 * and failRet, passes it to the bridge returned by AuthBridge.a(context), then tells exactly one
 * listener, chosen by requestType.
 */
package com.mobile.auth.gatewayauth.ctcc;

import android.content.Context;
import android.content.Intent;

import cn.com.chinatelecom.gateway.lib.PreCodeListener;
import cn.com.chinatelecom.gateway.lib.o;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.AbstractAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.bridge.AuthBridge;
import com.mobile.auth.gatewayauth.model.TokenFailRet;
import com.mobile.auth.gatewayauth.utils.TimeUtils;

public class CtccAuthHelper extends AbstractAuthHelper {

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    private static CtccAuthHelper instance = null;
    private o gatewayClient;
    private PreCodeListener listener;

    private CtccAuthHelper(Context context, TokenResultListener listener, String bizId, String schemeCode, int prefetchMode) {
        this.context = context;
        this.tokenListener = listener;
        this.bizId = bizId;
        this.sceneId = schemeCode;
        this.type = prefetchMode;
        this.vendorName = "ct_sjl";
        // Runs only after all five constructor arguments and vendorName are stored on this object.
        this.a();
    }

    // Records the failure and notifies the pre-login or token listener.
    static void notifyFailure(CtccAuthHelper helper, String failRet, String code, String msg) {
        helper.uStruct.setEndTime(TimeUtils.now());
        // Elapsed time is the wall clock minus the start time converted to milliseconds: a start
        // converting to 1000 with the clock at 1750 stores "750".
        helper.uStruct.setWholeMS(String.valueOf(System.currentTimeMillis()
                - TimeUtils.toMillis(helper.uStruct.getStartTime())));
        helper.uStruct.setSuccess(false);
        helper.uStruct.setFailRet(failRet);
        // The record is handed on before either listener runs, so it is already marked failed when
        // the callback fires.
        AuthBridge.a(helper.context).a(helper.uStruct);
        // Request type 4 takes the pre-login path, which gets the fixed tag "CTCC" and the raw
        // failRet; code and msg go unused there.
        if (helper.requestType == 4) {
            helper.preLoginListener.onTokenFailed("CTCC", failRet);
            return;
        }
        // Any other request type gets a JSON TokenFailRet holding vendor name, code and msg;
        // failRet is not part of it.
        TokenFailRet ret = new TokenFailRet();
        ret.setVendorName(helper.vendorName);
        ret.setCode(code);
        ret.setMsg(msg);
        helper.tokenListener.onTokenFailed(JSON.toJSONString(ret));
    }

    public static native CtccAuthHelper a(Context context, TokenResultListener listener, String bizId, String schemeCode, int prefetchMode);

    @Override
    public final native void a();

    @Override
    public final native void a(String task, int action, PreLoginResultListener prefetch);

    @Override
    public final native void a(Context context, String task, Intent intent, String cCacheName, TokenResultListener data);

    @Override
    public final native void a(TokenResultListener on);

    @Override
    public final native void a(String superToken, TokenResultListener data);

    @Override
    public final native void b();
}
