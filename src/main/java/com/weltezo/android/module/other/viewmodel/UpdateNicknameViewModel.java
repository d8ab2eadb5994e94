/*
 * View model for saving the nickname: the trimmed input is encrypted through SecurityGuardHelper
 * and sent to the nickname update API. On an OK response it posts an UpdateUserInfoEvent and a
 * success toast. Otherwise it toasts the server message or a default failure text.
 */
package com.weltezo.android.module.other.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.weltezo.android.manager.SecurityGuardHelper;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.draratro.android.R;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class UpdateNicknameViewModel extends UpdateUserTextViewModel {

    public UpdateNicknameViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void registerViewEventHandlers() {
        super.registerViewEventHandlers();

    }

    @Override
    public Observable<Response> createUpdateUserInfoObservable(String input) {


        // Encryption runs when the observable is built, before any subscription, so it happens on
        // the calling thread.
        final String encryptedString = SecurityGuardHelper.getInstance().encrypt(input);

        AppLogger.debug("original nickName = %s", input);
        AppLogger.debug("encrypt nickName = %s", encryptedString);

        // There is no doOnError here, so a request error produces only the base class's failure
        // event and no toast.
        return ApiClient.getInstance().getApiService().updateNickName(encryptedString)
                .doOnNext(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        onUpdateResponse(response);
                    }

                    public void onUpdateResponse(Response response) throws Exception {

                        if (response.isOK()) {
                            EventBus.getDefault().post(new UpdateUserInfoEvent());
                            fireEvent("vm_event_toast", getString(R.string.update_nickname_success));
                        } else {
                            // An empty or null server message falls back to the local failure
                            // string, e.g. a blank message shows update_nickname_failure.
                            String toastMsg = TextUtils.isEmpty(response.message) ? getString(R.string.update_nickname_failure) : response.message;
                            fireEvent("vm_event_toast", toastMsg);
                        }
                    }
                });


    }


}
