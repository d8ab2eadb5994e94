/*
 * Runs the question-writing screen, where the user types a title, picks tags and publishes through
 * the view model. Each title edit updates a character counter, enables or disables publishing and
 * saves a draft through the view model. The view model sends data back through named bindings and
 * events: a restored draft title, the tag list, and the publish start, failure, success,
 * length-error and finish signals. A tips panel starts visible until the user closes it once, a
 * choice kept in preferences, and it hides whenever the keyboard opens. The keyboard observer is
 * attached only between onResume and onPause.
 */
package com.draratro.android.question.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.KeyboardUtils;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PreferenceUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.weltezo.android.widget.TitleLengthFilter;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.edit.HashTagIntentUtil;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.pojo.QuestionInfo;
import com.draratro.android.question.adapter.QuestionTagAdapter;
import com.draratro.android.question.viewmodel.QuestionEditViewModel;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.base.vm.StateObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.Collections;

@PageName("qa_edit")
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class QuestionEditActivity extends WeltezoBaseActivity<QuestionEditViewModel> implements View.OnClickListener,
        KeyboardHeightProvider.KeyboardHeightObserver {
    private EditText mEtQuestionTitle;
    private TextView mTvWordCountTips;
    private TextView mTvPublish;
    private RecyclerView mTagListView;
    /**
     * Stays true until the title first becomes non-empty, either by typing or by draft restore,
     * and guards the one-time appending of a question mark.
     */
    private boolean isFirstEdit = true;

    private KeyboardHeightProvider keyboardHeightProvider;

    /**
     * Set by the publish-start event and dismissed by the failure or success events.
     */
    private Dialog mLoadingDialog;

    /**
     * Created on the first tag click with 9 passed to newInstance, then reused for later clicks.
     */
    private ArticleTagDialogFragment mTagDialogFragment;

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        HashTagInfo info = HashTagIntentUtil.getHashTagInfo(intent);
        vm().setExtraTagInfo(info);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        getWindow().getDecorView().post(() -> {
            // start to monitor keypad height changes after the app layout has
            // been fully displayed
            keyboardHeightProvider.start();
        });

        ((TextView) findViewById(R.id.title)).setText(R.string.question_edit_title);
        mTvWordCountTips = findViewById(R.id.word_count_tips);
        mTvPublish = findViewById(R.id.tv_publish);
        getViewDelegate().setOnClickListener(R.id.tv_cancel, this);
        getViewDelegate().setOnClickListener(R.id.tv_publish, this);
        getViewDelegate().setOnClickListener(R.id.add_tags_container, this);
        getViewDelegate().setOnClickListener(R.id.tv_how_to_ask, this);
        getViewDelegate().setOnClickListener(R.id.iv_question_tips_close, this);

        mEtQuestionTitle = findViewById(R.id.question_title);
        mEtQuestionTitle.setFilters(new InputFilter[]{new TitleLengthFilter()});
        // 监听编辑框文字输入
        mEtQuestionTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Calling setText here runs this watcher again before this call returns. The
                // nested run sees isFirstEdit already false, so it only refreshes the counter and
                // saves the draft. For example, typing "H" into an empty field becomes "H?" with
                // the cursor at 1, so further typing goes in front of the mark.
                String title = mEtQuestionTitle.getText().toString();
                if(!TextUtils.isEmpty(title) && isFirstEdit) {
                    // Cleared before setText so the nested callback skips this branch and cannot
                    // append a second mark.
                    isFirstEdit = false;
                    if (!isEndWithQuestionMark(title)) {
                        title = title + "?";
                        mEtQuestionTitle.setText(title);
                        mEtQuestionTitle.setSelection(title.length() - 1);
                    }
                }
                // Counts characters, including any appended mark, not words.
                int wordCount = TextUtils.isEmpty(title) ? 0 : title.length();
                updateWordCountTips(wordCount);
                // 控制按钮可用状态
                updatePublishBtnState(wordCount);
                vm().handleSaveDraft(title);
            }
        });
        // A restored draft sets the text, which also fires the watcher above to update the counter
        // and button and save the draft again. isFirstEdit is cleared first so no mark is added.
        // The cursor lands before a trailing mark, and an empty value is ignored.
        vm().bind("question_title", new StateObserver<String>() {
            @Override
            protected void onChanged(String s) {
                if(!TextUtils.isEmpty(s)) {
                    isFirstEdit = false;
                    mEtQuestionTitle.setText(s);

                    int curPos = s.length();
                    if(isEndWithQuestionMark(s)) {
                        curPos = s.length() - 1;
                    }
                    mEtQuestionTitle.setSelection(curPos);
                }
            }
        });

        mTagListView = findViewById(R.id.tag_list);
        // Tags scroll horizontally with 5dp spacing. The list starts empty until the view model
        // supplies tags.
        int itemSpace = ScreenUtils.dpToPx(5.0f);
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mTagListView)
                .setItemDecoration(new SpaceItemDecoration(0, 4, (position, count, parent) -> itemSpace))
                .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
                .addItemBinder(new QuestionTagAdapter(vm()))
                .setOnItemClickListener("view_event_click_item", vm())
                .build();
        vm().bind("tag_list", Collections.emptyList(), binding);
        // The dialog is kept in a field so the failure or success handler can dismiss it.
        vm().bindVmEventHandler("vm_event_publish_start", action -> mLoadingDialog = DialogUtils.showLoading(QuestionEditActivity.this));
        vm().bindVmEventHandler("vm_event_publish_failure", action -> {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            ToastUtil.showShortRes(R.string.question_edit_publish_failure_hint);
        });

        // On success the editor opens the new question by its id and then finishes, so Back does
        // not return to the editor.
        vm().bindVmEventHandler("vm_event_publish_success", new VmEventHandler<QuestionInfo>() {
            @Override
            public void onEvent(QuestionInfo info) {
                handlePublishSuccess(info);
            }

            private void handlePublishSuccess(QuestionInfo info) {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                ToastUtil.showShortRes(R.string.question_edit_publish_success_hint);
                Navigator.openQuestionWithAnswer(QuestionEditActivity.this, info.id, 0L, true);
                QuestionEditActivity.this.finish();
            }
        });
        // Shows the view model's own error text as given.
        vm().bindVmEventHandler("vm_event_publish_error_title_length", (VmEventHandler<String>) (errorMsg) -> {
            ToastUtil.showShortText(errorMsg);
        });

        // The cancel and back paths only close the screen when the view model sends this event.
        vm().bindVmEventHandler("vm_event_finish", action -> QuestionEditActivity.this.finish());

        // Shows 0 characters and disables publishing before the draft loads. loadQuestionDraft may
        // then push a title through the question_title binding.
        updateWordCountTips(0);
        updatePublishBtnState(0);
        vm().loadQuestionDraft();
        // If the tips were closed before, the screen starts with the tips hidden and the keyboard
        // opening after a delay. Otherwise the keyboard stays hidden at start so the tips show.
        if(PreferenceUtils.getBooleanOrDefault(this, "question_edit_tips_closed", false)) {
            showQuestionTipsVisibility(false);
            KeyboardUtils.showSoftInputDelayed(mEtQuestionTitle, this);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            showQuestionTipsVisibility(true);
        }
    }

    /**
     * Accepts both the ASCII "?" and the full-width "？". An empty or null string gives false.
     */
    private boolean isEndWithQuestionMark(String str) {
        if(TextUtils.isEmpty(str)) {
            return false;
        }
        return str.endsWith("?") || str.endsWith("？");
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_question_edit;
    }

    private void updateWordCountTips(int wordCount) {
        // Fills the format with the count and a limit of 50. Only the color reacts to the limit:
        // for example, 51 characters shows the error color, but this method does not block
        // publishing.
        mTvWordCountTips.setText(String.format(getString(R.string.question_edit_word_count), wordCount, 50));
        if (wordCount > 50) {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.textColorError));
        } else {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.default_text3));
        }
    }

    /**
     * Publishing needs at least 5 characters. For example, "abc?" (4 characters) stays disabled at
     * half alpha, while "abcd?" (5 characters) enables it.
     */
    private void updatePublishBtnState(int wordCount) {
        if (wordCount < 5) {
            mTvPublish.setAlpha(0.5f);
            mTvPublish.setEnabled(false);
        } else {
            mTvPublish.setAlpha(1.0f);
            mTvPublish.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_how_to_ask:
                onHowToAskClick();
                break;
            case R.id.iv_question_tips_close:
                onQuestionTipsCloseClick();
                break;
            case R.id.add_tags_container:
                handleAddTags();
                break;
            case R.id.tv_cancel:
                handleCancel();
                break;
            case R.id.tv_publish:
                handlePublish();
                break;
        }
    }

    /**
     * Logs the click and then defers to the view model, which decides whether to send the finish
     * event.
     */
    private void handleCancel() {
        Stat.controlHit(Stat.pageNameOf(this), "cancel_click").send2();
        vm().handleCancel();
    }

    /**
     * The title is read at click time, before the login check, so the wrapped action publishes the
     * text as it was when clicked. The stat is sent on every click, whatever the login outcome.
     */
    private void handlePublish() {
        String title = mEtQuestionTitle.getText().toString();
        setDelayAction(LoginGuard.withLoginCheck(this, unused -> {
            vm().setQuestionTitle(title);
            vm().handlePublish();
        }));
        Stat.controlHit(Stat.pageNameOf(this), "publish_click")
                .property("qe_title", title)
                .send2();
    }

    /**
     * Each opening passes the current selection in and sets a new dismiss listener. On any
     * dismissal, that listener copies the dialog's selection back to the view model.
     */
    private void handleAddTags() {
        if (mTagDialogFragment == null) {
            mTagDialogFragment = ArticleTagDialogFragment.newInstance(9);
        }
        mTagDialogFragment.setSelectedTags(vm().getSelectedTagList());
        mTagDialogFragment.setOnDismissListener((d) -> vm().setSelectedTagList(mTagDialogFragment.getSelectTags()));
        mTagDialogFragment.showFragment(getSupportFragmentManager());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops keyboard height callbacks while the screen is paused. onResume attaches them
        // again.
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the keyboard height provider when the activity is destroyed.
        keyboardHeightProvider.close();
    }

    private void onQuestionTipsCloseClick() {
        showQuestionTipsVisibility(false);
        // Saving this flag makes later launches start with the tips hidden and the keyboard shown.
        PreferenceUtils.putBoolean(this, "question_edit_tips_closed", true);
    }

    /**
     * Keeps the tips and the keyboard exclusive: the keyboard is closed before the tips are shown,
     * just as an opening keyboard hides the tips.
     */
    private void onHowToAskClick() {
        KeyboardUtils.hideSoftInput(mEtQuestionTitle, this);
        showQuestionTipsVisibility(true);
    }

    /**
     * The close icon follows the tips, and the how-to-ask link shows only while the tips are
     * hidden. Tips text from the init config replaces the layout text only when it is non-empty.
     */
    private void showQuestionTipsVisibility(boolean visibility) {
        TextView tvQuestionTips = findViewById(R.id.tv_question_tips);
        View tvHowToAsk = findViewById(R.id.tv_how_to_ask);
        if(visibility) {
            findViewById(R.id.iv_question_tips_close).setVisibility(View.VISIBLE);
            tvQuestionTips.setVisibility(View.VISIBLE);
            tvHowToAsk.setVisibility(View.GONE);
            String tips = AppGlobals.getInitConfig().questionTips;
            if(!TextUtils.isEmpty(tips)) {
                tvQuestionTips.setText(tips);
            }
        } else {
            findViewById(R.id.iv_question_tips_close).setVisibility(View.GONE);
            tvQuestionTips.setVisibility(View.GONE);
            tvHowToAsk.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // A height of 0, meaning the keyboard is closed, leaves the tips as they are.
        if(height > 0) {
            showQuestionTipsVisibility(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so Back goes through the same cancel path and stat as the cancel
        // button.
        handleCancel();
    }

}
