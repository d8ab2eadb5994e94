/*
 * Binds comment-like replies into rows of the shared like-reply layout. View binding wires clicks
 * on the quoted text to the view model as VIEW_EVENT_ITEM_CLICK. Data binding runs for each item
 * and fills in the avatar, the name, the quoted comment, the relative time and the unread dot. The
 * data type teller makes the list use this binder only for CommentLikeReply items.
 */
package com.weltezo.android.response.item;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.response.list.PublishLikeAndCommentLikeListViewModel;
import com.weltezo.android.response.pojo.CommentInfo;
import com.weltezo.android.response.pojo.CommentLikeReply;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.TimeFormatUtil;
import com.draratro.android.R;

/**
 * Row of a COMMENT_LIKE reply: who liked which comment, and when. Tapping the quoted comment opens
 * it, the same as tapping the row.
 */
public class CommentLikeItemFactory extends RecyclerItemBinder<CommentLikeReply> {
	/**
	 * Receives the click events wired in bindItemView for every row this binder creates.
	 */
	private final PublishLikeAndCommentLikeListViewModel mViewModel;

	public CommentLikeItemFactory(PublishLikeAndCommentLikeListViewModel viewModel) {
		mViewModel = viewModel;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.layout_like_reply_item;
	}

	@Override
	protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding vb) {
		// Bound here rather than in bindItemData, so the listener belongs to the view and stays
		// with it when the row is recycled.
		vb.bindViewEvent(R.id.tv_reply_content, PublishLikeAndCommentLikeListViewModel.VIEW_EVENT_ITEM_CLICK,
				ViewEventWrappers.click, mViewModel);
	}

	@Override
	protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding db, CommentLikeReply data, int position) {
		AvatarLoader.loadAvatar(db.getView(R.id.iv_avatar), data.user);
		// A missing user shows an empty name instead of throwing.
		db.setData(R.id.tv_user_name, data.user != null ? data.user.getNickName() : "");
		CommentInfo comment = data.commentInfo;
		// A missing comment or missing content gives empty quotes rather than the text null.
		String content = comment == null || comment.content == null ? "" : comment.content;
		db.setData(R.id.tv_reply_content, "赞了你的回应「" + content + "」");
		db.setData(R.id.tv_time, TimeFormatUtil.formatRelativeTime(data.createTime));
		// readState 0 means unread; every other value hides the dot. Visibility is set both ways
		// because recycled rows keep the last state.
		db.getView(R.id.v_unread).setVisibility(data.readState == 0 ? View.VISIBLE : View.GONE);
	}

	@Nullable
	@Override
	public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
		return data -> data instanceof CommentLikeReply;
	}
}
