/*
 * Binds vote cards in user lists on top of VoteCard. It gives the vote view the page name once per
 * view and reports an exposure on each data bind. It claims only vote items with exactly two
 * options and uses the item_user_new_vote layout.
 */
package com.draratro.android.module.user.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.binding.VoteCard;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.widget.NewVoteView;

public class VoteItemAdapter extends VoteCard {

    /**
     * Stored from the constructor; VoteCard receives only the view model.
     */
    protected int viewType;

    public VoteItemAdapter(ArticleListViewModel viewModel, int viewType) {
        super(viewModel);
        this.viewType = viewType;
    }

    @Override
    protected void bindItemView(RecyclerView container, RecyclerViewBinding.ItemViewBinding viewBinding) {
        // After the parent setup, the vote view is given the page name; the cast requires
        // R.id.vote_view to be a NewVoteView.
        super.bindItemView(container, viewBinding);
        ((NewVoteView) viewBinding.getView(R.id.vote_view)).setPageName(viewModel.pageName());
    }

    @Override
    protected void bindItemData(RecyclerView container, RecyclerViewBinding.ItemDataBinding binding, VoteContentItem contentItem, int position) {
        super.bindItemData(container, binding, contentItem, position);
        ContentStat.sendExposure(contentItem, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isVoteItem(o);
    }

    private static boolean isVoteItem(Object o) {
        if (o instanceof VoteContentItem) {
            VoteContentItem voteContentItem = (VoteContentItem) o;
            // A vote with one option, or with three or more, is not claimed by this binder.
            return voteContentItem.voteInfo.optionList.size() == 2;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_new_vote;
    }
}
