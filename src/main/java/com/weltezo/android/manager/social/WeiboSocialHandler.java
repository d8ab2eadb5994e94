/*
 * Wraps the Weibo SDK for login and for text or image sharing, and reports results as
 * notifyComplete, notifyCancel or notifyError for Platform.WEIBO. authorize and share each set
 * their own handler field and clear the other, so at most one is non-null. The host activity must
 * forward results to onActivityResult, which routes them to that handler. AuthListener and
 * ShareCallback then translate the SDK callbacks into listener calls.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.util.Locale;

public class WeiboSocialHandler extends SocialHandler {

    private WeiboHelper weiboHelper;
    private WbShareHandler shareHandler;
    private SsoHandler ssoHandler;
    /**
     * Holds the token from the latest successful login, and it is kept even when the session is
     * invalid.
     */
    private Oauth2AccessToken accessToken;


    @Override
    public void init(Context context, PlatformConfig.IPlatform config) {
        super.init(context, config);
        weiboHelper = WeiboHelper.getInstance(context);
    }

    @Override
    public <T> void authorize(Activity activity, SocialListener<T> listener) {
        super.authorize(activity, listener);
        // A new SsoHandler is made on each call. It stays set until a share starts, so later
        // activity results are passed to it.
        shareHandler = null;
        ssoHandler = new SsoHandler(activity);
        ssoHandler.authorize(new AuthListener());
    }

    @Override
    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener) {
        super.share(activity, shareInfo, listener);
        // Recreated and registered on each share. It stays non-null until an authorization starts,
        // so onActivityResult treats later results as share results.
        ssoHandler = null;
        shareHandler = new WbShareHandler(activity);
        // The app is registered on the newly created handler before shareMessage uses it.
        shareHandler.registerApp();
        WeiboMultiMessage weiboMessage = null;
        // Type 1 shares only shareText as a text object and type 2 only the local image path.
        // Other types are reported as unsupported and nothing is sent.
        switch (shareInfo.shareType()) {
            case 1:
                weiboMessage = new WeiboMultiMessage();
                weiboMessage.textObject = buildTextObject(shareInfo);
                break;
            case 2:
                weiboMessage = new WeiboMultiMessage();
                weiboMessage.imageObject = buildImageObject(shareInfo);
                break;
        }
        if (weiboMessage == null) {
            notifyError(platform.getName(), String.format(Locale.CHINA, "%s not support %d share type",
                    platform.getName().name(), shareInfo.shareType()));
            return;
        }
        // The outcome returns as an activity result, which onActivityResult passes to
        // ShareCallback.
        shareHandler.shareMessage(weiboMessage, true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLogger.info("requestCode = %d,resultCode = %d,data = %s",requestCode,resultCode,data);
        // Before any authorize or share both fields are null, so the result is only logged.
        if(ssoHandler != null){
            AppLogger.info("mSsoHandler.authorizeCallBack");
            ssoHandler.authorizeCallBack(requestCode,resultCode,data);
        }
        if(shareHandler != null){
            AppLogger.info("mWbShareHandler.doResultIntent");
            // A missing intent, or one with no extras, counts as a cancel and is not passed to the
            // SDK.
            if(data==null||data.getExtras()==null){
                AppLogger.info("onWbShareCancel");
                notifyCancel(Platform.WEIBO);
                return;
            }
            shareHandler.doResultIntent(data, new ShareCallback());
        }
    }

    private class AuthListener implements WbAuthListener{

        @Override
        public void onSuccess(Oauth2AccessToken oauth2AccessToken) {
            // The field is set before the validity check, so it holds the newest token even for an
            // invalid session.
            accessToken = oauth2AccessToken;
            // An invalid session stores nothing and is reported to the listener as an error.
            if(accessToken.isSessionValid()){
                AccessTokenKeeper.writeAccessToken(AppGlobals.getAppContext(), accessToken);
                AppLogger.info("onSuccess uid = %s",oauth2AccessToken.getUid());
                // The first argument is 3 here and 1 in the WeChat handler, and the uid becomes
                // the id.
                SocialInfo socialInfo = new SocialInfo(3,oauth2AccessToken.getUid(),oauth2AccessToken.getToken());
                notifyComplete(Platform.WEIBO,socialInfo);
            } else {
                notifyError(Platform.WEIBO,"invalid session");
            }
        }

        @Override
        public void cancel() {
            AppLogger.info("cancel");
            notifyCancel(Platform.WEIBO);
        }

        @Override
        public void onFailure(WbConnectErrorMessage wbConnectErrorMessage) {
            // The error code and message are logged and then sent to the listener in the same
            // format.
            AppLogger.error("onFailure errorCode = %s,errorMessage = %s",wbConnectErrorMessage.getErrorCode(),wbConnectErrorMessage.getErrorMessage());
            String errorMessage = String.format(Locale.CHINA,"onFailure errorCode = %s,errorMessage = %s",
                    wbConnectErrorMessage.getErrorCode(),
                    wbConnectErrorMessage.getErrorMessage());
            notifyError(Platform.WEIBO,errorMessage);
        }
    }

    /**
     * Success passes the shareInfo field inherited from the base class.
     */
    private class ShareCallback implements WbShareCallback{

        @Override
        public void onWbShareSuccess() {
            AppLogger.info("onWbShareSuccess");
            notifyComplete(Platform.WEIBO,shareInfo);
        }

        @Override
        public void onWbShareCancel() {
            AppLogger.info("onWbShareCancel");
            notifyCancel(Platform.WEIBO);

        }

        @Override
        public void onWbShareFail() {
            AppLogger.info("onWbShareFail");
            notifyError(Platform.WEIBO,"wb share fail");
        }
    }


    @Override
    public boolean isInstalled(Context context) {
        return BitmapUtils.isPackageInstalled(context,"com.sina.weibo");
    }

    private TextObject buildTextObject(IShareInfo shareInfo) {
        TextObject textObject = new TextObject();
        // Only shareText is shared; shareTitle, shareDesc and shareUrl are not read.
        textObject.text = shareInfo.shareText();
        return textObject;
    }

    private ImageObject buildImageObject(IShareInfo shareInfo) {
        ImageObject imageObject = new ImageObject();
        imageObject.imagePath = shareInfo.localImagePath();
        return imageObject;
    }
}
