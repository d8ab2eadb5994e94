/*
 * Binds answer entries in user content lists. The view setup hides the share and menu views and
 * wires the user info and card header through the shared ArticleItemBindings helpers. The per-item
 * step fills the question, answer, counts, author and time, then reports an exposure. The type
 * teller claims any AnswerContentItem, and the layout is item_user_answer.
 */
package com.draratro.android.module.user.item;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.AnswerContentItem;
import com.draratro.android.stat.ContentStat;

public class AnswerItemAdapter extends RecyclerItemBinder<AnswerContentItem> {

    protected ArticleListViewModel viewModel;
    protected int viewType;

    public AnswerItemAdapter(ArticleListViewModel viewModel, int viewType) {
        this.viewModel = viewModel;
        this.viewType = viewType;
    }

    @SuppressLint("CheckResult")
    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        // bindItemView receives no item, so these changes apply to the view whichever answer is
        // later bound into it.
        viewBinding.getView(R.id.layout_share).setVisibility(View.GONE);
        viewBinding.getView(R.id.iv_menu).setVisibility(View.GONE);
        // The cast requires the view model passed in to also implement ListItemViewEventHandler;
        // otherwise it throws ClassCastException.
        ArticleItemBindings.bindUserInfoViews(viewBinding, (ListItemViewEventHandler) viewModel);
         ArticleItemBindings.bindCardHeader(viewBinding, viewModel, viewType);

    }

    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding binding, AnswerContentItem item, int position) {
        binding.setData(R.id.tv_question, item.title());
        binding.setData(R.id.tv_answer, item.answerInfo.answer);
        // Counts are shown as plain strings through String.valueOf, e.g. a like count of 12
        // becomes "12".
        binding.setData(R.id.tv_like_count, String.valueOf(item.likeCount));
        binding.setData(R.id.tv_comment_count, String.valueOf(item.commentCount));
        ArticleItemBindings.setUserData(binding, item, position);
        ArticleItemBindings.setCreateTimeData(binding, item, position);

        // Sent on every data bind, with the view model's page name and the adapter position.
        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isAnswerItem(o);
    }

    private static boolean isAnswerItem(Object o) {
        if (o instanceof AnswerContentItem) {
            return true;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_answer;
    }
}
