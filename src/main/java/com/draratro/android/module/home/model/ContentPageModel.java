package com.draratro.android.module.home.model;

import android.annotation.SuppressLint;

import com.weltezo.android.polo.AD;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.ContentItem;

import io.reactivex.e;

import java.util.List;

/**
 * 首页最新内容列表的数据
 *
 */
public class ContentPageModel extends ListPageModel<ContentItem> {

    private List<AD> adList;

    @SuppressLint("CheckResult")
    @Override
    protected e<ListData<ContentItem>> fetchPage(int page, int pageSize) {
        e<Response<ListData<ContentItem>>> responseE;
        // Only the first page also requests the "home_new" banner ads together with the list.
        // adList is replaced on each first-page load and left unchanged by later pages.
        if (page == 1) {
            responseE = ApiClient.getInstance().getApi().getNewContentList(page, pageSize).a(
                    fetchBannerAds(), (response, ads) -> storeAds(response, ads));
        } else {
            responseE = ApiClient.getInstance().getApi().getNewContentList(page, pageSize);
        }
        return responseE.a(ResponseTransformers.extractData()).b(io.reactivex.schedulers.a.b());
    }

    private Response storeAds(Response response, List ads) throws Exception {
        adList = ads;
        return response;
    }

    protected e<List<AD>> fetchBannerAds() {
        return ApiClient.getInstance().getApi().getBannerAD("home_new").a(ResponseTransformers.extractData());
    }

    /**
     * Null until a first page has loaded.
     */
    public List<AD> getAdList() {
        return adList;
    }
}
