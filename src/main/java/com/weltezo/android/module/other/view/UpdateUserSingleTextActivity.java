/*
 * Lets the user edit their nickname in a one-line box limited to 10 characters, with a button that
 * empties it. initData replaces the base defaults instead of extending them. The base onCreate
 * calls initData before initView, so the hint, line count and length limit are set by the time the
 * view reads them.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.other.viewmodel.UpdateNicknameViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UpdateUserSingleTextActivity extends UpdateUserTextActivity<UpdateNicknameViewModel> implements View.OnClickListener {


    private @StringRes
    int mHint;

    private int maxLines;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must follow super.onCreate, which assigns mEtInput through initView.
        inputEditRequestFocus();
    }

    @Override
    protected void initView() {
        super.initView();

        getHeaderView().setTitle(R.string.title_activity_update_nickname);

        mEtInput.setHint(mHint);
        mEtInput.setMaxLines(maxLines);
        findViewById(R.id.iv_clear).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        maxLength = 10;
        maxLines = 1;
        mHint = R.string.hint_update_nickname;
        User user = UserManager.getInstance().getUser();
        if (user != null) {
            mDefaultText = user.nickName;
        }
        if (mDefaultText == null) {
            mDefaultText = "";
        }
        // The limit is formatted into the error text, e.g. 10 fills its placeholder. The base
        // onCreate binds this as the initial KEY_ERROR_MSG value.
        mErrorMsg = getString(R.string.error_msg_max_length, maxLength);
    }

    @Override
    protected void bindVmEventHandler() {
        super.bindVmEventHandler();
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) ToastUtil::showShortText);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_clear)
            mEtInput.setText("");
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_update_user_single_text;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int UPDATE_NICKNAME = 0x01;
    }
}
