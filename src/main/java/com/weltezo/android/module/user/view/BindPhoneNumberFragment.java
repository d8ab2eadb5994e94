/*
 * Verification-code step for binding a phone number during registration. It reads a RegisterInfo
 * from its arguments and hands it to CheckRegisterVerifyCodeViewModel. When the view model reports
 * a valid code, it writes the entered phone and code into that RegisterInfo and pushes
 * BirthdayAndGenderFragment with it. A social-login event from the view model closes the activity
 * instead.
 */
package com.weltezo.android.module.user.view;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.module.user.viewmodel.CheckRegisterVerifyCodeViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.PageName;

@PageName("bind_phone")
public class BindPhoneNumberFragment extends VerifyCodeFragment<CheckRegisterVerifyCodeViewModel> {

    /**
     * RegisterInfo is stored as a Parcelable under key_register_info, the same key
     * onActivityCreated reads it back from.
     */
    public static Fragment newInstance(RegisterInfo registerInfo) {
        BindPhoneNumberFragment bindPhoneNumberFragment = new BindPhoneNumberFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_register_info", registerInfo);
        bindPhoneNumberFragment.setArguments(bundle);
        return bindPhoneNumberFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        phoneEditRequestFocus();
        Bundle bundle = getArgumentsSafe();
        RegisterInfo registerInfo = bundle.getParcelable("key_register_info");
        if (registerInfo != null) {
            AppLogger.debug("registerInfo = %s", registerInfo);
            vm().bind("key_register_info", registerInfo);
        }
        vm().bindVmEventHandler("vm_event_check_code_success", v -> {
            // Phone and code are read from the edit fields at the moment of success and overwrite
            // any values already in the RegisterInfo.
            registerInfo.phone = String.valueOf(mEtPhone.getText());
            registerInfo.code = String.valueOf(mEtCode.getText());
            Activity activity = getActivity();
            if (activity instanceof IFragmentStack) {
                // The success stat is sent only when the host can push fragments, so it is
                // recorded only alongside an actual navigation.
                vm().checkCodeSucStat(pageName());
                ((IFragmentStack) activity)
                        .onPushFragment(BirthdayAndGenderFragment.newInstance(registerInfo));
            }
        });
        vm().bindVmEventHandler("vm_event_social_login", new VmEventHandler<Void>() {
            @Override
            public void onEvent(Void aVoid) {
                Navigator.finishActivity(getActivity());
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_bind_phone_num;
    }
}
