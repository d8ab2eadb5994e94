/*
 * Phone-number login page showing the number from the arguments, a consent line with three web
 * links, a login button and an embedded social-login fragment. That fragment's phone-login action
 * pushes LoginFragment onto the host IFragmentStack. A login tap reaches LoginViewModel as a
 * debounced view event, and the page reacts to the view model's events. A toast event shows a
 * message, a verified code closes the activity, and an unregistered phone pushes
 * BirthdayAndGenderFragment with the view model's phone and code. RequestDialogHelper ties request
 * progress to dialogs.
 */
package com.weltezo.android.module.user.view;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.component.RequestDialogHelper;
import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.module.user.viewmodel.LoginViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.stat.PageName;

@PageName("ali_phone")
public class AliPhoneAuthFragment extends WeltezoBaseFragment<LoginViewModel> {

    public static AliPhoneAuthFragment newInstance(Bundle bundle) {
        AliPhoneAuthFragment fragment = new AliPhoneAuthFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private TextView mTvProtocol;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child is looked up by tag first, so after recreation the restored instance is reused
        // and no second one is added.
        SocialLoginFragment mSocialLoginFragment = (SocialLoginFragment) getChildFragmentManager()
                .findFragmentByTag("SocialLoginFragment");
        boolean isNewSocialLogin = mSocialLoginFragment == null;
        if (isNewSocialLogin) {
            mSocialLoginFragment = SocialLoginFragment
                    .newInstance(pageName(), true);
        }
        AliPhoneAuthFragment self = this;
        // The callback is set on both new and restored instances, so either one routes phone login
        // to LoginFragment.
        mSocialLoginFragment.setPhoneLogin(v -> {
            if (self.getActivity() instanceof IFragmentStack) {
                ((IFragmentStack) self.getActivity())
                        .onPushFragment(LoginFragment.newInstance());
            }
        });
        if (isNewSocialLogin) {
            // The child is added only when newly created. commitAllowingStateLoss lets the add run
            // even after the fragment's state has been saved.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mSocialLoginFragment, "SocialLoginFragment")
                    .commitAllowingStateLoss();
        }
        getViewDelegate().setText(R.id.tv_phone, getArgumentsSafe().getString("number"));
        mTvProtocol = (TextView) getViewDelegate().findView(R.id.tv_protocol);
        initProtocolTextView();
        TextView tvLogin = (TextView) getViewDelegate().findView(R.id.tv_login);
        vm().setPageName(pageName());
        vm().bindViewEvent("view_event_ali_phone_login", tvLogin, ViewEventWrappers.debouncedClick);
        new RequestDialogHelper(vm(), getActivity()).bindRequestEvents();
        // Phone and code start as empty strings each time the view is created.
        vm().bind("key_phone", "");
        vm().bind("code", "");
        vm().bindVmEventHandler("vm_event_toast", new VmEventHandler<String>() {
            @Override
            public void onEvent(String msg) {
                showToast(msg);
            }

            public void showToast(String msg) {
                ToastUtil.showShortText(msg);
            }
        });
        vm().bindVmEventHandler("vm_event_check_code_success", new VmEventHandler<Void>() {
            @Override
            public void onEvent(Void param) {
                Navigator.finishActivity(getActivity());
            }
        });
        vm().bindVmEventHandler("vm_event_phone_not_exist", new VmEventHandler<Void>() {
            @Override
            public void onEvent(Void param) {
                // The registration data comes from the view model's current phone and code, not
                // from any view on this page.
                String mPhone = vm().getPhone();
                String mCode = vm().getCode();
                RegisterInfo registerInfo = new RegisterInfo(mPhone, mCode);
                if (getActivity() instanceof IFragmentStack) {
                    ((IFragmentStack) getActivity())
                            .onPushFragment(BirthdayAndGenderFragment.newInstance(registerInfo));
                }
            }
        });
    }

    /**
     * Builds the consent line as plain text followed by three links separated by 、. The first link
     * is the provider agreement, whose name and URL come from the protocolName and protocolURL
     * arguments, followed by the app's user agreement and privacy policy.
     */
    private void initProtocolTextView() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        spannableStringBuilder.append("点击登录或完成账号注册表示您已阅读并同意情兮 ");
        String providerName = getArgumentsSafe().getString("protocolName");
        spannableStringBuilder.append(providerName,
                getLinkSpannable(providerName, getArgumentsSafe().getString("protocolURL")),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append("、");
        String userLicence = getString(R.string.setting_user_agreement);
        spannableStringBuilder.append(userLicence,
                getLinkSpannable(userLicence, "https://www.app.example/userSLA"),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append("、");
        String privacy = getString(R.string.setting_privacy_policy);
        spannableStringBuilder.append(privacy,
                getLinkSpannable(privacy, "https://www.app.example/privacy"),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent highlight
        // stops a tapped link from being shaded.
        mTvProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        mTvProtocol.setHighlightColor(Color.TRANSPARENT);
        mTvProtocol.setText(spannableStringBuilder);
    }

    /**
     * A tap opens the link in WebViewActivity with its label as the title. The link is drawn in
     * the theme colour and keeps the other defaults applied by super, such as the underline.
     */
    private ClickableSpan getLinkSpannable(final String name, final String link) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.openWebViewActivity(getContext(), name, link);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.primarytheme1));
            }
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_ali_phone_auth;
    }
}
