/*
 * Base screen for editing one text field of the user profile and saving it through a view model of
 * type T. onCreate fixes the order: initData fills the default text, error text and length limit,
 * and initView finds the views and applies the limit. Then the error text and input are bound to
 * the view model, the cursor is moved to the end and event handlers are attached. The header's
 * save button fires VIEW_EVENT_SAVE, and a "vm_request_success" event finishes the screen.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.RequestDialogHelper;
import com.weltezo.android.module.other.viewmodel.UpdateUserTextViewModel;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.valuebinding.EmptyTextGoneBinding;
import com.weltezo.android.valuebinding.event.HeaderEventWrapper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;

public class UpdateUserTextActivity<T extends UpdateUserTextViewModel> extends WeltezoBaseActivity<T> {


    protected EditText mEtInput;
    protected TextView mTvErrorMsg;
    protected String mErrorMsg;
    /**
     * Maximum input length. It must be set in initData, because initView reads it to build the
     * LengthFilter.
     */
    protected int maxLength;

    protected String mDefaultText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        initView();
        vm().bind(UpdateUserTextViewModel.KEY_ERROR_MSG, mErrorMsg, new EmptyTextGoneBinding(mTvErrorMsg));
        vm().bind(UpdateUserTextViewModel.KEY_INPUT, mDefaultText, ViewBindings.bindView(mEtInput));
        // Puts the cursor after the default text, and is skipped when that text is null or empty.
        if (mDefaultText != null && mDefaultText.length() > 0) {
            mEtInput.setSelection(mEtInput.getText().toString().length());
        }
        bindVmEventHandler();
    }

    protected void initView() {
        mEtInput = findViewById(R.id.et_input);
        mTvErrorMsg = findViewById(R.id.tv_error_msg);

        getHeaderView().setBackClickListener(v -> finish());
        getHeaderView().setTitle(R.string.title_activity_update_nickname);
        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setEndText(R.string.header_end_text_save);
        vm().bindViewEvent(UpdateUserTextViewModel.VIEW_EVENT_SAVE, getHeaderView(), new HeaderEventWrapper());

        // With maxLength 0 the filter accepts no characters, so subclasses must set the limit
        // before this runs.
        mEtInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        mEtInput.setEllipsize(TextUtils.TruncateAt.END);


        int bgColor = ContextCompat.getColor(AppGlobals.getAppContext(), R.color.colorGray);

        findViewById(R.id.layout_input).setBackground(DrawableUtils.createSolidDrawable(bgColor, ScreenUtils.dpToPx(20.0F)));


        new RequestDialogHelper(vm(), this).bindRequestEvents();
    }

    protected void initData() {

        mDefaultText = "";
        mErrorMsg = "";

    }

    protected void bindVmEventHandler() {
        vm().bindVmEventHandler("vm_event_request", (VmEventHandler<String>) s -> {
            // Only "vm_request_success" is acted on here; other request states such as start and
            // failure have no effect in this handler.
            switch (s) {
                case "vm_request_success":
                    finish();
                    break;
            }
        });
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) ToastUtil::showShortText);
    }

    protected void inputEditRequestFocus() {
        // Needs mEtInput, so call this only after initView has run.
        KeyboardUtils.showSoftInputDelayed(mEtInput, this);
    }
}
