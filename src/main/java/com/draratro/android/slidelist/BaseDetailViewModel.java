/*
 * Abstract view model for a detail page that adds selection callbacks to the paged list view
 * model, so the fragment can pass page selection and deselection on to it.
 */
package com.draratro.android.slidelist;

import android.app.Application;

import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.pojo.ContentItem;

/**
 * description: 详情页面ViewModel的基类
 */
public abstract class BaseDetailViewModel<T> extends ListPageViewModel<T> {

    public BaseDetailViewModel(Application application) {
        super(application);
    }

    /**
     * 当前Page被选中
     */
    public abstract void onPageSelected(ContentItem data);

    /**
     * 当前Page取消被选中
     */
    public abstract void onPageUnselected();
}
