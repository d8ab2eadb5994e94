/*
 * Loads the shuoshuo list from one detail request instead of the paged feed. loadPage fetches the
 * detail for the stored publishId off the main thread, and toSinglePage wraps that single result
 * as a complete page.
 */
package com.weltezo.android.shuoshuo;

import com.au.pritera.collection.ObservableList;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list holding the single shuoshuo of one publishId, loaded from its detail; there is never a
 * second page.
 */
public class PublishDetailListModel extends ShuoshuoListModel {
    /**
     * Fixed at construction; every load asks for this id.
     */
    private final int publishId;

    public PublishDetailListModel(int publishId) {
        // The list starts empty.
        super(new ObservableList<>(new ArrayList<>()));
        this.publishId = publishId;
    }

    @Override
    protected Observable<ListData<ShuoshuoInfo>> loadPage(int page, int pageSize) {
        // page and pageSize are ignored, so any page request returns the same single item.
        return ApiClient.getInstance().getApiService()
                .getShuoshuoDetail(publishId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.extractData())
                .map(PublishDetailListModel::toSinglePage);
    }

    private static ListData<ShuoshuoInfo> toSinglePage(ShuoshuoInfo info) {
        ListData<ShuoshuoInfo> data = new ListData<>();
        data.list = Collections.singletonList(info);
        data.header = new ListData.ListHeader();
        // Reported as the whole list: no further pages and one item in total.
        data.header.hasMore = false;
        data.header.total = 1;
        return data;
    }
}
