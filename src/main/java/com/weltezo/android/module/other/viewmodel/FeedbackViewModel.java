/*
 * Submits user feedback with a QQ contact that may be empty, and reports progress to the screen. A
 * VIEW_EVENT_SUBMIT from the view runs submitFeedback, which reads the bound feedback and QQ text,
 * rejects empty feedback with an error message, and then sends the request off the main thread.
 * Results come back on the main thread as "vm_event_request" states and "vm_event_toast" messages,
 * and KEY_ERROR_MSG is set on errors.
 */
package com.weltezo.android.module.other.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.module.other.FeedbackRepository;
import com.weltezo.android.polo.FeedbackResponse;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.functions.Consumer;

public class FeedbackViewModel extends BaseViewModel {


    public static final String KEY_FEEDBACK = "key_feedback";
    public static final String KEY_QQ = "key_qq";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String VIEW_EVENT_SUBMIT = "view_event_submit";

    private FeedbackRepository mFeedbackModel;

    public FeedbackViewModel(@NonNull Application application) {
        super(application);
        // Registering before the repository exists works because the handler only uses the
        // repository when a submit event arrives later.
        registerViewEventHandler();
        mFeedbackModel = new FeedbackRepository();
    }

    private void registerViewEventHandler() {

        bindViewEventHandler(VIEW_EVENT_SUBMIT, (event, obj) -> submitFeedback());
    }

    @SuppressLint("CheckResult")
    private void submitFeedback() {
        // Both keys must be bound to non-null strings before a submit, since the values are cast
        // and trimmed directly.
        String suggest = ((String) getBindingValue(KEY_FEEDBACK)).trim();
        String qq = ((String) getBindingValue(KEY_QQ)).trim();

        // Feedback made only of spaces trims to empty and is rejected the same way; the QQ value
        // may still be empty.
        if (TextUtils.isEmpty(suggest)) {
            setBindingValue(KEY_ERROR_MSG, getString(R.string.error_msg_not_null));
            return;
        }

        fireEvent("vm_event_request", "vm_request_start");

        mFeedbackModel.submitFeedback(suggest, qq)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<FeedbackResponse>() {
                    @Override
                    public void accept(FeedbackResponse response) throws Exception {
                        // A response that arrives but is not successful is reported as a failure
                        // with a toast, and KEY_ERROR_MSG is left unchanged.
                        if (response.isSuccessful()) {
                            AppLogger.debug("反馈意见提交成功");
                            fireEvent("vm_event_request", "vm_request_success");
                            fireEvent("vm_event_toast", getString(R.string.feedback_success));
                        } else {
                            fireEvent("vm_event_request", "vm_request_failure");
                            fireEvent("vm_event_toast", getString(R.string.feedback_failure));
                        }
                        AppLogger.debug("FeedbackResponse = %s", response);

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        AppLogger.error(Log.getStackTraceString(throwable));
                        fireEvent("vm_event_request", "vm_request_failure");
                        setBindingValue(KEY_ERROR_MSG, getString(R.string.error_sth_wrong));
                        fireEvent("vm_event_toast", getString(R.string.feedback_failure));
                    }
                });
    }
}
