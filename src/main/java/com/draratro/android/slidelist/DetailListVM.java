/*
 * Holds the page model behind the detail list and exposes its items, the pager index bound to the
 * ViewPager2, and the slide-guide switches. init must run before getItemInfo or getItemCount,
 * since both read the model directly. Refresh and load-more only run when init decides this
 * instance is responsible for loading, and both results are appended to the model.
 */
package com.draratro.android.slidelist;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.pritera.collection.ObservableList;
import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.scheduling.Asserts;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.shuoshuo.GuideManager;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.pojo.ContentItem;

import java.util.ArrayList;
import java.util.List;

public class DetailListVM<T extends ContentItem> extends ListPageViewModel<T> {

    /**
     * Replaced by the fragment with the model's own list, so changes made by the model reach the
     * fragment's observer.
     */
    ObservableList<T> mList = new ObservableList<>(new ArrayList<>());

    private ListPageModel<T> mModel;
    ViewProperty.PagerIndex mPagerIndex = new ViewProperty.PagerIndex(0);
    private boolean mEnableSlideGuide;
    private boolean mIsOwner;
    /**
     * True only when init found a non-single model with at most one item that this instance owns.
     */
    private boolean mResponseForLoad;

    public DetailListVM(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<T> model() {
        return mModel;
    }

    boolean isInited() {
        return mModel != null;
    }

    boolean isOwner() {
        return mIsOwner;
    }

    void init(ListPageModel<T> model, int position, boolean isOwner) {
        mModel = model;
        mIsOwner = isOwner;
        Asserts.check(mModel != null);
        mEnableSlideGuide = true;
        GuideManager.getInstance().setSlideEnabled(mEnableSlideGuide);
        mPagerIndex.set(position);
        // For example an owned list model with 1 item loads itself, while a single-item model or a
        // list of 20 items is left to whoever filled it.
        if (!isSingleMode() && getItemCount() <= 1 && mIsOwner) {
            // 非单条模式且列表不超过一条时, 由自己负责刷新加载
            mResponseForLoad = true;
            refresh();
        } else {
            mResponseForLoad = false;
        }
    }

    void onPageSelected(int position) {
        // 接近列表末尾时加载更多
        if (mResponseForLoad) {
            // Loads more near the end: with 10 items, page 7 triggers it (7 >= 10 - 3), while page
            // 3 never does because it must exceed 3.
            if (position > 3 && position >= getItemCount() - 3) {
                loadMore();
            }
        }
    }

    void onPageShow() {
        GuideManager.getInstance().setSlideEnabled(mEnableSlideGuide);
        GuideManager.getInstance().setEnabled(true);
    }

    void onPageHide() {
        GuideManager.getInstance().setEnabled(false);
    }

    @Override
    public void refresh() {
        // When this instance is not responsible for loading, the call reports through
        // Asserts.assertTrue instead of loading.
        if (mResponseForLoad) {
            super.refresh();
        } else {
            Asserts.assertTrue(false, "列表页不会出发刷新操作");
        }
    }

    @Override
    public void loadMore() {
        if (mResponseForLoad) {
            super.loadMore();
        } else {
            Asserts.assertTrue(false, "列表页不会出发loadMore操作");
        }
    }

    @Override
    protected void onRefreshList(List<T> list) {
        // 触发更新直接转给Model处理
        mModel.appendItems(list);
    }

    @Override
    protected void onLoadMoreList(List<T> list) {
        // 分页加载直接转给Model处理
        mModel.appendItems(list);
    }

    @Override
    protected boolean isListEmpty() {
        return mModel == null || CollectionUtil.isEmpty(mModel.getItems());
    }

    public T getItemInfo(int position) {
        return mModel.getItem(position);
    }

    public int getItemCount() {
        return mModel.getItemCount();
    }


    /**
     * Single mode means the model holds one item built from a deep link.
     */
    boolean isSingleMode() {
        return mModel instanceof SingleItemPageModel;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Releases the pager bindings made by the fragment's Binding.
        mPagerIndex.unbindAll();
    }
}
