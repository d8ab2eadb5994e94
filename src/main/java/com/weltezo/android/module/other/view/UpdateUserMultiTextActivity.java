/*
 * Lets the user edit their profile description in a multi-line box capped at 30 characters,
 * showing how many characters remain. It follows the base activity's onCreate order: initData sets
 * the default text and limit, initView wires the counter, and then the base class binds the input
 * and error text.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.other.viewmodel.UpdateDescViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.StringUtils;
import com.draratro.android.R;

public class UpdateUserMultiTextActivity extends UpdateUserTextActivity<UpdateDescViewModel> {

    private TextView mTvRestCount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate because mEtInput is only assigned in initView, which the
        // base onCreate calls.
        inputEditRequestFocus();
    }

    @Override
    protected void initView() {
        super.initView();
        getHeaderView().setTitle(R.string.title_activity_update_desc);

        mTvRestCount = findViewById(R.id.tv_rest_count);

        vm().bindViewEvent(UpdateDescViewModel.VIEW_EVENT_INPUT_CHANGED, mEtInput, ViewEventWrappers.textChange);

        // The counter starts at the full limit, e.g. "30". Later values come from the view model
        // on each text change.
        vm().bind(UpdateDescViewModel.KEY_REST_COUNT, String.valueOf(maxLength), ViewBindings.bindView(mTvRestCount));

        vm().bind(UpdateDescViewModel.KEY_MAX_COUNT, maxLength);
    }

    @Override
    protected void initData() {
        super.initData();
        User user = UserManager.getInstance().getUser();
        mDefaultText = StringUtils.nullToEmpty(user == null ? "" : user.getDesc());
        maxLength = 30;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_update_user_multi_text;
    }
}
