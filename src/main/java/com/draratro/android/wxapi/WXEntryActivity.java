/*
 * Receives WeChat SDK callbacks after auth or share requests and forwards them to the app's WeChat
 * social handlers. onCreate gets the shared WeChatHelper, and its API's handleIntent parses the
 * launching intent and calls back onReq or onResp on this activity. Auth results go to the handler
 * registered for Platform.WECHAT. Share results go to the handler for the platform recovered from
 * the response's transaction string. Both callbacks finish the activity, so it lasts for one
 * dispatch.
 */
package com.draratro.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.manager.social.WeChatHelper;
import com.weltezo.android.manager.social.WeChatSocialHandler;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Set in onCreate before handleIntent runs; onResp reads it to map a share transaction back to
     * a platform.
     */
    private WeChatHelper platformHolder;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log(">>>onCreate");
        platformHolder = WeChatHelper.getInstance(AppGlobals.getAppContext());
        platformHolder.getApi().handleIntent(getIntent(), this);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.log(">>>onNewIntent");
    }

    @Override public void onReq(BaseReq baseReq) {
        AppLogger.log(">>>onReq transaction = %s,openId = %s", baseReq.transaction, baseReq.openId);
        finish();
    }

    @Override public void onResp(BaseResp baseResp) {
        AppLogger.log(">>>onResp errCode = %d,errStr = %s,transaction = %s,openId = %s", baseResp.errCode, baseResp.errStr,
            baseResp.transaction, baseResp.openId);
        int type = baseResp.getType();
        SocialManager socialManager = SocialManager.getInstance(AppGlobals.getAppContext());
        switch (type) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                // Auth responses are routed to a fixed platform rather than by transaction, unlike
                // the share branch below.
                WeChatSocialHandler handler = (WeChatSocialHandler) socialManager.getHandler(Platform.WECHAT);
                SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                handler.onAuthResponse(resp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                Platform platform = platformHolder.parsePlatform(baseResp.transaction);
                // When parsePlatform returns null the response is dropped, but the activity still
                // finishes below.
                if (platform != null) {
                    WeChatSocialHandler handler1 = (WeChatSocialHandler) socialManager.getHandler(platform);
                    handler1.onShareResponse(baseResp);
                }
                break;
        }
        finish();
    }
}
