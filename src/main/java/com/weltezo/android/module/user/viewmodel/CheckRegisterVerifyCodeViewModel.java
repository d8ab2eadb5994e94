/*
 * Runs the verify-code step of registration, choosing between the plain phone endpoints and the
 * social-binding endpoints by the type of the RegisterInfo stored under KEY_REGISTER_INFO. The
 * base VerifyCodeViewModel asks this class for a send-code observable and a check-code observable,
 * then passes the check result back to handleCheckVerityCode. In the social flow, a check response
 * carrying CODE_FORWARD_LOGIN means the account already exists. The user is then logged in
 * straight from the session and userId in the response, and VM_EVENT_SOCIAL_LOGIN is fired. Every
 * other response goes to the base class.
 */
package com.weltezo.android.module.user.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.utils.UserUtils;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.polo.User;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Map;

/**
 * 新用户->获取验证码->验证验证码
 * 第三方登录->(如果是新用户)获取验证码->绑定新手机->验证验证码
 */
public class CheckRegisterVerifyCodeViewModel extends VerifyCodeViewModel {
    /**
     * Binding key for the RegisterInfo that drives this class; every method below reads it, so it
     * must be set before either request is built.
     */
    public static final String KEY_REGISTER_INFO = "key_register_info";
    /**
     * Fired only after a forward-login response has logged the user in, so the host can leave the
     * registration flow.
     */
    public static final String VM_EVENT_SOCIAL_LOGIN = "vm_event_social_login";

    public CheckRegisterVerifyCodeViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected Observable<Response> getVerifyCodeObservable(String phone) {
        Observable<Response> verifyCodeObservable;
        // Type 1 is the social-binding flow named in the class comment; any other type uses the
        // plain registration endpoint.
        if (1 == getRegisterType()) {//第三方手机号绑定
            verifyCodeObservable = ApiClient.getInstance().getApiService().getSocialRegisterVerifyCode(phone);
        } else {
            verifyCodeObservable = ApiClient.getInstance().getApiService().getRegisterVerifyCode(phone);
        }
        // checkSuccess turns a non-success response into an error, the request runs on the io
        // scheduler, and results arrive on the main thread.
        return verifyCodeObservable
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    protected Observable<Response> checkVerifyCodeObservable(String phone, String verifyCode) {
        Observable<Response> checkObservable;
        if (1 == getRegisterType()) {
            SocialInfo socialInfo = ((RegisterInfo) getBindingValue(KEY_REGISTER_INFO)).socialInfo;
            // Sent when the observable is built, before any network result, so the click is
            // counted even if the check fails.
            clickNextClickStat(socialInfo);
            // The social check sends the open type, open id and access token along with the phone
            // and code, so the RegisterInfo must already hold a non-null socialInfo.
            checkObservable = ApiClient.getInstance().getApiService()
                    .checkVerifyCodeForSocialRegister(phone, verifyCode,
                            socialInfo.openType, socialInfo.openId, socialInfo.accessToken)
                    .map(new Function<Response, Response>() {
                        @Override
                        public Response apply(Response response) throws Exception {
                            //303 用户存在，第三方账号已经注册过了
                            if (!response.isOK() && Response.CODE_FORWARD_LOGIN != response.code) {
                                throw HttpException.buildAPIException(response.code, response.message);
                            }
                            return response;
                        }
                    });
        } else {
            checkObservable = ApiClient.getInstance().getApiService().checkRegisterVerifyCode(phone, verifyCode)
                    .compose(ResponseTransformers.checkSuccess());
        }
        return checkObservable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * 注册类型
     */
    private int getRegisterType() {
        // Reads the type fresh from the binding on every call, so a RegisterInfo replaced between
        // send and check changes which endpoint is used.
        return ((RegisterInfo) getBindingValue(KEY_REGISTER_INFO)).type;
    }

    @Override
    protected void handleCheckVerityCode(Response response) {
        AppLogger.info("handleCheckVerityCode = %s", response);
        // All three conditions are needed: social flow, forward-login code, and a Map payload to
        // read the session and userId from.
        if (1 == getRegisterType() && Response.CODE_FORWARD_LOGIN == response.code && response.data instanceof Map) {
            // 已经是用戶，并且走的自动注册走的绑定手机号流程,则autoLogin
            User user = new User();
            Map map = (Map) response.data;
            AppLogger.info("map = %s", map.keySet());
            user.session = (String) map.get("session");
            Object userId = map.get("userId");
            // The numeric type of userId depends on how the payload was parsed, so a Double such
            // as 12345.0 becomes 12345L, a Long is used as is, and anything else is parsed from
            // its string form, e.g. "42" gives 42.
            if (userId instanceof Double) {
                user.userId = ((Double) userId).longValue();
            } else if (userId instanceof Long) {
                user.userId = ((Long) userId);
            } else {
                user.userId = Long.valueOf(String.valueOf(userId));
            }
            //第三方登录流程直接用这个接口登录
            UserManager.getInstance().login(user);
            fireEvent(VM_EVENT_SOCIAL_LOGIN);
            UserUtils.statLoginSuccess("bind_phone",
                    ((RegisterInfo) getBindingValue(KEY_REGISTER_INFO)).socialInfo, user);
        } else {
            // OK responses and forward-login responses outside the social flow take the base class
            // path.
            super.handleCheckVerityCode(response);
        }
    }

    private void clickNextClickStat(SocialInfo socialInfo) {
        int platformType = UserUtils.getOpenType(socialInfo);
        Stat.controlHit("bind_phone", "centre_next")
                .intProperty("qe_third_party", platformType)
                .send2();
    }

    @Override
    protected String pageName() {
        // Fixed page name used by the base class, matching the page used by the stats in this
        // class.
        return "bind_phone";
    }
}
