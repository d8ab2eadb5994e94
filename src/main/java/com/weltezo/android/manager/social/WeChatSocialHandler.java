/*
 * Drives WeChat login and sharing through the shared IWXAPI from WeChatHelper and turns the
 * outcomes into notifyComplete, notifyCancel or notifyError calls on the base class. init must run
 * first, since it sets wxHelper. authorize and share only send requests, and their results come
 * back later through onAuthResponse and onShareResponse. A successful login yields a one-time code
 * that requestAccessToken exchanges over HTTP, and parseSocialInfo turns the JSON reply into the
 * SocialInfo the listener finally receives.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.weltezo.android.polo.SocialInfo;
import com.draratro.android.log.AppLogger;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatSocialHandler extends SocialHandler {

    private WeChatHelper wxHelper;

    @Override
    public void init(Context context, PlatformConfig.IPlatform config) {
        super.init(context, config);
        wxHelper = WeChatHelper.getInstance(context);
    }

    @Override
    public <T> void authorize(Activity activity, SocialListener<T> listener) {
        super.authorize(activity, listener);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        // A false result is reported as an error. Otherwise this class notifies the listener from
        // onAuthResponse and the token request.
        boolean result = wxHelper.getApi().sendReq(req);
        AppLogger.info("result = " + result);
        if (!result) {
            notifyError(platform.getName(), "weixin auth request not sent");
        }
    }

    @Override
    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener) {
        super.share(activity, shareInfo, listener);

        WXMediaMessage message = null;
        // Type 1 becomes a webpage link from shareUrl and type 2 an image read from
        // localImagePath. Any other value leaves message null and is rejected below without
        // sending anything.
        switch (shareInfo.shareType()) {
            case 1: {
                WXWebpageObject object = new WXWebpageObject();
                object.webpageUrl = shareInfo.shareUrl();
                message = new WXMediaMessage(object);
            }
            break;
            case 2: {
                WXImageObject object = new WXImageObject();
                object.setImagePath(shareInfo.localImagePath());
                message = new WXMediaMessage();
                message.mediaObject = object;
            }
            break;
        }
        if (message == null) {
            notifyError(platform.getName(), String.format(Locale.CHINA, "%s not support %d share type",
                    platform.getName().name(), shareInfo.shareType()));
            return;
        }
        if (!TextUtils.isEmpty(shareInfo.shareTitle())) {
            message.title = shareInfo.shareTitle();
        }
        if (!TextUtils.isEmpty(shareInfo.shareDesc())) {
            message.description = shareInfo.shareDesc();
        }

        // A thumbnail is made whenever a local image path is set, for webpage shares as well as
        // image shares. A path that fails to decode just leaves thumbData unset.
        if (!TextUtils.isEmpty(shareInfo.localImagePath())) {
            Bitmap bitmap = BitmapFactory.decodeFile(shareInfo.localImagePath());

            if (bitmap != null) {
                // scale the thumbnail so that its pixel data is about 32 KB
                int thumbMaxLength = 32768;
                // The scale is the square root of the size ratio, so both sides shrink by the same
                // factor. For example, a 1000x1000 ARGB_8888 bitmap has 4,000,000 bytes, and
                // 4,000,000 / 32768 ≈ 122.07 gives a scale of about 11.05, so the thumbnail is
                // 90x90 after truncation, or 32,400 bytes. A bitmap already under the limit gets a
                // scale below 1 and is enlarged: 64x64 gives a scale of about 0.707 and a 90x90
                // thumbnail.
                double scale = Math.sqrt((double) bitmap.getByteCount() / (double) thumbMaxLength * 1.0D);
                int desW = (int) ((double) bitmap.getWidth() / scale);
                int desH = (int) ((double) bitmap.getHeight() / scale);
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, desW, desH, true);
                // The full-size bitmap is released once the thumbnail exists, unless it is the
                // thumbnail itself, and only thumbBmp is used after this.
                if (thumbBmp != bitmap) {
                    bitmap.recycle();
                }

                message.thumbData = BitmapUtils.toPngBytes(thumbBmp, true);
            }
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction starts with the platform name, which WeChatHelper.parsePlatform can read
        // back. A type 1 share on WECHAT gives "WECHATwebpage" followed by the current millis.
        // Image shares get no type part because getMediaType returns null.
        req.transaction = wxHelper.buildTransaction(platform.getName(), getMediaType(shareInfo));
        req.message = message;

        // 调用api接口发送数据到微信
        if (platform.getName() == Platform.WECHAT) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (platform.getName() == Platform.WECHAT_MOMENT) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
        // A true result only means the request reached WeChat, and the outcome arrives later
        // through onShareResponse.
        if (!wxHelper.getApi().sendReq(req)) {
            notifyError(platform.getName(), "weixin share request not sent");
        }
    }

    @Override
    public boolean isInstalled(Context context) {
        return BitmapUtils.isPackageInstalled(context,"com.tencent.mm");
    }

    /**
     * Success completes with the shareInfo field inherited from the base class and user cancel
     * cancels. Every other code becomes an error whose text carries errCode and errStr.
     */
    public void onShareResponse(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                notifyComplete(platform.getName(), shareInfo);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                notifyCancel(platform.getName());
                break;
            default:
                String message = String.format(Locale.CHINA, "wechat share error," +
                        "code = %d,errorMsg = %s", baseResp.errCode, baseResp.errStr);
                notifyError(platform.getName(), message);
                break;
        }
    }

    /**
     * Only share type 1 has a media type name. Every other type returns null, so buildTransaction
     * leaves it out.
     */
    private String getMediaType(IShareInfo shareInfo) {
        switch (shareInfo.shareType()) {
            case 1:
                return "webpage";
        }
        return null;
    }

    /**
     * On ERR_OK the listener is not told yet: resp.code is first exchanged for a token, and
     * completion or error comes from that HTTP call.
     */
    public void onAuthResponse(SendAuth.Resp resp) {
        AppLogger.info("onAuthCallback SendAuth.Resp = %s",resp);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                requestAccessToken(resp.code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                notifyCancel(platform.getName());
                break;
            default:
                CharSequence errorCode = TextUtils.concat("weixin auth error (",
                        String.valueOf(resp.errCode), "):", resp.errStr);
                notifyError(platform.getName(), errorCode.toString());
                break;
        }
    }


    private void requestAccessToken(String code) {
        // The host can be replaced through the wechat.api.url system property and otherwise is the
        // public WeChat API host. The one-time code is appended as a query parameter.
        String url = System.getProperty("wechat.api.url", "https://api.weixin.qq.com") + "/sns/oauth2/access_token";
        url += "?appid=YOUR_WECHAT_APP_ID";
        url += "&secret=YOUR_WECHAT_APP_SECRET";
        url += "&code=" + code;
        url += "&grant_type=authorization_code";
        final OkHttpClient client = new OkHttpClient.Builder().build();
        final Request request = new Request.Builder().url(url).build();
        // OkHttp runs enqueued calls and these callbacks on its own worker thread, so the listener
        // is notified from that thread and not the caller's.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AppLogger.info(Log.getStackTraceString(e));
                notifyError(platform.getName(),Log.getStackTraceString(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                SocialInfo info = null;
                // Only a successful HTTP status reads the body, and string() also closes it; other
                // responses are closed directly. Either way a null info, including a 2xx body
                // without the expected fields, ends in notifyError.
                if (response.isSuccessful()) {
                    info = parseSocialInfo(response.body().string());
                } else {
                    response.close();
                }
                if (info != null) {
                    notifyComplete(platform.getName(), info);
                } else {
                    AppLogger.info("response not Successful");
                    notifyError(platform.getName(),"response unsuccessful");
                }
            }
        });
    }

    /**
     * getString throws JSONException when access_token or openid is missing, so a reply lacking
     * either field, or one that is not JSON, yields null. The first SocialInfo argument is 1 here,
     * while the Weibo handler passes 3.
     */
    private SocialInfo parseSocialInfo(String response) {
        SocialInfo info;
        try {
            AppLogger.info("parse access token response");
            JSONObject object = new JSONObject(response);
            String accessToken = object.getString("access_token");
            String openId = object.getString("openid");
            info = new SocialInfo(1, openId, accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }
}
