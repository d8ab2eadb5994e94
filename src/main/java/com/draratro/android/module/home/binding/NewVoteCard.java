/*
 * Vote card variant for votes with exactly two options. It reuses VoteCard's vote binding and
 * exposure stat and uses its own layout. When the view is set up, it tells the NewVoteView the
 * page name from the view model.
 */
package com.draratro.android.module.home.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.widget.NewVoteView;

public class NewVoteCard extends VoteCard {

    public NewVoteCard(ArticleListViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_home_new_vote;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        // After the shared vote binding is registered, the view is cast to NewVoteView, so
        // item_home_new_vote must hold one under R.id.vote_view.
        super.bindItemView(recyclerView, binding);
        ((NewVoteView) binding.getView(R.id.vote_view)).setPageName(viewModel.pageName());
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, VoteContentItem item, int position) {
        // Adds nothing to VoteCard's binding.
        super.bindItemData(recyclerView, binding, item, position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return o -> isTwoOptionVote(o);
    }

    private static boolean isTwoOptionVote(Object o) {
        // Narrows VoteCard's any-vote test: a vote with 2 options matches and one with 3 does not;
        // voteInfo and its optionList must be non-null for the test to run.
        return o instanceof VoteContentItem
                && ((VoteContentItem) o).voteInfo.optionList.size() == 2;
    }
}
