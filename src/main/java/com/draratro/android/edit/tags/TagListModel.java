/*
 * Fetches the first page of hash tags for a biz type and remembers the last result. The page size
 * comes from a preference, 100 by default; the request runs on the IO scheduler, is unwrapped to
 * its data, stored through setTags, then delivered on the main thread.
 */
package com.draratro.android.edit.tags;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.PreferenceUtils;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

import java.util.List;

public class TagListModel {
    public Observable<ListData<HashTagInfo>> fetchTags(int bizType) {
        int pageSize = PreferenceUtils.getIntOrDefault(AppGlobals.getAppContext(), "article_tag_page_size", 100);
        return ApiClient.getInstance().getApiService()
            .getHashTagList(1, pageSize, bizType)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .compose(ResponseTransformers.extractData())
            .doOnNext(this::setTags)
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private void setTags(ListData data) throws Exception {
        tags = data.list;
    }

    public List<HashTagInfo> getTags() {
        return tags;
    }

    /**
     * Null until a fetch delivers data.
     */
    private List<HashTagInfo> tags;
}
