/*
 * QQ implementation of SocialHandler, serving both Platform.QQ and Platform.QZONE through the
 * Tencent client from TencentManager. authorize and share record the mode and listener in the base
 * class, then start an SDK call whose result later reaches the single QqListener. The host must
 * forward activity results to onActivityResult so the SDK can deliver them. QqListener branches on
 * the recorded shareType to either store the login session or report the shared item.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.log.AppLogger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONObject;

/***************************************************************
 * qq auth -> auth & login ...
 * qq share
 ***************************************************************/

public class QqHandler extends SocialHandler
{

    private TencentManager manager;
    private Tencent tencent;
    private QqListener uiListener;

    @Override
    public void init(Context context, PlatformConfig.IPlatform platform)
    {
        super.init(context, platform);
        AppLogger.info("onCreate");
        // Every QqHandler gets the same Tencent client because TencentManager keeps one instance,
        // so QQ and QZONE share the same session.
        manager = TencentManager.getInstance(context);
        tencent = manager.getTencent();
        // One listener per handler, which reads shareType and shareInfo when the callback fires; a
        // new authorize or share started before the last one finishes changes how the earlier
        // result is reported.
        uiListener = new QqListener();
    }

    @Override
    public <T> void authorize(Activity activity, SocialListener<T> listener)
    {
        super.authorize(activity, listener);
        AppLogger.info("authorize");

        // When tencent.isSessionValid() is false, the outcome arrives later through uiListener. Otherwise the
        // listener is notified at once with no QQ round trip.
        if (!tencent.isSessionValid())
        {
            AppLogger.info("tencent session invalid");
            tencent.login(activity, "all", uiListener);
        }
        else
        {
            AppLogger.info("tencent session valid");

            // Builds the SocialInfo from the openid and token the client already holds, in the
            // same order as the fresh-login path in QqListener.
            notifyComplete(Platform.QQ, new SocialInfo(2,
                    tencent.getOpenId(), tencent.getAccessToken()));
        }
    }

    @Override
    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener)
    {
        super.share(activity, shareInfo, listener);

        // Any shareType other than the two ShareType constants starts nothing, so the listener is
        // never called.
        if (shareInfo.shareType() == IShareInfo.ShareType.TYPE_IMAGE)
            shareImage(activity, shareInfo, uiListener);

        else if (shareInfo.shareType() == IShareInfo.ShareType.TYPE_LINK)
            shareLink(activity, shareInfo, uiListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        AppLogger.info("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);

        // onActivityResult 手动处理一下
        if (requestCode == 11101)
        {
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }
        else if (requestCode == 10103 || requestCode == 10104)
        {
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }
    }

    @Override
    public boolean isInstalled(Context context)
    {
        return BitmapUtils.isPackageInstalled(context, "com.tencent.mobileqq");
    }

    // 分享图片到QQ
    private void shareImage(Activity activity, IShareInfo shareInfo, IUiListener listener)
    {
        Bundle bundle = new Bundle();

        // QZONE takes the image as a list under imageUrl, while QQ takes one local path under
        // imageLocalUrl; any other platform value sends nothing.
        if (platform.getName() == Platform.QZONE)
        {
            Bundle qzoneBundle = new Bundle();
            qzoneBundle.putInt("req_type", 3);
            ArrayList<String> list = new ArrayList<>();
            list.add(shareInfo.localImagePath());
            qzoneBundle.putStringArrayList("imageUrl", list);
            manager.getTencent().publishToQzone(activity, qzoneBundle, listener);
        }
        else if (platform.getName() == Platform.QQ)
        {
            bundle.putInt("req_type", 5);
            bundle.putString("imageLocalUrl", shareInfo.localImagePath());

            manager.getTencent().shareToQQ(activity, bundle, listener);
        }
    }


    // 分享链接
    private void shareLink(Activity activity, IShareInfo shareInfo, IUiListener listener)
    {
        // Link, title, summary and app name are used by both targets; each branch then adds
        // req_type and its own image field.
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", shareInfo.shareUrl());
        bundle.putString("title", shareInfo.shareTitle());
        bundle.putString("summary", shareInfo.shareDesc());
        bundle.putString("appName", "SHARE_TO_QQ_APP_NAME");

        if (platform.getName() == Platform.QZONE)
        {

            bundle.putInt("req_type", 1);
            ArrayList<String> list = new ArrayList<>();
            // An empty path still results in an empty list, so the imageUrl key is always present
            // for QZONE.
            if (!TextUtils.isEmpty(shareInfo.localImagePath()))
                list.add(shareInfo.localImagePath());
            bundle.putStringArrayList("imageUrl", list);

            manager.getTencent().shareToQzone(activity, bundle, uiListener);
        }
        else if (platform.getName() == Platform.QQ)
        {
            bundle.putInt("req_type", 1);

            if (!TextUtils.isEmpty(shareInfo.localImagePath()))
                bundle.putString("imageUrl", shareInfo.localImagePath());

            manager.getTencent().shareToQQ(activity, bundle, uiListener);
        }
    }

    private class QqListener implements IUiListener
    {
        @Override
        public void onComplete(Object response)
        {
            if (response == null)
            {
                notifyError(platform.getName(), "onComplete response=null");
                return;
            }

            AppLogger.info("onComplete = %s", response);

            switch (shareType)
            {
                case Type.AUTH:
                    // In AUTH mode the response is cast to JSONObject; a missing key throws and is
                    // reported through notifyError instead of completing.
                    JSONObject jsonResponse = (JSONObject) response;
                    try
                    {
                        String token = jsonResponse.getString("access_token");
                        String expires = jsonResponse.getString("expires_in");
                        String openId = jsonResponse.getString("openid");
                        // Storing the token and openid on the client makes isSessionValid true on
                        // the next authorize, which then skips the login screen.
                        tencent.setAccessToken(token, expires);
                        tencent.setOpenId(openId);
                        notifyComplete(platform.getName(), new SocialInfo(
                                2, openId, token));
                        tencent.saveSession(context);
                    }
                    catch (Exception e)
                    {
                        notifyError(platform.getName(), e.getMessage());
                    }
                    break;
                case Type.SHARE:
                    // A successful share reports the IShareInfo that was shared, not the SDK
                    // response.
                    notifyComplete(platform.getName(), shareInfo);
                    break;
            }
        }

        @Override
        public void onError(UiError uiError)
        {
            // Folds the code, message and detail into one string, because SocialListener only
            // carries text.
            String error = "errCode=" + uiError.errorCode + " errMsg=" + uiError.errorMessage +
                    " errDetail=" + uiError.errorDetail;
            AppLogger.error(error);
            notifyError(Platform.QQ, error);
        }

        @Override
        public void onCancel()
        {
            AppLogger.info("onCancel");
            notifyCancel(Platform.QQ);
        }

    }
}
