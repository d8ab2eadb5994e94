/*
 * Loads pages of followed users' content using both a page number and a time cursor. The first
 * page sends createTime 0. Each later page sends the createTime of the last item in the previous
 * response, which doOnNext records after every page.
 */
package com.draratro.android.follow.feed;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.ContentItem;

import io.reactivex.Observable;

public class FollowFeedModel extends ListPageModel<ContentItem> {

    /**
     * Cursor for the next page. An empty page leaves it unchanged, so a retry reuses the old
     * value.
     */
    private long lastCreateTime;

    @Override
    protected Observable<ListData<ContentItem>> loadPage(int page, int size) {
        // For example, page two sends the createTime of the last item page one returned.
        long createTime = page == getFirstPage() ? 0 : lastCreateTime;

        return ApiClient.getInstance().getApiService().getFollowContentList(page, size, createTime)
                .compose(ResponseTransformers.extractData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .doOnNext((data) -> this.updateLastCreateTime(data));
    }

    private void updateLastCreateTime(ListData list) throws Exception {
        ContentItem last = (ContentItem) CollectionUtil.getLast(list.list);
        // getLast gives null for an empty list, which keeps the previous cursor.
        if (last != null) {
            lastCreateTime = last.createTime();
        }
    }
}
