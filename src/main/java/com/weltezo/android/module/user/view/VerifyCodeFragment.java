/*
 * A phone-number and verification-code login fragment, generic over its view model type, whose
 * state and events flow through view-model keys. `initView` finds the views in `onViewCreated`.
 * `onActivityCreated` later creates a keyboard height provider and calls `bindEvent`, which
 * depends on those fields, so that order must hold. The view model's send-code-start event runs an
 * animation that moves the send button onto the resend label and slides in the code field. While
 * the keyboard shows, the input container is lifted by 30dp. Subclasses can override `initView`
 * and `bindEvent` and use the protected views.
 */
package com.weltezo.android.module.user.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.au.vm.Binding;
import com.weltezo.android.component.RequestDialogHelper;
import com.weltezo.android.module.other.view.WebViewActivity;
import com.weltezo.android.module.user.viewmodel.VerifyCodeViewModel;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.valuebinding.EmptyTextGoneBinding;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseFragment;

public class VerifyCodeFragment<T extends VerifyCodeViewModel> extends WeltezoBaseFragment<T>
        implements KeyboardHeightProvider.KeyboardHeightObserver {

    /**
     * Negative pixel offset, computed once when the class initialises and compared by exact
     * equality in `onKeyboardHeightChanged`.
     */
    private static final int TRANSITION_DISTANCE = -(ScreenUtils.dpToPx(30.0F));
    private static final int TRANSITION_DURATION = 200;
    /**
     * Milliseconds for both the send-code animation and the code field slide.
     */
    private static final int CODE_DURATION = 300;
    /**
     * Receives callbacks only between `onStart` and `onStop`, so a stopped fragment gets no
     * keyboard events; it is closed in `onDestroy`.
     */
    private KeyboardHeightProvider mKeyboardHeightProvider;
    private TextView mTvAgreement;

    protected TextView mTvErrorMsg;
    protected TextView mTvSendCode;
    protected TextView mTvResendCode;
    protected EditText mEtPhone;
    protected EditText mEtCode;
    protected View mCodeBottomLine;
    protected View mInputContainer;
    private ValueAnimator mAnimator;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If `onActivityCreated` runs again on the same instance, the old provider is closed first
        // so two never stay open.
        if (mKeyboardHeightProvider != null) {
            mKeyboardHeightProvider.close();
        }
        mKeyboardHeightProvider = new KeyboardHeightProvider(getActivity());
        bindEvent();
        new RequestDialogHelper(vm(), getActivity()).bindRequestEvents();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on `onActivityCreated` having already created the provider.
        mKeyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mKeyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mKeyboardHeightProvider != null) {
            mKeyboardHeightProvider.close();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initView(View view) {
        mTvErrorMsg = view.findViewById(R.id.tv_error_msg);
        mTvSendCode = view.findViewById(R.id.tv_send_code);
        mTvResendCode = view.findViewById(R.id.tv_resend);
        mEtPhone = view.findViewById(R.id.et_phone);
        mEtCode = view.findViewById(R.id.et_code);
        mCodeBottomLine = view.findViewById(R.id.code_bottom_line);
        mInputContainer = view.findViewById(R.id.input_container);
        mTvAgreement = view.findViewById(R.id.tv_agreement);

        // Touching the background hides the keyboard; returning false lets the touch continue to
        // other handling.
        view.setOnTouchListener((v, event) -> {
            KeyboardUtils.hideActivitySoftInput(getActivity());
            return false;
        });
        initAgreementTextView();

        // Posting defers `start` until the view is attached.
        mCodeBottomLine.post(() -> {
            if (mKeyboardHeightProvider != null) {
                mKeyboardHeightProvider.start();
            }
        });
    }

    protected void phoneEditRequestFocus() {
        // Shows the keyboard 100ms later, and only if `initView` has set the phone field.
        getActivity().getWindow().getDecorView().postDelayed(() -> {
            if (mEtPhone != null) {
                KeyboardUtils.showSoftInput2(mEtPhone, getContext());
            }
        }, 100);
    }

    protected void bindEvent() {
        vm().bind("key_error_msg", new EmptyTextGoneBinding(mTvErrorMsg));
        vm().bind("key_phone", ViewBindings.bindView(mEtPhone));
        vm().bind("code", ViewBindings.bindView(mEtCode));
        vm().bind("key_resend_code", ViewBindings.bindView(mTvResendCode));
        // The send button starts disabled-coloured until the view model publishes a value for this
        // key.
        vm().bind("key_send_code_enabled", new SendButtonBinding(mTvSendCode, false));

        vm().bindViewEvent("view_event_phone_changed", mEtPhone, ViewEventWrappers.textChange);
        vm().bindViewEvent("view_event_code_changed", mEtCode, ViewEventWrappers.textChange);

        vm().bindViewEvent("view_event_send_code", mTvSendCode, ViewEventWrappers.debouncedClick);
        // Send and resend fire the same debounced event, so the view model treats a first send and
        // a resend alike.
        vm().bindViewEvent("view_event_send_code", mTvResendCode, ViewEventWrappers.debouncedClick);

        vm().bindVmEventHandler("vm_event_toast", new VmEventHandler<String>() {
            @Override
            public void onEvent(String payload) {
                showToast(payload);
            }

            void showToast(String text) {
                ToastUtil.showShortText(text);
            }
        });
        vm().bindVmEventHandler("vm_event_send_code_start", o -> {
            // The resend label becomes visible at alpha 0 so that the animation can fade it in.
            mTvResendCode.setAlpha(0);
            mTvResendCode.setVisibility(View.VISIBLE);
            startAnimator();
        });

        // The keyboard Done action on each field is forwarded to the view model.
        new Binding(this)
                .bindEditorDoneAction(mEtPhone, vm()::onPhoneEditDonePressed)
                .bindEditorDoneAction(mEtCode, vm()::onVerifyCodeEditDonePressed);
    }

    private void startAnimator() {
        // The start size is captured before any frame changes it, so interpolation has a fixed
        // base.
        final float codeTextSize = mTvSendCode.getTextSize();
        final float targetCodeTextSize = ScreenUtils.dpToPx(13.0F);
        final int[] onSendCodePosition = new int[2];
        final int[] onResendCodePosition = new int[2];
        // Screen positions are read once, before any translation, so all offsets are relative to
        // the resting layout.
        mTvSendCode.getLocationOnScreen(onSendCodePosition);
        mTvResendCode.getLocationOnScreen(onResendCodePosition);

        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(CODE_DURATION);

        // Shrinks and moves the send button onto the resend label while fading between them
        mAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            // Linear size change: with a start of 48px and a target of 39px, value 0.5 gives
            // 43.5px.
            mTvSendCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeTextSize - (codeTextSize - targetCodeTextSize) * value);
            mTvResendCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, codeTextSize - (codeTextSize - targetCodeTextSize) * value);
            mTvSendCode.setAlpha(1 - value);
            mTvResendCode.setAlpha(value);

            // Example: send at x 600 and resend at x 200 give xDistance 400, so send ends shifted
            // -400 onto resend while resend moves from +400 to 0.
            int xDistance = onSendCodePosition[0] - onResendCodePosition[0];
            int yDistance = onSendCodePosition[1] - onResendCodePosition[1];
            mTvSendCode.setTranslationX(-xDistance * value);
            mTvSendCode.setTranslationY(-yDistance * value);

            mTvResendCode.setTranslationX(xDistance * (1 - value));
            mTvResendCode.setTranslationY(yDistance * (1 - value));

            // The bottom line grows from zero to full width over the animation.
            mCodeBottomLine.setScaleX(value);
        });

        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only the resend label remains once the animation ends.
                mTvSendCode.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mTvSendCode.setTextColor(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.default_gray30));
                mTvResendCode.setTranslationX(onResendCodePosition[0] - onSendCodePosition[0]);
                // The line is scaled to zero before becoming visible so it never shows at full
                // width.
                mCodeBottomLine.setScaleX(0);
                mCodeBottomLine.setVisibility(View.VISIBLE);
            }
        });

        mAnimator.start();

        mEtCode.setVisibility(View.VISIBLE);
        // The code field starts one login text height lower and slides up into place.
        int transitionDistance = getResources().getDimensionPixelOffset(R.dimen.login_text_view_height);
        mEtCode.setTranslationY(transitionDistance);
        mEtCode.animate().setDuration(CODE_DURATION).translationY(0).start();

        // Focus moves to the code field so typing continues there.
        mEtCode.requestFocus();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // A height of 0 means the keyboard is hidden, so the container returns to its resting
        // position.
        if (height == 0) {
            mInputContainer.animate().translationY(0).setDuration(TRANSITION_DURATION).start();
        } else {
            // Avoids restarting the lift when the container already sits at the target offset.
            if (mInputContainer.getTranslationY() == TRANSITION_DISTANCE) {
                return;
            }
            mInputContainer.animate().translationY(TRANSITION_DISTANCE).setDuration(TRANSITION_DURATION).start();
        }
    }

    private void initAgreementTextView() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("输入验证码即表示您已经同意 ");
        String userAgreement = getString(R.string.setting_user_agreement);
        // Each span opens `WebViewActivity`, titled with the link text, on its page.
        spannableStringBuilder.append(userAgreement, getLinkSpannable(userAgreement, "https://www.service.example/legal/userSLA"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(" 和 ");
        String privacyPolicy = getString(R.string.setting_privacy_policy);
        spannableStringBuilder.append(privacyPolicy, getLinkSpannable(privacyPolicy, "https://www.service.example/legal/privacy"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // `LinkMovementMethod` is needed for `ClickableSpan` clicks to fire; the transparent
        // highlight hides the pressed background.
        mTvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        mTvAgreement.setHighlightColor(Color.TRANSPARENT);
        mTvAgreement.setText(spannableStringBuilder);
    }

    private ClickableSpan getLinkSpannable(String text, String url) {
        return new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                WebViewActivity.openWebViewActivity(getContext(), text, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // `super` sets the default link styling; only the colour is then overridden.
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(AppGlobals.getAppContext(), R.color.textColorSecondary_30));
            }
        };
    }

    // Tints the send-code button according to its enabled state
    private class SendButtonBinding extends ValueBinding<TextView, Boolean> {

        public SendButtonBinding(TextView toView, Boolean initValue) {
            // The consumer receives each boolean published under the bound key.
            super(toView, initValue, null, new ValueConsumer<TextView, Boolean>() {
                @Override
                public void consume(@NonNull TextView view, @NonNull Boolean enabled) {
                    applyColor(view, enabled);
                }

                private void applyColor(@NonNull TextView textView, @NonNull Boolean enabled) {
                    // Enabled maps to primarytheme1 and disabled to default_text4; only the colour
                    // changes, never whether the view is clickable.
                    int id = enabled ? R.color.primarytheme1 : R.color.default_text4;
                    textView.setTextColor(ContextCompat.getColor(AppGlobals.getAppContext(), id));
                }
            });
        }
    }
}
