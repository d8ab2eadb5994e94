/*
 * Builds the parameters sent with every API request. The static block fills BASE_PARAMS once from
 * app, device and build data. getCommonParams copies them into a new key-sorted map and adds the
 * encrypted session id on each call, and SignatureInterceptor both sends and signs that map.
 * toQueryString turns a map into the string that gets signed, and getUserAgent gives a
 * comma-separated client description.
 */
package com.draratro.android.http;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.PackageInfoUtil;
import com.weltezo.android.util.ChannelUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.ContentTypes;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class HttpUtils {

    private static final Map<String, String> BASE_PARAMS;

    static {
        // Runs once, when the class is first used, so these values hold for the life of the
        // process; AppGlobals must already have an app context by then.
        Context appCtx = AppGlobals.getAppContext();

        BASE_PARAMS = new ArrayMap<>();
        BASE_PARAMS.put("platformID", "1");
        BASE_PARAMS.put("vc", String.valueOf(PackageInfoUtil.getVersionCode(appCtx)));
        BASE_PARAMS.put("vn", PackageInfoUtil.getVersionName(appCtx));
        BASE_PARAMS.put("utdid", com.ut.device.UTDevice.getUtdid(appCtx));
        BASE_PARAMS.put("osver", android.os.Build.VERSION.RELEASE);
        BASE_PARAMS.put("channel", ChannelUtils.getChannel());
        BASE_PARAMS.put("brand", android.os.Build.BRAND);
        BASE_PARAMS.put("appCode", "draratro");
        BASE_PARAMS.put("model", android.os.Build.MODEL);
        BASE_PARAMS.put("bizTypes", ContentTypes.allTypeIds());
    }


    public static Map<String, String> getCommonParams() {
        // A fresh TreeMap on each call keeps keys sorted and lets callers such as
        // SignatureInterceptor remove entries without touching BASE_PARAMS. A TreeMap accepts null
        // values, which SignatureInterceptor drops later.
        Map<String, String> params = new TreeMap<>();

        params.putAll(BASE_PARAMS);
        String sid = UserManager.getInstance().getSessionId();
        String curSId = SecurityGuardHelper.getInstance().encrypt(sid);
        params.put("sessionID", curSId);

        // the raw session id is not written to the log
        AppLogger.debug("what the hell:%s", sid == null ? "null" : "***");

        return params;
    }

    /**
     * Returns the shared map itself, not a copy, so a change made through it reaches every later
     * getCommonParams call.
     */
    public static Map<String, String> getBaseParams() {
        return BASE_PARAMS;
    }

    /**
     * Pairs are joined in key order with no separator, e.g. {vc=5, appCode=draratro} gives
     * "appCode=qingxivc=5". A null value is written as "null".
     */
    public static String toQueryString(Map<String, String> params) {
        // Sorting uses String's natural order, which is case-sensitive: "platformID" sorts after
        // "osver", and a key starting with an uppercase letter would come before all lowercase
        // ones.
        TreeMap<String, String> sorted = new TreeMap<>(params);
        Iterator<String> paramsKeys = sorted.keySet().iterator();
        StringBuilder paramBuilder = new StringBuilder();
        while (paramsKeys.hasNext()) {
            String key = paramsKeys.next();
            paramBuilder.append(key);
            paramBuilder.append("=");
            paramBuilder.append(sorted.get(key));
        }
        return paramBuilder.toString();
    }

    public static String getUserAgent() {
        return "qxClient/" + PackageInfoUtil.getVersionCode(AppGlobals.getAppContext()) + ","
                + PackageInfoUtil.getVersionName(AppGlobals.getAppContext()) + ","
                + android.os.Build.BRAND + ","
                + android.os.Build.MODEL + ","
                + Build.VERSION.RELEASE;
    }

}
