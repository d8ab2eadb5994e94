/*
 * View model for saving the profile description, adding a live remaining-character count to the
 * base save flow. Each text change from the view recomputes KEY_REST_COUNT from the bound maximum.
 * Saving calls the description update API and posts an UpdateUserInfoEvent and a toast for the
 * result.
 */
package com.weltezo.android.module.other.viewmodel;

import android.app.Application;
import android.text.Editable;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.draratro.android.R;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class UpdateDescViewModel extends UpdateUserTextViewModel {

    public static final String VIEW_EVENT_INPUT_CHANGED = "view_event_input_changed";
    public static final String KEY_REST_COUNT = "key_rest_count";

    public UpdateDescViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void registerViewEventHandlers() {
        super.registerViewEventHandlers();
        // Calls super first so that the save handler from the base class stays registered
        // alongside this one.
        bindViewEventHandler(VIEW_EVENT_INPUT_CHANGED, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object o, Object event) {

                onInputChanged((Editable) o, event);
            }

            public void onInputChanged(Editable editable, Object msg) {
                        // The remaining count is the bound maximum minus the current length, e.g.
                        // 30 - 12 = "18". If KEY_MAX_COUNT is unbound, getMaxCount gives 0 and the
                        // result is negative.
                        setBindingValue(KEY_REST_COUNT, String.valueOf((getMaxCount() - editable.length())));

            }
        });
    }

    @Override
    public Observable<Response> createUpdateUserInfoObservable(String input) {
        // doOnNext sits inside the observable that the base class later passes through its
        // checkSuccess transformer, so it sees each response before that check. This is why a
        // failure toast can come from here.
        return ApiClient.getInstance().getApiService().
                updateUserDesc(input).doOnNext(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        onUpdateResponse(response);
                    }

                    public void onUpdateResponse(Response response) throws Exception {

                        // On success an UpdateUserInfoEvent is handed to EventBus before the
                        // success toast is fired.
                        if (response.isOK()) {
                            EventBus.getDefault().post(new UpdateUserInfoEvent());
                            fireEvent("vm_event_toast", getString(R.string.update_desc_success));
                        } else {
                            fireEvent("vm_event_toast", getString(R.string.update_desc_failure));
                        }


                    }
                }).doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onUpdateError(throwable);
                    }

                    public void onUpdateError(Throwable throwable) throws Exception {

                        // Network errors only produce a toast here; the base subscriber fires the
                        // request failure event separately.
                        fireEvent("vm_event_toast", getString(R.string.update_desc_failure));
                    }
                });
    }

    @Override
    protected boolean checkInputValid(String input) {

        return super.checkInputValid(input);
    }
}
