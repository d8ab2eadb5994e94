/*
 * Home list view model that loads recommended content items through a lazily created
 * RecommendPageModel into the bound "dataList". It special-cases the isPlaceHolder() state. In
 * that state a non-empty refresh goes to the base handler, a non-empty load-more replaces the
 * whole list, and an error rewrites only the first item's type.
 */
package com.draratro.android.module.home.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.model.RecommendPageModel;
import com.draratro.android.pojo.ContentItem;

import java.util.List;

/**
 * 首页
 */
public class HomeViewModel extends ArticleListViewModel {

    RecommendPageModel mModel;

    public HomeViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        // Created on first call and reused, so every later page request goes through the same
        // model instance.
        if (mModel == null) {
            mModel = new RecommendPageModel();
        }
        return mModel;
    }

    @Override
    protected void onRefreshList(List<ContentItem> dataList) {
        AppLogger.d("SmartRefreshComponent state = " + getBindingValue("dataLoadingState"));

        // Four cases: an empty list shows a toast whether or not a placeholder is present. A
        // non-empty list without a placeholder replaces "dataList" directly, skipping the base
        // handler. A non-empty list with a placeholder goes to super.onRefreshList.
        if (!isPlaceHolder() || CollectionUtil.isEmpty(dataList)) {
            if (CollectionUtil.isEmpty(dataList)) {
                ToastUtil.showShortText("没有更多内容啦~");
            } else {
                setBindingValue("dataList", dataList);
            }
        } else {
            super.onRefreshList(dataList);
        }
    }

    @Override
    protected void onLoadMoreList(List<ContentItem> dataList) {
        AppLogger.d("SmartRefreshComponent state = " + getBindingValue("dataLoadingState"));

        // With a placeholder and items, the whole list is replaced instead of appended by the base
        // handler. Every other case, including an empty result, falls through to super.
        if (isPlaceHolder() && !CollectionUtil.isEmpty(dataList)) {
            setBindingValue("dataList", dataList);
        } else {
            super.onLoadMoreList(dataList);
        }
    }

    @Override
    protected void onThrowableOccur(Throwable throwable) {
        // Base error handling runs first. The placeholder branch then assumes the list holds at
        // least one item, because getData(0) is read without a size check.
        super.onThrowableOccur(throwable);
        if (isPlaceHolder()) {
            ContentItem loadingData = getData(0);
            loadingData.itemType = 2;
            // UpdateSingle at index 0 updates only the first row rather than rebinding the whole
            // list.
            setBindingValue("dataList", UpdateSingle.createValueAt(0, loadingData));
        }
    }

    @Override
    public String pageName() {
        return "home_list";
    }
}
