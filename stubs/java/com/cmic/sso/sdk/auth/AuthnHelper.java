// Stand-in for the China Mobile one-tap login SDK (not served): its entry point. The carrier
// gateway is not available here; the type only lets the phone-number sign-in code be built.
package com.cmic.sso.sdk.auth;

import android.content.Context;

public class AuthnHelper {

    private static AuthnHelper instance;

    private AuthnHelper() {
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        return instance;
    }
}
