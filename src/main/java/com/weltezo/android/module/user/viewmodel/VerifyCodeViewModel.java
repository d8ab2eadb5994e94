/*
 * Drives a phone verification-code screen: it validates the phone number and six-digit code held
 * in binding values, requests a code, runs a resend countdown, then checks the code. The flow runs
 * from the view events bound in the constructor, through the two done-pressed methods, to
 * getVerifyCode and checkVerityCode. Those two subscribe to observables that subclasses supply,
 * along with a page name used for statistics hits. Results reach the view as fired events and as
 * values under KEY_COUNT_DOWN and KEY_ERROR_MSG. The isCountDown flag is shared by getVerifyCode,
 * the timer and its dispose action, and it blocks repeat sends until the countdown ends or is
 * cancelled.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.module.user.utils.UserUtils;
import com.weltezo.android.util.InputValidator;
import com.draratro.android.R;
import com.draratro.android.http.HttpException;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public abstract class VerifyCodeViewModel extends BaseViewModel {

    public static final String KEY_COUNT_DOWN = "key_resend_code";
    public static final String KEY_SEND_CODE_ENABLED = "key_send_code_enabled";
    public static final String KEY_CHECK_CODE_VALID_ENABLED = "key_check_code_valid_enabled";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_PHONE = "key_phone";
    public static final String KEY_CODE = "code";

    public static final String VIEW_EVENT_PHONE_CHANGED = "view_event_phone_changed";
    public static final String VIEW_EVENT_CODE_CHANGED = "view_event_code_changed";
    public static final String VIEW_EVENT_SEND_CODE = "view_event_send_code";
    public static final String VIEW_EVENT_CHECK_CODE_VALID = "view_event_check_code_valid";

    public static final String VM_EVENT_PHONE_NOT_EXIST = "vm_event_phone_not_exist";
    public static final String VM_EVENT_SEND_CODE_START = "vm_event_send_code_start";
    public static final String VM_EVENT_SEND_CODE_SUCCESS = "vm_event_send_code_success";
    public static final String VM_EVENT_CHECK_CODE_SUCCESS = "vm_event_check_code_success";

    /**
     * True from startCountDownTimer until the countdown completes or is disposed.
     */
    private boolean isCountDown;
    /**
     * Kept so that a failed send can cancel the running countdown.
     */
    private Disposable mCountDownDisposable;

    public VerifyCodeViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_PHONE_CHANGED, (s, o) -> {
            // The send button's enabled state is recomputed on every phone edit.
            boolean enabled = InputValidator.isPhoneNumber((String) getBindingValue(KEY_PHONE));
            setBindingValue(KEY_SEND_CODE_ENABLED, enabled);
        });

        bindViewEventHandler(VIEW_EVENT_CODE_CHANGED, (s, o) -> {
            String phoneNumber = (String) getBindingValue(KEY_PHONE);
            String code = (String) getBindingValue(KEY_CODE);
            boolean enabled = InputValidator.isPhoneNumber(phoneNumber) && InputValidator
                    .isSixDigitCode(code);
            setBindingValue(KEY_CHECK_CODE_VALID_ENABLED, enabled);
            // A valid phone plus a valid six-digit code submits the check at once, so typing the
            // last digit triggers verification without pressing done.
            if (InputValidator.isPhoneNumber(phoneNumber) && InputValidator
                    .isSixDigitCode(code)) {
                onVerifyCodeEditDonePressed(null);
            }
        });

        bindViewEventHandler(VIEW_EVENT_SEND_CODE, (s, o) -> {
            // Routing through onPhoneEditDonePressed applies the same phone validation as the
            // keyboard action.
            onPhoneEditDonePressed(null);
        });

        bindViewEventHandler(VIEW_EVENT_CHECK_CODE_VALID, (s, o) -> {
        });
    }

    /**
     * The view argument is unused, which is why the handlers above pass null; the method returns
     * true in every case.
     */
    public boolean onPhoneEditDonePressed(View view) {
        String phoneNumber = (String) getBindingValue(KEY_PHONE);
        if (!InputValidator.isPhoneNumber(phoneNumber)) {
            setHintMsg(getString(R.string.phone_invalid));
        } else {
            // An invalid number only sets a hint message and sends no request.
            getVerifyCode(phoneNumber);
        }
        return true;
    }

    public boolean onVerifyCodeEditDonePressed(View view) {
        String phoneNumber = (String) getBindingValue(KEY_PHONE);
        String code = (String) getBindingValue(KEY_CODE);
        if (!InputValidator.isPhoneNumber(phoneNumber)) {
            setHintMsg(getString(R.string.phone_invalid));
        } else if (!InputValidator.isSixDigitCode(code)) {
            setHintMsg(getString(R.string.verify_code_invalid));
        } else {
            // Phone is checked before code, so only one hint is shown, the phone one taking
            // priority.
            checkVerityCode(phoneNumber, code);
        }
        return true;
    }

    @SuppressLint("CheckResult")
    private void getVerifyCode(String phone) {
        if (isCountDown) {
            // Sends are dropped while a countdown is active.
            return; // 防抖
        }
        clickSendCodeStat();
        fireEvent(VM_EVENT_SEND_CODE_START);
        // The countdown starts before the request, so taps made while the request is still in
        // flight are dropped too.
        startCountDownTimer();
        // The phone number is encrypted by SecurityGuardHelper before it reaches the subclass
        // observable.
        getVerifyCodeObservable(SecurityGuardHelper.getInstance().encrypt(phone))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        onVerifyCodeSent(response);
                    }

                    public void onVerifyCodeSent(Response response) throws Exception {
                        fireEvent(VM_EVENT_SEND_CODE_SUCCESS);
                        sendCodeSucStat();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onVerifyCodeError(throwable);
                    }

                    public void onVerifyCodeError(Throwable throwable) throws Exception {
                        AppLogger.error("getVerifyCode = " + Log.getStackTraceString(throwable));
                        dealThrowable(throwable);
                        // Cancelling stops the countdown and clears isCountDown through
                        // doOnDispose, and the label is reset so the user can resend right away.
                        cancelCountDownTimer();
                        setBindingValue(KEY_COUNT_DOWN, getString(R.string.resend_code));
                    }
                });
    }

    @SuppressLint("CheckResult")
    private void checkVerityCode(@NonNull String phone, @NonNull String verifyCode) {
        clickCheckCodeStat();
        // Paired with a later request success or failure event, so listeners can track the request
        // state.
        fireEvent("vm_event_request", "vm_request_start");
        // Only the phone is encrypted; the code is passed as entered.
        checkVerifyCodeObservable(SecurityGuardHelper.getInstance().encrypt(phone),
                verifyCode)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<Object>>() {
                    @Override
                    public void accept(Response<Object> response) throws Exception {
                        onCheckVerifyCodeSuccess(response);
                    }

                    public void onCheckVerifyCodeSuccess(Response<Object> response) throws Exception {
                        AppLogger.info("checkVerityCode success");
                        handleCheckVerityCode(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onCheckVerifyCodeError(throwable);
                    }

                    public void onCheckVerifyCodeError(Throwable throwable) throws Exception {
                        AppLogger.error("checkVerityCode = " + Log.getStackTraceString(throwable));
                        handleCheckVerityCodeThrowable(throwable);
                    }
                });
    }

    protected void handleCheckVerityCodeThrowable(Throwable throwable) {
        // A phone-not-registered error is handled as its own outcome, with no failure event and no
        // error message.
        if (!isPhoneNotRegister(throwable)) {
            fireEvent("vm_event_request", "vm_request_failure");
            dealThrowable(throwable);
        }
    }

    protected boolean isPhoneNotRegister(Throwable throwable) {
        boolean result = false;
        // Besides answering, this check fires the success and phone-not-exist events and records
        // the check-success hit when the error code matches.
        if (Response.CODE_PHONE_NOT_EXIST == HttpException.getAPIErrorCode(throwable)) {
            fireEvent("vm_event_request", "vm_request_success");
            fireEvent(VM_EVENT_PHONE_NOT_EXIST);
            checkCodeSucStat(pageName());
            result = true;
        }
        return result;
    }

    protected abstract String pageName();

    /**
     * The caller picks T; checkVerityCode subscribes with Response of Object.
     */
    protected abstract <T> Observable<Response<T>> checkVerifyCodeObservable(String phoneNumber,
                                                                    String verifyCode);

    protected abstract Observable<Response> getVerifyCodeObservable(String phoneNumber);

    // 每秒更新重发验证码的倒计时
    @SuppressLint("CheckResult")
    private void startCountDownTimer() {
        isCountDown = true;
        mCountDownDisposable =
                Observable.intervalRange(1, 61, 0, 1, TimeUnit.SECONDS)
                        .compose(bindUntilDestroy())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .doOnDispose(new Action() {
                            @Override
                            public void run() throws Exception {
                                AppLogger.info("doOnDispose");
                                // Without clearing the flag here, a cancelled countdown would
                                // leave isCountDown true and block every later send.
                                isCountDown = false;
                            }
                        })
                        .subscribe((Consumer<Long>) aLong -> {
                            AppLogger.info("CountDownTimer = %d", 61 - aLong);
                            setBindingValue(KEY_COUNT_DOWN, String.format(
                                    getString(R.string.resend_code_with_timer),
                                    61 - aLong));
                        }, (Consumer<Throwable>) throwable -> {
                            AppLogger.error(Log.getStackTraceString(throwable));
                        }, () -> {
                            AppLogger.info("startCountDownTimer  complete");
                            // On normal completion the label reverts to the resend text and sends
                            // are allowed again.
                            setBindingValue(KEY_COUNT_DOWN, getString(R.string.resend_code));
                            isCountDown = false;
                        });
    }

    private void cancelCountDownTimer() {
        // Skipped when no countdown has started yet or when it is already disposed.
        if (mCountDownDisposable != null && !mCountDownDisposable.isDisposed()) {
            mCountDownDisposable.dispose();
        }
    }

    // 错误信息处理
    private void dealThrowable(Throwable throwable) {
        // The API error code is mapped to a message; a null or empty result falls back to a
        // generic toast event instead of the hint binding.
        String errorMsg = UserUtils.getErrorMessage(HttpException.getAPIErrorCode(throwable));
        if (!TextUtils.isEmpty(errorMsg)) {
            setHintMsg(errorMsg);
        } else {
            String errMsg = getString(R.string.error_sth_wrong);
            fireEvent("vm_event_toast", errMsg);
        }
    }

    private void setHintMsg(String msg) {
        setBindingValue(KEY_ERROR_MSG, msg);
    }

    /**
     * The default handling fires the success events; subclasses can override it to use the
     * response.
     */
    protected void handleCheckVerityCode(Response response) {
        fireEvent("vm_event_request", "vm_request_success");
        fireEvent(VM_EVENT_CHECK_CODE_SUCCESS);
    }

    public String getPhone() {
        return (String) getBindingValue(KEY_PHONE);
    }

    public String getCode() {
        return (String) getBindingValue(KEY_CODE);
    }

    private void clickSendCodeStat() {
        Stat.controlHit(pageName(), "send_code").send2();
    }

    private void sendCodeSucStat() {
        Stat.customHit(pageName(), "sendcode_suc").send2();
    }

    private void clickCheckCodeStat() {
        Stat.controlHit(pageName(), "check_code").send2();
    }

    /**
     * Unlike the other statistics helpers it takes the page name as an argument and cannot be
     * overridden.
     */
    public final void checkCodeSucStat(String pageName) {
        Stat.customHit(pageName, "checkcode_suc").send2();
    }
}
