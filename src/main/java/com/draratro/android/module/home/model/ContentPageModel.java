/*
 * Loads pages of the home latest-content list. Page 1 is zipped with the "home_new" banner-ad
 * request: zipWith waits for both, stores the ads as a side effect and passes the content response
 * on. Later pages fetch content only. The response is unwrapped by extractData and subscribed on
 * the io scheduler.
 */
package com.draratro.android.module.home.model;

import android.annotation.SuppressLint;

import com.weltezo.android.polo.AD;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.ContentItem;

import io.reactivex.Observable;

import java.util.List;

/**
 * 首页最新内容列表的数据
 *
 */
public class ContentPageModel extends ListPageModel<ContentItem> {

    private List<AD> adList;

    @SuppressLint("CheckResult")
    @Override
    protected Observable<ListData<ContentItem>> loadPage(int page, int pageSize) {
        Observable<Response<ListData<ContentItem>>> responseE;
        if (page == 1) {
            // If the ad request fails, zipWith fails page 1 as well.
            responseE = ApiClient.getInstance().getApiService().getNewContentList(page, pageSize).zipWith(
                    fetchBannerAds(), (response, ads) -> storeAds(response, ads));
        } else {
            responseE = ApiClient.getInstance().getApiService().getNewContentList(page, pageSize);
        }
        return responseE.compose(ResponseTransformers.extractData()).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    private Response storeAds(Response response, List ads) throws Exception {
        // Overwritten each time page 1 loads. getAdList returns null until the first page-1 load
        // has finished.
        adList = ads;
        return response;
    }

    protected Observable<List<AD>> fetchBannerAds() {
        return ApiClient.getInstance().getApiService().getBannerAD("home_new").compose(ResponseTransformers.extractData());
    }

    public List<AD> getAdList() {
        return adList;
    }
}
