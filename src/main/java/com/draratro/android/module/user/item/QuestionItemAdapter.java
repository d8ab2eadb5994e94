/*
 * Binds question entries in user history lists. The view setup installs two custom bindings plus
 * the shared user info and header bindings: one shows or hides the answerer avatar strip, the
 * other turns the whole item into the participant text. The data step feeds those bindings by the
 * same view ids, fills the title, author and time, and reports an exposure. Every
 * QuestionContentItem is claimed by the type teller.
 */
package com.draratro.android.module.user.item;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.question.QuestionTextUtils;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.widget.OverlayImgContainer;

import java.util.List;

public class QuestionItemAdapter extends RecyclerItemBinder<QuestionContentItem> {

    protected ArticleListViewModel viewModel;

    public QuestionItemAdapter(ArticleListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @SuppressLint("CheckResult")
    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        // An empty or null avatar list hides the OverlayImgContainer; otherwise the container is
        // shown and given the list. Visibility is set on every value, so a row never keeps the
        // previous visibility state.
        viewBinding.bind(R.id.iv_avatars, new ValueBinding<>(viewBinding.getView(R.id.iv_avatars),
                (OverlayImgContainer v, List tagList) -> {
                    if (CollectionUtil.isEmpty(tagList)) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                        v.setImageUris(tagList);
                    }
                })
        );
        // This binding receives the whole QuestionContentItem, not a string, and builds the text
        // from its questionInfo with QuestionTextUtils. bindItemData must keep passing the item
        // under this id.
        viewBinding.bind(R.id.tv_answer_count, new ValueBinding<>(viewBinding.getView(R.id.tv_answer_count),
                (TextView v, QuestionContentItem questionContentItem) -> {
                    CharSequence status =
                            QuestionTextUtils.participantText(questionContentItem.questionInfo);
                    v.setText(status);
                }));

        ArticleItemBindings.bindUserInfoViews(viewBinding, (ListItemViewEventHandler) viewModel);
        // The header view type is fixed at 3 here rather than taken from a constructor argument.
        ArticleItemBindings.bindCardHeader(viewBinding, viewModel, 3);
    }


    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding binding, QuestionContentItem item, int position) {
        // A missing questionInfo gives an empty title rather than leaving the text from an earlier
        // bind.
        binding.setData(R.id.tv_question, item.questionInfo != null ? item.questionInfo.title : "");
        binding.setData(R.id.tv_answer_count, item);
        // Avatars are cleared when questionInfo is absent.
        if (item.questionInfo != null) {
            binding.setData(R.id.iv_avatars, item.questionInfo.answerUserAvatarList);
        } else {
            // The null reaches the avatar binding above, which hides the strip when
            // CollectionUtil.isEmpty reports the list empty.
            binding.setData(R.id.iv_avatars, null);
        }
        ArticleItemBindings.setUserData(binding, item, position);
        ArticleItemBindings.setCreateTimeData(binding, item, position);

        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isQuestionItem(o);
    }

    private static boolean isQuestionItem(Object o) {
        if (o instanceof QuestionContentItem) {
            return true;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_history_question;
    }
}
