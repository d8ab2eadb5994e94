/*
 * Row of social login buttons, plus a phone button that appears only when the arguments ask for
 * it. A tap checks that the platform's app is installed, records a click through the view model
 * and starts SocialManager authorisation with the view model's listener. The view model then
 * raises events. The start event shows a loading dialog, and the login, register and failure
 * events each dismiss it. Login finishes the activity, and register pushes BindPhoneNumberFragment
 * through the host's IFragmentStack.
 */
package com.weltezo.android.module.user.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.manager.social.Platform;
import com.weltezo.android.manager.social.SocialManager;
import com.weltezo.android.module.user.viewmodel.SocialLoginViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.log.AppLogger;

public class SocialLoginFragment extends WeltezoBaseFragment<SocialLoginViewModel>
        implements View.OnClickListener {

    public static final String EXTRA_SHOW_PHONE_LOGIN = "extra_show_phone_login";
    public static final String EXTRA_PAGE_NAME = "extra_page_name";

    public static SocialLoginFragment newInstance(String pageName) {
        // The phone button stays hidden with this overload.
        return newInstance(pageName, false);
    }

    public static SocialLoginFragment newInstance(String pageName, boolean showPhoneLogin) {
        SocialLoginFragment fragment = new SocialLoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SHOW_PHONE_LOGIN, showPhoneLogin);
        bundle.putString(EXTRA_PAGE_NAME, pageName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Holds the dialog from the latest start event, which the three outcome events dismiss.
     */
    private AlertDialog mAlertDialog;

    /**
     * Null until setPhoneLogin is called. While it is null, the phone button does nothing, not
     * even the stat call.
     */
    private View.OnClickListener mPhoneClickListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        boolean showPhoneLogin = getArgumentsSafe().getBoolean(EXTRA_SHOW_PHONE_LOGIN);
        // GONE also removes the row's space from the layout.
        getViewDelegate().setVisibility(R.id.layout_phone, showPhoneLogin ? View.VISIBLE : View.GONE);

        getViewDelegate().setOnClickListener(R.id.layout_wechat, this);
        getViewDelegate().setOnClickListener(R.id.layout_qq, this);
        getViewDelegate().setOnClickListener(R.id.layout_weibo, this);
        getViewDelegate().setOnClickListener(R.id.layout_phone, this);

        vm().setPageName(getArgumentsSafe().getString(EXTRA_PAGE_NAME));

        vm().bindVmEventHandler("vm_event_social_login_start",
                new VmEventHandler<Object>() {
                    @Override
                    public void onEvent(Object data) {
                        mAlertDialog = DialogUtils.showLoading(getContext());
                    }
                });

        vm().bindVmEventHandler("vm_event_social_login", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {

                DialogUtils.dismissLoading(mAlertDialog);

                Navigator.finishActivity(getActivity());
            }
        });

        vm().bindVmEventHandler("vm_event_social_register", new VmEventHandler<SocialInfo>() {
            @Override
            public void onEvent(SocialInfo socialInfo) {
                DialogUtils.dismissLoading(mAlertDialog);

                // The account is built from the social profile, and the phone is bound on the next
                // screen.
                RegisterInfo registerInfo = new RegisterInfo(socialInfo);
                AppLogger.log("registerInfo = %s ", registerInfo);

                // The next screen is pushed only when the host implements IFragmentStack, as
                // LoginActivity does.
                if (getActivity() instanceof IFragmentStack) {
                    ((IFragmentStack) getActivity())
                            .onPushFragment(BindPhoneNumberFragment.newInstance(registerInfo));
                }
            }
        });

        vm().bindVmEventHandler("vm_event_social_failure", new VmEventHandler<Object>() {
            @Override
            public void onEvent(Object data) {
                DialogUtils.dismissLoading(mAlertDialog);

                AppLogger.log("VM_EVENT_SOCIAL_FAILURE");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results delivered to this fragment are passed to SocialManager, as LoginActivity does
        // with its own.
        SocialManager.getInstance(AppGlobals.getAppContext())
                .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_social_login;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_wechat:
                socialLogin(Platform.WECHAT);
                break;

            case R.id.layout_qq:
                socialLogin(Platform.QQ);
                break;

            case R.id.layout_weibo:
                socialLogin(Platform.WEIBO);
                break;

            case R.id.layout_phone: {
                if (mPhoneClickListener != null) {
                    vm().clickNormalPhoneLoginStat();
                    mPhoneClickListener.onClick(view);
                }
                break;
            }
        }
    }

    /**
     * Must be called before the phone button can react. The listener lives only in a field, so it
     * is not carried over when the fragment is recreated.
     */
    public void setPhoneLogin(View.OnClickListener listener) {
        mPhoneClickListener = listener;
    }

    private void socialLogin(Platform platform) {
        SocialManager socialMgr = SocialManager.getInstance(AppGlobals.getAppContext());

        // If the platform app is missing, only a toast is shown: no stat is sent and no
        // authorisation starts.
        if (!socialMgr.getHandler(platform).isInstalled(AppGlobals.getAppContext())) {
            ToastUtil.showShortRes(R.string.social_app_not_installed);
        } else {
            vm().socialLoginClickStat(platform);
            // Hands SocialManager the host activity rather than this fragment, together with the
            // listener held by the view model.
            socialMgr.authorize(getActivity(), platform, vm().getSocialListener());
        }
    }
}
