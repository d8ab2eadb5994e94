/*
 * Builds the feedback form, binding the feedback text, the QQ field and an error label to
 * FeedbackViewModel keys. The header's submit text is bound to the view model as a view event, and
 * RequestDialogHelper is attached to the view model's request events. The screen only reacts to
 * the view model's messages: a success message closes it, and toast messages are shown as given.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.RequestDialogHelper;
import com.weltezo.android.module.other.viewmodel.FeedbackViewModel;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.valuebinding.EmptyTextGoneBinding;
import com.weltezo.android.valuebinding.event.HeaderEventWrapper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;

public class FeedbackActivity extends WeltezoBaseActivity<FeedbackViewModel> {

    private EditText mEdFeedback;
    private EditText mEdQQ;
    private TextView mTvErrorMsg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDarkBackground();
        getHeaderView().setBackClickListener(backView -> finish());
        getHeaderView().setTitle(R.string.setting_feedback);

        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setEndText(R.string.header_end_text_submit);
        // Routes header interaction to the view model under "view_event_submit", through a
        // HeaderEventWrapper.
        vm().bindViewEvent("view_event_submit", getHeaderView(), new
                HeaderEventWrapper());

        getViewDelegate().setText(R.id.tv_contact_qq, getString(R.string.setting_contact_qq,
                getString(R.string.setting_qq_group)));

        mEdFeedback = (EditText) findViewById(R.id.et_feedback);
        mEdQQ = (EditText) findViewById(R.id.et_qq);
        mTvErrorMsg = (TextView) findViewById(R.id.tv_error_msg);

        vm().bind("key_feedback", ViewBindings.bindView(mEdFeedback));
        vm().bind("key_qq", ViewBindings.bindView(mEdQQ));
        vm().bind("key_error_msg", new EmptyTextGoneBinding(mTvErrorMsg));

        // Both inputs get the same solid gray background, built from a 20dp value converted to
        // pixels.
        int bgColor = ContextCompat.getColor(AppGlobals.getAppContext(),
                R.color.colorGray);
        findViewById(R.id.et_feedback).setBackground(DrawableUtils.createSolidDrawable(bgColor,
                (float) ScreenUtils.dpToPx(20.0F)));
        findViewById(R.id.et_qq).setBackground(DrawableUtils.createSolidDrawable(bgColor,
                (float) ScreenUtils.dpToPx(20.0F)));
        new RequestDialogHelper(vm(), this).bindRequestEvents();
        vm().bindVmEventHandler("vm_event_request", (VmEventHandler<String>) message -> {
            // Only "vm_request_success" closes the screen; any other request message is ignored
            // here.
            switch (message) {
                case "vm_request_success":
                    finish();
                    break;
                default:
                    break;
            }
        });
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) message -> {
            ToastUtil.showShortText(message);
        });
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_feedback;
    }

}
