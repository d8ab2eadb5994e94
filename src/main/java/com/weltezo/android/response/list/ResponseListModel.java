/*
 * Chooses one of two list endpoints by the reply type fixed at construction. ListPageModel
 * supplies page and pageSize, and this class returns the extracted ListData.
 */
package com.weltezo.android.response.list;

import com.weltezo.android.response.pojo.CommonReply;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

/**
 * Pages through the replies of one reply type; only PUBLISH_LIKE and COMMENT_LIKE have lists.
 */
public class ResponseListModel extends ListPageModel<CommonReply> {
	/**
	 * Fixed for each instance, so one model serves one list.
	 */
	private final int replyType;

	public ResponseListModel(int replyType) {
		this.replyType = replyType;
	}

	@Override
	protected Observable<ListData<CommonReply>> loadPage(int page, int pageSize) {
		Observable<Response<ListData<CommonReply>>> observable;
		if (replyType == CommonReply.Type.PUBLISH_LIKE) {
			observable = ApiClient.getInstance().getApiService().getResponseShuoshuoLikeList(page, pageSize);
		} else if (replyType == CommonReply.Type.COMMENT_LIKE) {
			observable = ApiClient.getInstance().getApiService().getResponseCommentLikeList(page, pageSize);
		} else {
			// Any other type fails the returned Observable instead of throwing, so the subscriber
			// gets the error the same way it gets a request error.
			return Observable.error(new IllegalStateException("invalid replyType: " + replyType));
		}
		// The request runs on the io scheduler. extractData turns the stream of Response into the
		// ListData it carries.
		return observable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.compose(ResponseTransformers.extractData());
	}
}
