/*
 * Binds list rows for vote items with exactly two options, using its own layout and a NewVoteView
 * that receives the page name. The avatar, time and click handling that MultiOptionVoteBinding
 * adds are not set up here, so everything else comes from VoteCard.
 */
package com.draratro.android.module.vote.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.binding.VoteCard;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.widget.NewVoteView;

/**
 * 两个选项的vote项绑定器
 */
public class TwoOptionVoteBinding extends VoteCard {
    public TwoOptionVoteBinding(ArticleListViewModel viewModel) {
        super(viewModel);
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        NewVoteView voteView = binding.getView(R.id.vote_view);
        voteView.setPageName(viewModel.pageName());
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, VoteContentItem item, int position) {
        // Adds nothing beyond the base data binding.
        super.bindItemData(recyclerView, binding, item, position);

    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return TwoOptionVoteBinding::isVoteItem;
    }

    private static boolean isVoteItem(Object data) {
        // Exactly two options: a three-option item fails here and is claimed by
        // MultiOptionVoteBinding instead.
        return (data instanceof VoteContentItem) &&
                ((VoteContentItem) data).voteInfo.optionList.size() == 2;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_new_vote_list;
    }
}
