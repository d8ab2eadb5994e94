/*
 * Binds the views of one question row in a RecyclerViewBinding list. bindItemViews runs once per
 * item view and registers a setter for three view ids plus a debounced click on the look button.
 * bindItemData later pushes one item's values under those ids, so each key passed to setData must
 * match a key bound here for that setter to run. The click handler reads the row's data from the
 * event rather than from a captured item, so it stays correct when rows are recycled.
 */
package com.draratro.android.qa;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.question.QuestionTextUtils;
import com.draratro.android.widget.OverlayImgContainer;

import java.util.List;

public class QAItemBinder {

    public static void bindItemViews(final RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemBinder) {
        itemBinder.bind(R.id.iv_avatars,
                new ValueBinding<>(itemBinder.getView(R.id.iv_avatars), QAItemBinder::setAvatars)
        );
        itemBinder.bind(R.id.tv_answer_count,
                new ValueBinding<>(itemBinder.getView(R.id.tv_answer_count), QAItemBinder::setAnswerCount));
        itemBinder.bind(R.id.iv_ask_by_gender,
                new ValueBinding<>(itemBinder.getView(R.id.iv_ask_by_gender), QAItemBinder::setAskByGender));

        // The click goes through the debounced wrapper with an empty event name;
        // onListItemViewEvent only forwards to handleClick.
        itemBinder.bindViewEvent(R.id.tv_look, "", ViewEventWrappers.debouncedClick,
                new ListItemViewEventHandler<QuestionContentItem>() {
                    @Override
                    public void onListItemViewEvent(String event, int itemViewBindingIndex, QuestionContentItem data, Object sender, Object info) {
                        handleClick(event, itemViewBindingIndex, data, sender, info);
                    }

                    public void handleClick(String event, int itemViewBindingIndex, QuestionContentItem data, Object sender, Object info) {
                        // recyclerView is captured only to supply a Context; the question opens by
                        // its id, with 0L and the row's main colour theme.
                        Navigator.openQuestionWithTheme(recyclerView.getContext(), data.questionInfo.id, 0L, data.mMainColorTheme, false);
                    }
                }
        );
    }

    private static void setAvatars(OverlayImgContainer view, List uris) {
        // Visibility is set in both branches because a recycled row view keeps whatever state the
        // previous row left on it.
        if (CollectionUtil.isEmpty(uris)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setImageUris(uris);
        }
    }

    private static void setAnswerCount(TextView view, QuestionContentItem item) {
        view.setText(QuestionTextUtils.participantText(item.questionInfo));
    }

    private static void setAskByGender(ImageView view, Integer gender) {
        // Only the value 1 selects the male drawable; every other value selects the female one.
        view.setImageResource(gender == 1 ? R.drawable.ask_by_male : R.drawable.ask_by_female);
    }

    public static void bindItemData(RecyclerViewBinding.ItemDataBinding itemBinder, QuestionContentItem item) {
        itemBinder.setData(R.id.tv_question, item.questionInfo.title);
        itemBinder.setData(R.id.iv_avatars, item.questionInfo.answerUserAvatarList);
        // The whole item goes to tv_answer_count because its setter reads questionInfo to build
        // the participant text.
        itemBinder.setData(R.id.tv_answer_count, item);
        itemBinder.setData(R.id.iv_ask_by_gender, item.userInfo.gender);
    }
}
