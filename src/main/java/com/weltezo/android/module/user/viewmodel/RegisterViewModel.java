/*
 * Sends the final registration request with the details collected in the RegisterInfo bound under
 * KEY_REGISTER_INFO. The request is started by the VIEW_EVENT_REGISTER view event, and the phone
 * number is encrypted before it is sent. The endpoint is phone or social, depending on the info's
 * type. On success the user is logged in, VM_EVENT_LOGIN is fired and a chat workgroup is joined.
 * On failure the API error code is mapped to a toast message.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.module.user.utils.UserUtils;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.polo.User;
import com.draratro.android.R;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

/**
 * 1.注册信息填写
 * 2.注册
 */
public class RegisterViewModel extends BaseViewModel {

    /**
     * View event that sends the next-click stat and then calls register.
     */
    public static final String VIEW_EVENT_REGISTER = "vm_view_event_register";
    /**
     * Binding key for the RegisterInfo; register, createRegisterObservable and clickNextStat read
     * it.
     */
    public static final String KEY_REGISTER_INFO = "key_register_info";
    /**
     * Fired after a successful registration has logged the user in.
     */
    public static final String VM_EVENT_LOGIN = "vm_event_login";

    public RegisterViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_REGISTER, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object viewEvent, Object event) {
                clickNextStat();
                register();
            }
        });
    }

    @SuppressLint("CheckResult")
    public void register() {
        // Calls toString on the bound RegisterInfo, so register needs KEY_REGISTER_INFO to be set.
        AppLogger.info(getRegisterInfo().toString());
        RegisterViewModel model = this;
        createRegisterObservable()
                .compose(this.<Response<User>>bindUntilDestroy())
                .compose(ResponseTransformers.<User>extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<User>) user -> {
                    // Success order: request-success event, login, register stat, VM_EVENT_LOGIN,
                    // then joining the workgroup, so hosts reacting to the login event see a
                    // logged-in user.
                    model.fireEvent("vm_event_request", "vm_request_success");
                    UserManager.getInstance().login(user);
                    UserUtils.statRegisterSuccess("mask_choice", getSocialInfo(), user);
                    model.fireEvent(VM_EVENT_LOGIN);
                    Messenger.getInstance()
                            .joinWorkgroup(new ChatSessionMinimal(1,
                                    MessageConstant.CHAT_WORKGROUP_ID));
                }, e1 -> {
                    AppLogger.error(Log.getStackTraceString(e1));
                    model.fireEvent("vm_event_request", "vm_request_failure");
                    // The API error code is mapped to a message by UserUtils.getErrorMessage; an
                    // empty or null message falls back to the generic error_sth_wrong string.
                    int errorCode = HttpException.getAPIErrorCode(e1);
                    String errorMessage = UserUtils.getErrorMessage(errorCode);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        model.fireEvent("vm_event_toast", errorMessage);
                    } else {
                        model.fireEvent("vm_event_toast", model.getString(R.string.error_sth_wrong));
                    }
                });
    }

    private Observable<Response<User>> createRegisterObservable() {
        // Only the phone is encrypted; the code, gender and age label are sent as stored in
        // RegisterInfo.
        String encryptPhone = SecurityGuardHelper.getInstance().encrypt(getRegisterInfo().phone);
        RegisterInfo registerInfo = getRegisterInfo();
        Observable<Response<User>> registerObservable;
        // Type 1 is the social flow and adds the open type, open id and access token, so
        // socialInfo must be non-null there.
        if (registerInfo.type == 1) {
            SocialInfo socialInfo = registerInfo.socialInfo;
            registerObservable = ApiClient
                    .getInstance()
                    .getApiService()
                    .registerBySocial(encryptPhone, getRegisterInfo().code,
                            getRegisterInfo().gender, getRegisterInfo().ageLabel,
                            socialInfo.openType, socialInfo.openId, socialInfo.accessToken);
        } else {
            registerObservable = ApiClient
                    .getInstance()
                    .getApiService()
                    .registerByPhone(encryptPhone, getRegisterInfo().code,
                            getRegisterInfo().gender, getRegisterInfo().ageLabel);
        }
        return registerObservable;
    }

    private RegisterInfo getRegisterInfo() {
        // Returns whatever is bound under KEY_REGISTER_INFO, which is null when nothing has been
        // set yet.
        return getBindingValue(KEY_REGISTER_INFO);
    }

    private SocialInfo getSocialInfo() {
        // Guards against an unset RegisterInfo so the stats below can run without registration
        // details.
        if (getRegisterInfo() == null) {
            return null;
        }
        return getRegisterInfo().socialInfo;
    }

    private void clickSkipStat() {
        Stat.controlHit("mask_choice", "bottom_skip").send2();
    }

    private void clickNextStat() {
        // qe_third_party is added only when social info exists, so plain phone registrations send
        // the hit without it.
        Stat.HitBuilder statBuilder = Stat.controlHit("sex_choice", "top_next");
        SocialInfo socialInfo = getSocialInfo();
        if (socialInfo != null) {
            int openType = UserUtils.getOpenType(socialInfo);
            statBuilder.intProperty("qe_third_party", openType);
        }
        statBuilder.send2();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
    }
}
