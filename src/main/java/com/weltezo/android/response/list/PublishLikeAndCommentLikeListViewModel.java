/*
 * Serves pages of received likes and turns row taps into navigation events for the activity.
 * model() lazily builds a ListPageModel whose loadPage calls requestDataList, and that method
 * picks the endpoint from the reply type the activity bound under KEY_REPLY_TYPE. The constructor
 * registers the row-click handler. That handler marks an unread item as read, pushes that single
 * row back into "dataList", works out the post and comment ids, and fires either an error message
 * or a navigation event.
 */
package com.weltezo.android.response.list;

import android.app.Application;

import androidx.core.util.Pair;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.response.pojo.CommentInfo;
import com.weltezo.android.response.pojo.CommentLikeReply;
import com.weltezo.android.response.pojo.CommonReply;
import com.weltezo.android.response.pojo.PublishLikeReply;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

import org.jetbrains.annotations.Nullable;

public class PublishLikeAndCommentLikeListViewModel extends ListPageViewModel<CommonReply> {

	public static final String VIEW_EVENT_PLAY_PARENT_COMMENT_AUDIO = "view_ev_play_parent_comment_audio";
	public static final String KEY_REPLY_TYPE                       = "key_reply_type";
	public static final String VIEW_EVENT_ITEM_CLICK             = "view_ev_item_click";

	//Vm事件
	public static final String VM_EVENT_SHOW_ERROR_MESSAGE          = "vm_event_show_error_msg";
	public static final String VM_EVENT_NAVIGATE_TO_PUBLISH_PAGE    = "vm_event_nav_to_publish_page";
	private ResponseListModel   mNewResponseListModel;
	private ListPageModel<CommonReply> mModel;

	@Override
	protected ListPageModel<CommonReply> model() {
		// The model is created on first use and reused, so every page load goes through the same
		// requestDataList.
		if (mModel == null) {
			mModel = new ListPageModel<CommonReply>() {

				@Override
				protected Observable<ListData<CommonReply>> loadPage(int start, int size) {
					return requestDataList(start, size);
				}
			};
		}

		return mModel;
	}

	@Nullable
	private Observable<ListData<CommonReply>> requestDataList(int start, int size) {
		// Set by the activity before initDataList; reading it before that binding exists gives
		// null.
		Integer replyType = (Integer) getBindingValue(KEY_REPLY_TYPE);

		// Null or 0 means the activity never bound a type, so loading fails fast instead of
		// requesting a wrong endpoint.
		if (replyType == null || replyType == 0) {
			throw new IllegalStateException("invalid replyType: " + replyType);
		}

		Observable<Response<ListData<CommonReply>>> observable = null;

		// Any type other than PUBLISH_LIKE (2) or COMMENT_LIKE (3), for example 1 or 4, leaves
		// observable null, so null is returned.
		switch (replyType) {
			case CommonReply.Type.PUBLISH_LIKE:
				observable = ApiClient.getInstance().getApiService()
						.getResponseShuoshuoLikeList(start, size);
				break;

			case CommonReply.Type.COMMENT_LIKE:
				observable = ApiClient.getInstance().getApiService()
						.getResponseCommentLikeList(start, size);
				break;

		}

		// The request runs on the IO scheduler, and extractData unwraps each Response into its
		// ListData; the cast to CommonReply rows is unchecked.
		@SuppressWarnings("unchecked")
		Observable<ListData<CommonReply>> listObservable = observable != null ? observable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.compose(ResponseTransformers.extractData())
				: null;

		return listObservable;
	}

	public PublishLikeAndCommentLikeListViewModel(Application application) {
		super(application);

		bindListItemViewEventHandler(VIEW_EVENT_ITEM_CLICK,
				(ListItemViewEventHandler<CommonReply>) (viewId, type, item, position, bindingView) -> {

			// readState 0 means unread. The item is set to 1 and re-sent alone with UpdateSingle,
			// so only that row is redrawn.
			if (item.readState == 0) {
				item.readState = 1;
				setBindingValue("dataList", UpdateSingle.createWithoutIndex(item));
			}

			// Both ids stay 0 when the item's nested info is null or it is neither like kind, so
			// the activity still receives (0, 0).
			int replyId = 0;
			int commentId = 0;

			if (item instanceof PublishLikeReply) {

				ShuoshuoInfo shuoshuoInfo = ((PublishLikeReply) item).shuoshuoInfo;

				if (shuoshuoInfo != null) {
					// A deleted post (isDeleted == 1) shows a toast and stops here, so no
					// navigation event is fired.
					if (shuoshuoInfo.isDeleted == 1) {
						fireEvent(VM_EVENT_SHOW_ERROR_MESSAGE, "说说已被删除");
						return;
					}

					replyId = shuoshuoInfo.publishId;
				}
			} else if (item instanceof CommentLikeReply) {

				CommentInfo commentInfo = ((CommentLikeReply) item).commentInfo;

				if (commentInfo != null) {
					replyId = commentInfo.publishId;
					commentId = commentInfo.commentId;
				}
			}

			// first is the post id and second the comment id; post likes keep commentId at 0, so
			// the activity opens the post without jumping to a comment.
			fireEvent(VM_EVENT_NAVIGATE_TO_PUBLISH_PAGE, new Pair<>(replyId, commentId));
		});

	}

	/**
	 * Initial load is just a refresh, which starts from the first page.
	 */
	public void initDataList() {
		refresh();
	}

	@Override
	public void refresh() {
		super.refresh();
	}

}
