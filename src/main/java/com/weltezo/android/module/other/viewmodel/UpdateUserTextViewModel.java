/*
 * Abstract base for view models that save one text field of the user profile. The constructor
 * registers a handler so that VIEW_EVENT_SAVE runs updateUserInfo. updateUserInfo validates the
 * trimmed input, fires a start event, subscribes to the subclass's update observable and reports
 * success or failure through "vm_event_request". Subclasses supply the request in
 * createUpdateUserInfoObservable and may tighten checkInputValid.
 */
package com.weltezo.android.module.other.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.draratro.android.R;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

public abstract class UpdateUserTextViewModel extends BaseViewModel {


    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_INPUT = "key_input";
    public static final String VIEW_EVENT_SAVE = "view_event_save";

    public static final String KEY_MAX_COUNT = "key_max_count";

    public UpdateUserTextViewModel(@NonNull Application application) {
        super(application);
        // This runs overridable code from the constructor, so overrides execute before subclass
        // constructors and must not rely on subclass fields.
        registerViewEventHandlers();
    }


    protected void registerViewEventHandlers() {

        bindViewEventHandler(VIEW_EVENT_SAVE, (o1, o2) -> updateUserInfo());

    }

    @SuppressLint("CheckResult")
    public void updateUserInfo() {

        // KEY_INPUT must already be bound to a non-null string, as the activity does in onCreate.
        // For example, "  Tom " is saved as "Tom".
        String input = ((String) getBindingValue(KEY_INPUT)).trim();

        if (!checkInputValid(input)) {

            return;
        }
        fireEvent("vm_event_request", "vm_request_start");

        createUpdateUserInfoObservable(input)
                .compose(ResponseTransformers.checkSuccess())
                .compose(bindUntilDestroy())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response accountResponse) throws Exception {
                        onUpdateResponse(accountResponse);
                    }

                    public void onUpdateResponse(Response accountResponse) throws Exception {
                        // This event makes the activity finish; subclass toasts come earlier from
                        // their own doOnNext.
                        fireEvent("vm_event_request", "vm_request_success");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onUpdateError(throwable);
                    }

                    public void onUpdateError(Throwable throwable1) throws Exception {
                        fireEvent("vm_event_request", "vm_request_failure");
                    }
                });
    }

    protected boolean checkInputValid(String input) {
        if (TextUtils.isEmpty(input)) {
            // Input that is empty after trimming sets the error text and stops before any request
            // or start event.
            setBindingValue(KEY_ERROR_MSG, getString(R.string.error_msg_not_null));
            return false;
        }

        return true;
    }

    public abstract Observable<Response> createUpdateUserInfoObservable(String input);

    public int getMaxCount() {
        // Falls back to 0 when KEY_MAX_COUNT has not been bound.
        Integer countObject = (Integer) getBindingValue(KEY_MAX_COUNT);
        return countObject == null ? 0 : countObject;
    }
}
