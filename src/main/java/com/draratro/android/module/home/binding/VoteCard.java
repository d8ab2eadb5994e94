/*
 * Abstract base for vote rows in the article list, with subclasses supplying the layout. It
 * registers one binding on R.id.vote_view that hands the whole VoteContentItem to bindVoteView,
 * which fills the vote widget. Each data bind then reports an exposure with the view model's page
 * name. Its teller accepts any VoteContentItem, and NewVoteCard narrows that test.
 */
package com.draratro.android.module.home.binding;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.widget.NewVoteView;
import com.draratro.android.widget.VoteView;

public abstract class VoteCard extends RecyclerItemBinder<VoteContentItem> {

    protected ArticleListViewModel viewModel;

    public VoteCard(ArticleListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        binding.bind(R.id.vote_view, new ValueBinding<View, VoteContentItem>(
                binding.getView(R.id.vote_view),
                VoteCard::bindVoteView
        ));
    }

    private static void bindVoteView(View voteView, VoteContentItem item) {
        // When the vote carries no tags of its own, the item's tags are copied into voteInfo; this
        // writes to the item, so later binds find the list already filled.
        if (CollectionUtil.isEmpty(item.voteInfo.tagList)) {
            item.voteInfo.tagList = item.tagList;
        }
        // Dispatches on the widget class so the same binding serves both layouts; any other view
        // type receives no data.
        if (voteView instanceof VoteView) {
            ((VoteView) voteView).setData(item.voteInfo);
        } else if (voteView instanceof NewVoteView) {
            ((NewVoteView) voteView).setData(item.voteInfo);
        }
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding,
                                VoteContentItem item, int position) {
        binding.setData(R.id.vote_view, item);
        ContentStat.sendExposure(item, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isVoteItem(o);
    }

    private static boolean isVoteItem(Object o) {
        return o instanceof VoteContentItem;
    }
}
