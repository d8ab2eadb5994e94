/*
 * Backs the phone login screen with two routes. The first is the base class's send-code and
 * check-code flow, where a successful check logs the user in through loginByPhone. The second is
 * one-tap login: the view event VIEW_EVENT_ALI_PHONE_LOGIN asks PhoneNumberAuthHelper for a token,
 * and the token is exchanged with the server. If that server reports CODE_PHONE_NOT_EXIST, the
 * returned phone and code are written to the bindings, and no failure toast is raised. Both routes
 * log in through UserManager and record stats under the page name set by the host.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.utils.UserUtils;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * 1.校验手机号
 * 2.获取验证码
 * 3.登录
 */
public class LoginViewModel extends VerifyCodeViewModel {

    public LoginViewModel(@NonNull Application application) {
        super(application);
        // Registered in the constructor so the one-tap view event is handled for the whole life of
        // the view model; the click stat is sent before authentication starts.
        bindViewEventHandler(VIEW_EVENT_ALI_PHONE_LOGIN, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object viewEvent, Object event) {
                clickAliPhoneStat();
                aliPhoneAuth();
            }
        });
    }

    @SuppressLint("CheckResult")
    @Override
    protected Observable<Response> getVerifyCodeObservable(String phone) {
        // bindUntilDestroy drops the request when the view model is destroyed; checkSuccess then
        // turns non-success responses into errors for the base class.
        return ApiClient.getInstance().getApiService().getLoginVerifyCode(phone)
                .compose(this.<Response>bindUntilDestroy())
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    @SuppressLint("CheckResult")
    @Override
    protected Observable<Response<User>> checkVerifyCodeObservable(String phone, String verifyCode) {
        // Stat sent when the check observable is built, before the request runs.
        clickNextClickStat();
        return ApiClient.getInstance().getApiService().loginByPhone(phone, verifyCode)
                .compose(this.<Response<User>>bindUntilDestroy())
                .compose(ResponseTransformers.<User>checkResponse())
                .doAfterNext(new Consumer<Response<User>>() {
                    @Override
                    public void accept(Response<User> response) throws Exception {
                        AppLogger.info("doAfterNext user = %s", response.data.toString());
                        UserManager.getInstance().login(response.data);
                        UserUtils.statLoginSuccess(pageName(), null, response.data);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * View event key bound in the constructor to start one-tap login.
     */
    public static final String VIEW_EVENT_ALI_PHONE_LOGIN = "view_event_ali_phone_login";

    /**
     * Stat page name supplied by the host; pageName turns null into an empty string.
     */
    private String mPageName;

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    @Override
    protected String pageName() {
        return StringUtils.nullToEmpty(mPageName);
    }

    public void aliPhoneAuth() {
        // Marks a request as started so the view can show progress; both failure paths below fire
        // the matching vm_request_failure.
        fireEvent("vm_event_request", "vm_request_start");
        PhoneNumberAuthHelper phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(AppGlobals.getAppContext());
        // Token request with a 5 * 1000 = 5000 ms timeout; on success the token string goes
        // straight to the server login.
        phoneNumberAuthHelper.getLoginToken(5 * 1000, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                AppLogger.info("onTokenSuccess");
                aliPhoneAuthSucStat();
                aliPhoneLogin(s);
            }

            @Override
            public void onTokenFailed(String s) {
                AppLogger.error("onTokenFailed: %s", s);
                aliPhoneAuthFailStat(s);
                // Failure is reported as a request failure plus a fixed toast asking the user to
                // pick another login method.
                fireEvent("vm_event_request", "vm_request_failure");
                fireEvent("vm_event_toast",
                        "\u624b\u673a\u53f7\u9a8c\u8bc1\u5f02\u5e38\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f");
            }
        });
    }

    @SuppressLint("CheckResult")
    public void aliPhoneLogin(String token) {
        ApiClient.getInstance().getApiService().aliPhoneLogin(token)
                .compose(this.<Response<User>>bindUntilDestroy())
                .doOnNext(new Consumer<Response<User>>() {
                    @Override
                    public void accept(Response<User> response) throws Exception {
                        AppLogger.info("aliPhoneLogin code = %d", response.code);
                        if (Response.CODE_PHONE_NOT_EXIST == response.code) {
                            setBindingValue("key_phone", response.data.phoneNum);
                            setBindingValue("code", response.data.verifyCode);
                        }
                    }
                })
                .compose(ResponseTransformers.<User>checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<User>>() {
                    @Override
                    public void accept(Response<User> response) throws Exception {
                        AppLogger.info("aliPhoneLogin user = %s", response.data);
                        // Login and stat come before handleCheckVerityCode, so the base class
                        // handling runs with the user already logged in.
                        UserManager.getInstance().login(response.data);
                        UserUtils.statLoginSuccess(pageName(), null, response.data);
                        handleCheckVerityCode(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        // When isPhoneNotRegister is true, the phone and code were already stored
                        // above, so no failure event or toast is fired here.
                        if (!isPhoneNotRegister(throwable)) {
                            fireEvent("vm_event_request", "vm_request_failure");
                            fireEvent("vm_event_toast",
                                    "\u624b\u673a\u53f7\u9a8c\u8bc1\u5f02\u5e38\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u767b\u5f55\u65b9\u5f0f");
                        }
                    }
                });
    }

    private void clickNextClickStat() {
        // Click on the next button of the code form, counted each time a check observable is
        // built.
        Stat.controlHit(pageName(), "centre_next").send2();
    }

    private void clickAliPhoneStat() {
        Stat.controlHit(pageName(), "one_login").send2();
    }

    private void aliPhoneAuthSucStat() {
        // Success and failure of token retrieval share the "aliphone_auth" event and differ by
        // qe_type; failures also carry the SDK message.
        Stat.customHit(pageName(), "aliphone_auth").property("qe_type", "suc").send2();
    }

    private void aliPhoneAuthFailStat(String msg) {
        Stat.customHit(pageName(), "aliphone_auth").property("qe_type", "fail")
                .property("msg", msg)
                .send2();
    }
}
