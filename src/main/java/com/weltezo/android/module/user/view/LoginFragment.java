/*
 * Phone-code login screen built on VerifyCodeFragment, with the social login buttons embedded as a
 * child fragment. It reacts to two view-model events. A successful code check finishes the
 * activity. An unknown phone number pushes BirthdayAndGenderFragment carrying the typed phone and
 * code, so sign-up continues in the same host.
 */
package com.weltezo.android.module.user.view;

import android.os.Bundle;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.module.user.viewmodel.LoginViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.stat.PageName;

@PageName("login_register")
public class LoginFragment extends VerifyCodeFragment<LoginViewModel> {

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An instance is created on each call, but it is added only when no child with that tag
        // exists, so a restored fragment keeps a single copy.
        SocialLoginFragment loginFragment = SocialLoginFragment.newInstance(pageName());

        if (getChildFragmentManager().findFragmentByTag("SocialLoginFragment") == null) {
            // commitAllowingStateLoss lets the add go through even after the state has been saved,
            // though it may then be lost on restore.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, loginFragment, "SocialLoginFragment")
                    .commitAllowingStateLoss();
        }

        // The child received the same pageName() through its arguments, so both view models get
        // one page name.
        vm().setPageName(pageName());

        vm().bindVmEventHandler("vm_event_check_code_success", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {
                Navigator.finishActivity(getActivity());
            }
        });

        vm().bindVmEventHandler("vm_event_phone_not_exist", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {
                // The phone and code are read from the fields when the event arrives.
                String phone = String.valueOf(mEtPhone.getText());
                String code = String.valueOf(mEtCode.getText());

                KeyboardUtils.hideActivitySoftInput(getActivity());

                RegisterInfo registerInfo = new RegisterInfo(phone,code);

                // Only a host that implements IFragmentStack, such as LoginActivity, moves on. In
                // any other host the event only hides the keyboard.
                if (getActivity() instanceof IFragmentStack) {
                    ((IFragmentStack) getActivity())
                            .onPushFragment(BirthdayAndGenderFragment.newInstance(registerInfo));
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_login;
    }
}
