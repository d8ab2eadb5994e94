// Stand-in for the phone-number sign-in SDK (not served): the pre-login result callback.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {

    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String result);
}
