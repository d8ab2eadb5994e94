/*
 * Binds list rows for vote items with more than two options. The type teller claims each
 * VoteContentItem whose option list has over two entries. The view step wires the avatar, the
 * nickname and gender view, a header click event and the VoteView widget once per row. The data
 * step pushes the poster's user info and a relative creation time into those bindings. Clicks on a
 * disabled option open the vote detail screen using the RecyclerView's context.
 */
package com.draratro.android.module.vote.binding;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.polo.User;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.draratro.android.R;
import com.draratro.android.module.home.binding.VoteCard;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.widget.NicknameGenderView;
import com.draratro.android.widget.VoteView;

/**
 * 3 个及以上选项的vote项绑定器
 */
public class MultiOptionVoteBinding extends VoteCard {
    public MultiOptionVoteBinding(ArticleListViewModel viewModel) {
        super(viewModel);
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binding) {
        super.bindItemView(recyclerView, binding);
        binding.bind(R.id.avatar, new UserAvatarBinding(binding.getView(R.id.avatar)));
        binding.bind(R.id.nickname_gender, new ValueBinding<NicknameGenderView, User>(
                binding.getView(R.id.nickname_gender), MultiOptionVoteBinding::bindNicknameGender));
        // Header clicks are debounced and delivered to the shared view model under this event
        // name, so the view model must handle the same name.
        binding.bindViewEvent(R.id.header, "view_event_avatar_click", ViewEventWrappers.debouncedClick, viewModel);

        VoteView voteView = binding.getView(R.id.vote_view);
        // The lambda captures the RecyclerView so the detail screen can be started from its
        // context rather than from a stored Activity.
        voteView.setDisabledOptionClickListener(voteInfo -> showVoteDetail(recyclerView, voteInfo));
        voteView.setPageName(viewModel.pageName());
    }

    private static void bindNicknameGender(NicknameGenderView view, User user) {
        view.setNicknameAndGender(user);
    }

    private static void showVoteDetail(RecyclerView recyclerView, VoteInfo voteInfo) {
        Navigator.openVoteInfo(recyclerView.getContext(), voteInfo, false);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binding, VoteContentItem item, int position) {
        super.bindItemData(recyclerView, binding, item, position);
        binding.setData(R.id.avatar, item.userInfo);
        binding.setData(R.id.nickname_gender, item.userInfo);
        // With no vote info the label is just the suffix text; otherwise the formatted relative
        // creation time is put in front of it.
        binding.setData(R.id.time, item.voteInfo == null ? "发起了投票"
                : (TimeFormatUtil.formatRelativeTime(item.voteInfo.createTime) + "发起了投票"));
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return MultiOptionVoteBinding::isVoteItem;
    }

    /**
     * Strictly more than two options: TwoOptionVoteBinding claims exactly two, so the two binders
     * never both match one item, and a three-option item lands here.
     */
    private static boolean isVoteItem(Object data) {
        return (data instanceof VoteContentItem) &&
                ((VoteContentItem) data).voteInfo.optionList.size() > 2;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_vote_list;
    }
}
