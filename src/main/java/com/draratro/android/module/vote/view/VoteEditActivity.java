/*
 * Screen for composing a new vote with a title, a list of options, tags, and a publish action, all
 * driven by VoteEditViewModel through named bindings. onCreate wires up the cancel and tag
 * controls, and then doBinding links views to view-model keys and events. When the view model
 * fires vm_event_publish_success, the screen opens the published vote and closes itself.
 */
package com.draratro.android.module.vote.view;

import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.component.RequestDialogHelper;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.valuebinding.EditTextFocusEventWrapper;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.weltezo.android.widget.TitleLengthFilter;
import com.draratro.android.R;
import com.draratro.android.module.vote.binding.VoteOptionBinding;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.module.vote.vm.VoteEditViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;

@PageName("vote_edit")
public class VoteEditActivity extends CommonBizEditActivity<VoteEditViewModel> {
    private EditText mEtVoteTitle;
    private TextView mTvPublish;

    @Override
    protected WeltezoHeaderView getHeaderView() {
        return (WeltezoHeaderView) findViewById(R.id.fl_title_bar);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_vote_edit;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cancel stat is sent before finish, so every cancel is recorded.
        getViewDelegate().setOnClickListener(R.id.tv_cancel, v -> {
            Stat.controlHit("vote_edit", "cancel_click").send2();
            finish();
        });

        mTvPublish = (TextView) findViewById(R.id.tv_publish);
        mEtVoteTitle = (EditText) findViewById(R.id.et_vote_title);
        // The title is limited by TitleLengthFilter as the user types.
        mEtVoteTitle.setFilters(new InputFilter[]{new TitleLengthFilter()});
        getViewDelegate().setText(R.id.title, "发起投票");
        getViewDelegate().setOnClickListener(R.id.add_tags_container, v -> {
            handleAddTags();
        });
        doBinding();
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    protected void doBinding() {
        // Links the view model's request events to this activity through RequestDialogHelper.
        new RequestDialogHelper(vm(), this)
                .bindRequestEvents();


        // Publish taps are wrapped by the base class's createLoginViewEvent before they reach the
        // view model.
        vm().bindViewEvent("view_event_publish", mTvPublish, createLoginViewEvent());

        vm().bindViewEvent("view_event_title_content_changed", mEtVoteTitle, ViewEventWrappers.textChange);
        vm().bind("key_vote_title", ViewBindings.bindView(mEtVoteTitle));
        RecyclerView recyclerView = findViewById(R.id.rv_vote_list);
        // Each option row is rendered by VoteOptionBinding, which is given the view model.
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder().setRecyclerView(recyclerView).setLayoutManager(new LinearLayoutManager(this)).addItemBinder(new VoteOptionBinding(vm())).build();
        vm().bind("key_vote_option_list", recyclerViewBinding);
        // bindDefaultData is called only after the title and option list bindings are registered.
        vm().bindDefaultData();
        doTagBinding();
        vm().bindViewEvent("view_event_title_focus_changed", mEtVoteTitle, new EditTextFocusEventWrapper());
        doHeaderWordsLimitBinding();
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) msg -> ToastUtil.showShortText(msg));

        vm().bindVmEventHandler("vm_event_publish_success", (VmEventHandler<VoteInfo>) voteInfo -> {
            ToastUtil.showShortText("发布成功");

            // Opens the new vote's page and then finishes, so going back does not return to the
            // filled-in editor.
            Navigator.openVoteInfo(VoteEditActivity.this, voteInfo, true);
            finish();
        });
    }

    @Override
    protected int bizType() {
        // The same literal 11 is the type used throughout the vote detail page.
        return 11;
    }
}
