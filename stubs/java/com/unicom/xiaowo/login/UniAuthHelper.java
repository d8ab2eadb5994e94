// Stand-in for the China Unicom one-tap login SDK (not served): its entry point. The carrier
// gateway is not available here; the type only lets the phone-number sign-in code be built.
package com.unicom.xiaowo.login;

import android.content.Context;

public class UniAuthHelper {

    private static UniAuthHelper instance;

    private UniAuthHelper() {
    }

    public static synchronized UniAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UniAuthHelper();
        }
        return instance;
    }
}
