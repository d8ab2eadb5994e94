/*
 * Shows the likes a user has received, either on posts or on comments, chosen by an int extra.
 * onCreate checks that extra, binds it into the view model, and then wires the header, the
 * pull-to-refresh component, and the recycler binding with one item factory per like kind. It then
 * registers handlers for the two view-model events: an error toast and navigation to a post.
 * Loading starts only at the end through initDataList, so every binding and handler is in place
 * before the first page arrives.
 */
package com.weltezo.android.response.list;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.response.item.CommentLikeItemFactory;
import com.weltezo.android.response.item.PublishLikeItemFactory;
import com.weltezo.android.response.pojo.CommonReply;
import com.weltezo.android.shuoshuo.PublishDetailListModel;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.stat.PageName;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.Collections;

@PageName("like_list")
public class PublishLikeAndCommentLikeListActivity extends WeltezoBaseActivity<PublishLikeAndCommentLikeListViewModel> {

	/**
	 * Key of the int extra holding a CommonReply.Type value; only PUBLISH_LIKE and COMMENT_LIKE
	 * produce a list in the view model.
	 */
	public static final String EXTRA_REPLY_TYPE = "reply_type";
	private             SmartRefreshLayout      mRefreshLayout;
	private             RecyclerView            mRecyclerView;

	@Override
	protected int getContentLayoutResId() {
		return R.layout.activity_publish_like_and_comment_like_list;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra reads as 0, so it fails the check below and the page closes after
		// logging.
		int replyType = getExtraSafe().getInt(EXTRA_REPLY_TYPE);

		if (replyType <= 0) {
			AppLogger.error("invalid reply type: %d", replyType);
			finish();
			return;
		}

		// Must be bound before initDataList, because the view model's page request reads this
		// value and throws on null or 0.
		vm().bind(PublishLikeAndCommentLikeListViewModel.KEY_REPLY_TYPE, replyType);

		//标题信息
		getHeaderView().setTitle(replyType == CommonReply.Type.PUBLISH_LIKE ? "收到的关心" : "收到的通知");

		// Kept so the event lambdas below can pass the activity as a context.
		final PublishLikeAndCommentLikeListActivity self = this;
		getHeaderView().setBackClickListener((v) -> finish());

		//列表数据
		mRecyclerView = findViewById(R.id.recycler_view);

		mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		//刷新相关
		mRefreshLayout = findViewById(R.id.refresh_layout);
		// Drives the refresh layout's header and footer from the view model's loading state.
		new SmartRefreshComponent(mRefreshLayout, getViewDelegate(), vm()).observeLoadingState();

		// Row taps are sent to the view model as VIEW_EVENT_ITEM_CLICK, where they mark the row
		// read and lead to the navigation event.
		RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
				.setRecyclerView(mRecyclerView)
				.setOnItemClickListener(PublishLikeAndCommentLikeListViewModel.VIEW_EVENT_ITEM_CLICK, vm())
				.addItemBinder(new PublishLikeItemFactory())
				.addItemBinder(new CommentLikeItemFactory(vm()))
				.build();

		// The list starts empty under the "dataList" key, which the view model later updates,
		// including single-row updates when an item is marked read.
		vm().bind("dataList", Collections.<CommonReply>emptyList(), binding);

		//vm事件
		vm().bindVmEventHandler(PublishLikeAndCommentLikeListViewModel.VM_EVENT_SHOW_ERROR_MESSAGE,
				(VmEventHandler<String>) (msg) -> Toast.makeText(self, msg, Toast.LENGTH_SHORT).show());

		// first: publish id, second: comment id (opens at that comment when positive)
		vm().bindVmEventHandler(PublishLikeAndCommentLikeListViewModel.VM_EVENT_NAVIGATE_TO_PUBLISH_PAGE,
				(VmEventHandler<Pair<Integer, Integer>>) (data) -> {
			if (data.second > 0) {
				Navigator.openPublishDetailWithComment(self, new PublishDetailListModel(data.first), 0, 1, data.second);
			} else {
				Navigator.openPublishDetail(self, new PublishDetailListModel(data.first), 0);
			}
		});

		// Called last so that the first result meets the bindings and event handlers already
		// registered above.
		vm().initDataList();
	}

	@Override
	protected void onEmptyViewShown(View emptyView) {
		// The empty state shows only the text line and hides the icon.
		EmptyErrorViews.getEmptyIconView(emptyView).setVisibility(View.GONE);
		EmptyErrorViews.getEmptyInfoView(emptyView).setVisibility(View.VISIBLE);
		EmptyErrorViews.getEmptyInfoView(emptyView).setText("暂无数据");
	}

	@Override
	public void onErrorClick(View v) {
		// Tapping the error view retries by reloading from the first page.
		vm().refresh();
	}

}
