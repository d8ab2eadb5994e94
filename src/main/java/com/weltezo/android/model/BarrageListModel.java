package com.weltezo.android.model;

import com.weltezo.android.polo.Barrage;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

/**
 * Pages through the barrages (comments shown over the player) of one shuoshuo. load starts from
 * the first page, loadMore asks for the next one.
 */
public class BarrageListModel extends ListPageModel<Barrage> {
    private int publishId;

    public void setPublishId(int publishId) {
        this.publishId = publishId;
    }

    public Observable<ListData<Barrage>> load() {
        return createRefreshRequest();
    }

    public Observable<ListData<Barrage>> loadMore() {
        return createLoadMoreRequest();
    }

    public boolean hasMore() {
        return hasMoreData() && !hasPendingRequest();
    }

    @Override
    protected Observable<ListData<Barrage>> loadPage(int page, int pageSize) {
        return ApiClient.getInstance().getApiService()
                .getBarrageList(publishId, page, pageSize)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.extractData());
    }
}
