/*
 * Renders a user's vote card for votes with more than two options, extending the shared vote card
 * with the user info row, card header and create time. View setup wires the vote view so that
 * clicking a disabled option opens the vote detail page, passing along whether deletion is allowed
 * there. Data binding adds user and time data after the parent's data, then sends an exposure
 * statistic.
 */
package com.draratro.android.module.user.item;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.module.home.binding.ArticleItemBindings;
import com.draratro.android.module.home.binding.VoteCard;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.widget.VoteView;

/**
 * 用户投票的 item，只处理选项多于两个的投票
 */
public class VoteItemBinder extends VoteCard {

    protected int cardType;
    /**
     * Only forwarded to the vote detail page opened from a disabled option.
     */
    private boolean allowDelete;

    public VoteItemBinder(ArticleListViewModel viewModel, int cardType, boolean allowDelete) {
        super(viewModel);
        this.cardType = cardType;
        this.allowDelete = allowDelete;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        // Requires the view model to also implement ListItemViewEventHandler; otherwise this cast
        // throws ClassCastException when the item view is created.
        ArticleItemBindings.bindUserInfoViews(binding, (ListItemViewEventHandler) viewModel);
        ArticleItemBindings.bindCardHeader(binding, viewModel, cardType);
        VoteView voteView = (VoteView) binding.getView(R.id.vote_view);
        voteView.setDisabledOptionClickListener(voteInfo -> openVoteDetail(recyclerView, voteInfo));
        voteView.setPageName(viewModel.pageName());
    }

    private void openVoteDetail(RecyclerView recyclerView, VoteInfo voteInfo) {
        Navigator.openVoteInfo(recyclerView.getContext(), voteInfo, allowDelete);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, VoteContentItem data, int position) {
        super.bindItemData(recyclerView, binding, data, position);
        ArticleItemBindings.setUserData(binding, data, position);
        ArticleItemBindings.setCreateTimeData(binding, data, position);
        ContentStat.sendExposure(data, binding.getItemView(), viewModel.pageName(), position);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return VoteItemBinder::isVoteItem;
    }

    private static boolean isVoteItem(Object data) {
        // For example, a vote with three options matches and one with two does not. voteInfo and
        // its optionList are dereferenced without a null check, so both must be set on every
        // VoteContentItem that reaches this check.
        return data instanceof VoteContentItem && ((VoteContentItem) data).voteInfo.optionList.size() > 2;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_user_vote;
    }
}
