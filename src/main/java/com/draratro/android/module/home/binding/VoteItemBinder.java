/*
 * Binds vote rows whose vote has more than two options, on top of VoteCard. Item-view setup adds a
 * handler that opens the vote detail screen when a disabled option is tapped, and passes the page
 * name to the vote view. Data binding adds nothing to VoteCard's.
 */
package com.draratro.android.module.home.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.widget.VoteView;

public class VoteItemBinder extends VoteCard {

    public VoteItemBinder(ArticleListViewModel viewModel) {
        super(viewModel);
    }

    // 事件绑定
    @Override
    protected void bindItemView(RecyclerView recyclerView,
                                RecyclerViewBinding.ItemViewBinding data) {
        super.bindItemView(recyclerView, data);
        VoteView voteView = data.getView(R.id.vote_view);
        // The handler receives the tapped vote's VoteInfo and opens it using the RecyclerView's
        // context.
        voteView.setDisabledOptionClickListener(voteInfo -> openVoteInfo(recyclerView, voteInfo));
        voteView.setPageName(viewModel.pageName());
    }

    private static void openVoteInfo(RecyclerView recyclerView, VoteInfo voteInfo) {
        Navigator.openVoteInfo(recyclerView.getContext(), voteInfo, false);
    }

    // 数据与样式绑定
    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding,
                                VoteContentItem data, int position) {
        super.bindItemData(recyclerView, itemDataBinding, data, position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return VoteItemBinder::isVoteItem;
    }

    private static boolean isVoteItem(Object data) {
        if (data instanceof VoteContentItem) {
            // A vote with exactly two options (or fewer) returns false and is not claimed here;
            // three or more returns true. voteInfo and optionList must be non-null, or this check
            // throws.
            int size = ((VoteContentItem) data).voteInfo.optionList.size();
            return size > 2;
        }
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_home_vote;
    }
}
