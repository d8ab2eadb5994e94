/*
 * Base edit screen that handles tags and the word-count tip, with all state held in a
 * CommonBizViewModel subclass. Subclasses call doTagBinding and doHeaderWordsLimitBinding to bind
 * views to the model keys key_tag_list and key_words_limit. The tag binding uses findViewById, so
 * it needs a layout containing R.id.tag_list. Tags reach the model three ways: a hash tag from a
 * new intent, the tag dialog on dismiss, and delete clicks on list items sent as
 * view_event_delete_tag. createLoginViewEvent lets subclasses gate a click behind a login check
 * before it reaches the handler.
 */
package com.draratro.android.module.vote.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.valuebinding.event.ClickDebounceEventWrapper;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.edit.HashTagIntentUtil;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.module.vote.vm.CommonBizViewModel;
import com.draratro.android.question.adapter.QuestionTagAdapter;
import com.melbelio.easylib.functions.Action;
import com.melbelio.easylib.functions.DelayedAction;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.Collections;
import java.util.Locale;

public class CommonBizEditActivity<T extends CommonBizViewModel> extends WeltezoBaseActivity<T> {

    private RecyclerView mTagListView;
    private ArticleTagDialogFragment mTagDialogFragment;

    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        HashTagInfo hashTagInfo = HashTagIntentUtil.getHashTagInfo(intent);
        vm().setExtraTagInfo(hashTagInfo);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void doTagBinding() {
        mTagListView = findViewById(R.id.tag_list);
        // 5 dp is converted to pixels once, and the decoration returns that value for every gap.
        int spacePx = ScreenUtils.dpToPx(5.0F);
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mTagListView)
                .setItemDecoration(new SpaceItemDecoration(0, 4, (itemPosition, totalItemCount, parent) -> spacePx))
                .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
                .addItemBinder(new QuestionTagAdapter())
                .setOnItemClickListener("view_event_delete_tag", vm()) // 点击 item删除
                .build();

        // Starts the bound list empty until the model supplies tags under this key.
        vm().bind("key_tag_list", Collections.emptyList(), binding);
    }

    protected void handleAddTags() {
        // The dialog is created once and reused. Each call reseeds it with the model's current
        // selection and replaces the dismiss listener, which copies the dialog's selection back
        // into the model.
        if (mTagDialogFragment == null) {
            mTagDialogFragment = ArticleTagDialogFragment.newInstance(bizType());
        }
        mTagDialogFragment.setSelectedTags(vm().getSelectedTagList());
        mTagDialogFragment.setOnDismissListener(f -> {
                    vm().updateTagList(mTagDialogFragment.getSelectTags());
                }
        );
        mTagDialogFragment.showFragment(getSupportFragmentManager());
    }

    /**
     * Passed to the tag dialog; subclasses may override it.
     */
    protected int bizType() {
        return 11;
    }

    protected ViewEventWrapper<View> createLoginViewEvent() {
        return new ClickDebounceEventWrapper<View>() {
            @Override
            protected void onDebouncedClick(String viewEvent, View data, BatchViewEventHandler handler) {
                // The forwarding is wrapped in a login check and handed to setDelayAction; when
                // run, it replays the same event name and view to the original handler.
                Action action = LoginGuard.withLoginCheck(CommonBizEditActivity.this, new DelayedAction() {
                    @Override
                    public void run(boolean successful) {
                        handler.onViewEvent(viewEvent, null, data);
                    }
                });
                CommonBizEditActivity.this.setDelayAction(action);
            }
        };
    }

    protected void doHeaderWordsLimitBinding() {
        vm().bind("key_words_limit", new ValueBinding<>(getViewDelegate().findView(R.id.word_count_tips),
                (TextView view, CommonBizViewModel.WordsLimit wordsLimitWrapper) -> {
            view.setText(String.format(Locale.CHINA, "字数 %d/%d", wordsLimitWrapper.length, wordsLimitWrapper.limit));
            // Shows length/limit, e.g. 12/10, in the error color when length exceeds limit; 10/10
            // stays in the normal color.
            if (wordsLimitWrapper.length > wordsLimitWrapper.limit) {
                view.setTextColor(ContextCompat.getColor(this, R.color.textColorError));
            } else {
                view.setTextColor(ContextCompat.getColor(this, R.color.default_text3));
            }
        }));
    }
}
