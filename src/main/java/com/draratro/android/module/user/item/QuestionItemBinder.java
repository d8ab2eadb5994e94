/*
 * Renders a user's question card. bindItemView registers value bindings keyed by view id once per
 * item view, and bindItemData pushes each item's values into those ids, so the ids used in both
 * methods must match. The answer-count text receives the whole item, while the avatar strip
 * receives the question's avatar list. Every data bind also sends an exposure statistic tagged
 * with the view model's page name.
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

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.question.QuestionTextUtils;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.widget.OverlayImgContainer;

import java.util.List;

/**
 * 用户的问题卡片
 */
public class QuestionItemBinder extends RecyclerItemBinder<QuestionContentItem> {

    /**
     * Shared with the card header binding and read on every data bind for the page name.
     */
    protected ArticleListViewModel viewModel;

    public QuestionItemBinder(ArticleListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    @SuppressLint("CheckResult")
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        // The avatar container is driven by a raw List, and bindImages decides its visibility from
        // that list.
        binding.bind(R.id.iv_avatars, new ValueBinding<>(binding.getView(R.id.iv_avatars),
                (OverlayImgContainer container, List list) -> bindImages(container, list)));
        binding.bind(R.id.tv_answer_count, new ValueBinding<>(binding.getView(R.id.tv_answer_count), (TextView view, QuestionContentItem item) -> {
            bindAnswerCount(view, item);
        }));
        ArticleItemBindings.bindCardHeader(binding, viewModel, 2);
    }

    /**
     * An empty list sets the container to GONE so it takes no space; otherwise the container is
     * shown and given the image URIs.
     */
    private static void bindImages(OverlayImgContainer container, List list) {
        if (CollectionUtil.isEmpty(list)) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
            container.setImageUris(list);
        }
    }

    private static void bindAnswerCount(TextView tvAnswerCount, QuestionContentItem item) {
        // The text comes from the item's questionInfo, which may be null here because bindItemData
        // passes the item to this view whether or not questionInfo is set.
        tvAnswerCount.setText(QuestionTextUtils.participantText(item.questionInfo));
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, QuestionContentItem data, int position) {
        binding.setData(R.id.tv_answer_count, data);
        // Title and avatars are cleared when questionInfo is absent.
        if (data.questionInfo != null) {
            binding.setData(R.id.tv_question, data.questionInfo.title);
            binding.setData(R.id.iv_avatars, data.questionInfo.answerUserAvatarList);
        } else {
            binding.setData(R.id.tv_question, null);
            binding.setData(R.id.iv_avatars, null);
        }
        ArticleItemBindings.setCreateTimeData(binding, data, position);
        // This runs on every bind, so a view recycled for another position calls sendExposure
        // again with the new item and position.
        ContentStat.sendExposure(data, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return QuestionItemBinder::isQuestionItem;
    }

    /**
     * Any QuestionContentItem matches, with no further condition on its content.
     */
    private static boolean isQuestionItem(Object data) {
        return data instanceof QuestionContentItem;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_question;
    }
}
