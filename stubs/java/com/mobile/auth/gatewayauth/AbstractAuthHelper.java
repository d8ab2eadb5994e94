// Stand-in for the phone-number sign-in SDK (not served): the base of its per-carrier helpers.
// It holds the state the carrier helpers read and write (under the names each of them uses) and
// declares the operations they implement.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.content.Intent;

import com.mobile.auth.gatewayauth.model.UStruct;
import com.mobile.auth.gatewayauth.utils.LogUtils;

import java.util.HashMap;

public abstract class AbstractAuthHelper {

    public Context context;
    public TokenResultListener resultListener;
    public TokenResultListener tokenListener;
    public PreLoginResultListener preLoginListener;
    public String appId;
    public String appKey;
    public String bizId;
    public String sceneId;
    public int authType;
    public int type;
    public int scene;
    public int requestType;
    public String vendorName;
    public String accessCode;
    public String phone;
    public String csrf;
    public HashMap<String, Object> preLoginParams;
    public UStruct uStruct = new UStruct();

    public abstract void a();

    public abstract void a(Context context, String value, Intent intent, String extra, TokenResultListener listener);

    public abstract void a(TokenResultListener listener);

    public abstract void a(String vendor, int timeout, PreLoginResultListener listener);

    public abstract void a(String value, TokenResultListener listener);

    public abstract void b();

    /** Called once the carrier has given the phone number outside pre-login. */
    public void onPhoneNumberObtained(String vendor) {
        LogUtils.d("phone number obtained: " + vendor);
    }
}
