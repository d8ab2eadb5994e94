/*
 * Binds shuoshuo-like replies into the same like-reply layout the comment-like rows use. Each row
 * is filled from the reply's user, its shuoshuo title and createTime. No view events are bound, so
 * the quoted text has no click handler of its own here.
 */
package com.weltezo.android.response.item;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.response.pojo.PublishLikeReply;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.TimeFormatUtil;
import com.draratro.android.R;

/**
 * Row of a PUBLISH_LIKE reply: who liked which shuoshuo, and when; a dot marks it unread.
 */
public class PublishLikeItemFactory extends RecyclerItemBinder<PublishLikeReply> {

	@Override
	public int getLayoutResId() {
		return R.layout.layout_like_reply_item;
	}

	/**
	 * Left empty: this row wires no events to its views.
	 */
	@Override
	protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding vb) {
	}

	@Override
	protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding db, PublishLikeReply data, int position) {
		AvatarLoader.loadAvatar(db.getView(R.id.iv_avatar), data.user);
		db.setData(R.id.tv_user_name, data.user != null ? data.user.getNickName() : "");
		// A missing shuoshuo gives empty quotes instead of a NullPointerException.
		String title = data.shuoshuoInfo != null ? data.shuoshuoInfo.title() : "";
		db.setData(R.id.tv_reply_content, "关心了你的说说「" + title + "」");
		db.setData(R.id.tv_time, TimeFormatUtil.formatRelativeTime(data.createTime));
		// Visibility is set both ways so a recycled row does not keep the dot of the item bound
		// before it.
		db.getView(R.id.v_unread).setVisibility(data.readState == 0 ? View.VISIBLE : View.GONE);
	}

	@Nullable
	@Override
	public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
		// Makes the list use this binder only for PublishLikeReply items, so both like binders can
		// share one list.
		return data -> data instanceof PublishLikeReply;
	}
}
