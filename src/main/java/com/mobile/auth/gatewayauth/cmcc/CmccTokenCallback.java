/*
 * A carrier token listener bound to one CmccAuthHelper; its completion handler is native, so the
 * library must load when this class initializes.
 */
package com.mobile.auth.gatewayauth.cmcc;

import com.cmic.sso.sdk.auth.TokenListener;

import org.json.JSONObject;

final class CmccTokenCallback implements TokenListener {

    final CmccAuthHelper owner;

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    CmccTokenCallback(CmccAuthHelper owner) {
        this.owner = owner;
    }

    @Override
    public final native void onGetTokenComplete(JSONObject result);
}
