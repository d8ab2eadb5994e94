package com.weltezo.android.shuoshuo;

import android.annotation.SuppressLint;

import com.au.pritera.collection.ObservableList;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.shuoshuo.player.IShuoshuoPlayList;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;

import io.reactivex.Observable;

/**
 * Pages through the shuoshuo feed into the given list, which also serves as the play list of the
 * detail pager. Moving to one of the last pages loads the next page.
 */
public class ShuoshuoListModel extends ListPageModel<ShuoshuoInfo> implements IShuoshuoPlayList {
    /**
     * Pages from the end at which the next page is requested.
     */
    private static final int PRELOAD_DISTANCE = 3;

    public ShuoshuoListModel(ObservableList<ShuoshuoInfo> items) {
        super(items);
    }

    @Override
    protected Observable<ListData<ShuoshuoInfo>> loadPage(int page, int pageSize) {
        return ApiClient.getInstance().getApiService()
                .getShuoshuoList(page, pageSize)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.extractData());
    }

    @Override
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public int indexOf(ShuoshuoInfo info) {
        if (info == null || getItems() == null) {
            return -1;
        }
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).publishId == info.publishId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ShuoshuoInfo get(int index) {
        return getItem(index);
    }

    @Override
    public void onSwitchToPrev(int currIndex) {
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSwitchToNext(int currIndex) {
        if (!hasMoreData() || hasPendingRequest() || currIndex < getItemCount() - PRELOAD_DISTANCE) {
            return;
        }
        createLoadMoreRequest().subscribe(data -> {
            if (data.list != null && !data.list.isEmpty()) {
                appendItems(data.list);
            }
        }, Throwable::printStackTrace);
    }
}
