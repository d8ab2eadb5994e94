/*
 * Keeps one process-wide WeChat API object and tags transactions with a platform. The first
 * getInstance call builds it with that call's context, and later contexts are ignored.
 * buildTransaction puts the platform name in front and parsePlatform reads it back.
 */
package com.weltezo.android.manager.social;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatHelper {

    private static WeChatHelper instance;
    private IWXAPI wxApi;

    public static WeChatHelper getInstance(Context context) {
        if (instance == null) instance = new WeChatHelper(context);
        return instance;
    }

    private WeChatHelper(Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
    }

    public IWXAPI getApi() {
        return wxApi;
    }

    public Platform parsePlatform(String transaction) {
        if (TextUtils.isEmpty(transaction)) {
            return null;
        }
        Platform platform = null;
        // WECHAT_MOMENT is checked first because its name also starts with "WECHAT", which would
        // otherwise claim Moments transactions.
        if (transaction.startsWith(Platform.WECHAT_MOMENT.name())) {
            platform = Platform.WECHAT_MOMENT;
        } else if (transaction.startsWith(Platform.WECHAT.name())) {
            platform = Platform.WECHAT;
        }
        return platform;
    }

    public String buildTransaction(Platform platform, String type) {
        if (type == null) {
            return platform.name() + System.currentTimeMillis();
        } else {
            return platform.name() + type + System.currentTimeMillis();
        }
    }
}
