/*
 * Static helpers for login and registration. They map server error codes to localized messages,
 * turn a social platform or SocialInfo into int codes, and send login and registration success
 * hits. The two stat methods accept a null SocialInfo or User and simply leave that property out.
 */
package com.weltezo.android.module.user.utils;

import android.util.ArrayMap;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.polo.User;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.Response;
import com.draratro.android.stat.Stat;

import java.util.Map;

public class UserUtils {

    // Server error codes mapped to their message string resources.
    public static Map<Integer, Integer> getErrorMessageMap() {
        // A new map is built on every call, so a caller can change the result without affecting
        // later calls.
        Map<Integer, Integer> mErrorMessageMap = new ArrayMap<>();
        mErrorMessageMap.put(Response.CODE_PHONE_EXIST, R.string.phone_has_register);
        mErrorMessageMap.put(Response.CODE_VERIFY_CODE_ERROR, R.string.verify_code_invalid);
        mErrorMessageMap.put(Response.CODE_PHONE_NOT_EXIST, R.string.phone_not_register);
        mErrorMessageMap.put(Response.CODE_PHONE_ALREADY_BIND, R.string.phone_already_bind);
        return mErrorMessageMap;
    }

    /**
     * Returns null for any code not in the map, so callers must supply their own fallback message.
     */
    public static String getErrorMessage(int errorCode) {
        Integer resId = getErrorMessageMap().get(errorCode);
        if (resId == null) {
            return null;
        }
        return AppGlobals.getAppContext().getString(resId);
    }

    public static int getPlatformType(Platform platform) {
        // Any platform other than the three listed gives 0. A null platform throws
        // NullPointerException at the switch.
        int type = 0;
        switch (platform) {
        case WECHAT:
            type = 1;
            break;
        case QQ:
            type = 2;
            break;
        case WEIBO:
            type = 3;
            break;
        }
        return type;
    }

    public static int getOpenType(SocialInfo socialInfo) {
        // A null SocialInfo gives 0, the same value getPlatformType uses for an unmatched
        // platform.
        return socialInfo == null ? 0 : socialInfo.openType;
    }

    public static void statLoginSuccess(String pageName, SocialInfo socialInfo, User user) {
        Stat.HitBuilder hitBuilder = Stat.customHit(pageName, "login_suc");
        if (socialInfo != null) {
            hitBuilder.intProperty("qe_third_party", UserUtils.getOpenType(socialInfo));
        }
        if (user != null) {
            hitBuilder.property("session", user.session);
        }
        hitBuilder.send2();
    }

    public static void statRegisterSuccess(String pageName, SocialInfo socialInfo, User user) {
        Stat.HitBuilder hitBuilder = Stat.customHit(pageName, "register_suc");
        if (socialInfo != null) {
            hitBuilder.intProperty("qe_third_party", UserUtils.getOpenType(socialInfo));
        }
        if (user != null) {
            hitBuilder.property("session", user.session);
        }
        hitBuilder.send2();
    }
}
