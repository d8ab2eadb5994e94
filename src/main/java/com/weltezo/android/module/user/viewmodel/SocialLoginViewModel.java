/*
 * Drives third-party login. The host hands getSocialListener to the social SDK, and a completed
 * authorization with non-null info calls socialLogin. socialLogin sends the open type, open id and
 * access token to the server and, on success, fires VM_EVENT_SOCIAL_LOGIN and logs the user in. If
 * the server reports the open id unknown, VM_EVENT_SOCIAL_REGISTER is fired with the SocialInfo so
 * the host can start registration; other errors fire VM_EVENT_SOCIAL_FAILURE. Stats throughout use
 * the page name set by the host.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialListener;
import com.weltezo.android.module.user.utils.UserUtils;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.functions.Consumer;

public class SocialLoginViewModel extends BaseViewModel {

    public static final String VM_EVENT_SOCIAL_LOGIN = "vm_event_social_login";
    /**
     * Carries the SocialInfo as payload so the registration flow can reuse the third-party
     * credentials.
     */
    public static final String VM_EVENT_SOCIAL_REGISTER = "vm_event_social_register";
    /**
     * Fired at the start of every socialLogin call, before the request is sent.
     */
    public static final String VM_EVENT_SOCIAL_LOGIN_START = "vm_event_social_login_start";
    public static final String VM_EVENT_SOCIAL_FAILURE = "vm_event_social_failure";

    private String mPageName;
    /**
     * Created once in the constructor and returned by getSocialListener, so all authorizations for
     * this view model share one listener.
     */
    private SocialListener<SocialInfo> mSocialListener;

    public SocialLoginViewModel(@NonNull Application application) {
        super(application);
        initSocialListener();
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    protected String pageName() {
        return StringUtils.nullToEmpty(mPageName);
    }

    @SuppressLint("CheckResult")
    public void socialLogin(SocialInfo socialInfo) {
        fireEvent(VM_EVENT_SOCIAL_LOGIN_START);
        ApiClient.getInstance().getApiService()
                .socialLogin(socialInfo.openType, socialInfo.openId, socialInfo.accessToken)
                .compose(this.<Response<User>>bindUntilDestroy())
                .compose(ResponseTransformers.<User>extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        AppLogger.info("user = %s", user);
                        // Here the login event is fired before UserManager.login runs.
                        fireEvent(VM_EVENT_SOCIAL_LOGIN);
                        UserManager.getInstance().login(user);
                        UserUtils.statLoginSuccess(pageName(), socialInfo, user);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        int errorCode = HttpException.getAPIErrorCode(throwable);
                        // CODE_OPEN_ID_NOT_EXIST means the third-party account has no user yet, so
                        // registration is requested instead of reporting failure.
                        if (Response.CODE_OPEN_ID_NOT_EXIST == errorCode) {
                            //用户未注册
                            fireEvent(VM_EVENT_SOCIAL_REGISTER, socialInfo);
                        } else {
                            fireEvent(VM_EVENT_SOCIAL_FAILURE);
                        }
                    }
                });
    }

    private void initSocialListener() {
        mSocialListener = new SocialListener<SocialInfo>() {
            @Override
            public void onComplete(Platform platform, SocialInfo socialInfo) {
                AppLogger.info("onComplete platform = %s,socialInfo = %s", platform, socialInfo);
                // A null SocialInfo is only logged; no stat, request or event follows.
                if (socialInfo != null) {
                    socialAuthSucStat(platform);
                    socialLogin(socialInfo);
                }
            }

            @Override
            public void onError(Platform platform, String errorMessage) {
                socialAuthFailStat(platform, errorMessage);
                AppLogger.error("onError platform = %s,errMsg = %s", platform, errorMessage);
            }

            @Override
            public void onCancel(Platform platform) {
                AppLogger.info("onCancel platform = %s", platform);
            }
        };
    }

    public SocialListener<SocialInfo> getSocialListener() {
        return mSocialListener;
    }

    public void socialLoginClickStat(Platform platform) {
        int platformType = UserUtils.getPlatformType(platform);
        Stat.HitBuilder statBuilder = null;
        // Only the "login_register" and "ali_phone" pages send this click stat; for any other page
        // name statBuilder stays null and nothing is sent.
        if ("login_register".equals(pageName())) {
            statBuilder = Stat.controlHit(pageName(), "bottom_choice");
        } else if ("ali_phone".equals(pageName())) {
            statBuilder = Stat.controlHit(pageName(), "other_login");
        }
        if (statBuilder != null) {
            statBuilder
                    .intProperty("qe_third_party", platformType)
                    .send2();
        }
    }

    private void socialAuthSucStat(Platform platform) {
        Stat.customHit(pageName(), "social_auth")
                .property("qe_type", "suc")
                .intProperty("qe_third_party", UserUtils.getPlatformType(platform))
                .send2();
    }

    private void socialAuthFailStat(Platform platform, String msg) {
        Stat.customHit(pageName(), "social_auth")
                .property("qe_type", "fail")
                .property("msg", msg)
                .intProperty("qe_third_party", UserUtils.getPlatformType(platform))
                .send2();
    }

    public void clickNormalPhoneLoginStat() {
        // Always recorded on the "ali_phone" page with a fixed qe_third_party of 4, whatever page
        // name is set.
        Stat.controlHit("ali_phone", "other_login")
                .intProperty("qe_third_party", 4)
                .send2();
    }


}
