/*
 * Concrete feed for the "home_new" page backed by a lazily created ContentPageModel. Besides the
 * base list handling it binds the model's ad list and header visibility on refresh, drops
 * duplicate rows from loaded pages, starts with ten placeholder rows and marks the first
 * placeholder when loading fails.
 */
package com.draratro.android.module.home.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.module.home.model.ContentPageModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.ContentPlaceHolderItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 最新页对应的 ViewModel
 */
public class NewestViewModel extends ArticleListViewModel {
    public static final String KEY_AD_GROUP = "key_ad_group";
    public static final String KEY_AD_HEADER_VISIBLE = "key_header_visible";
    ContentPageModel mModel;

    public NewestViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        // mModel is created only here, so showBanner and onRefreshList rely on model() having run
        // first.
        if (mModel == null) {
            mModel = new ContentPageModel();
        }
        return mModel;
    }

    @Override
    protected void onRefreshList(List<ContentItem> result) {
        super.onRefreshList(result);
        // The ad group is rebound only for a non-empty list, while the header flag is always
        // reset, so an empty ad list hides the header.
        if (!CollectionUtil.isEmpty(mModel.getAdList())) {
            setBindingValue(KEY_AD_GROUP, mModel.getAdList());
        }
        setBindingValue(KEY_AD_HEADER_VISIBLE, !CollectionUtil.isEmpty(mModel.getAdList()));
    }

    @Override
    protected void onLoadMoreList(List<ContentItem> result) {
        List<ContentItem> currentItemList = getValue("dataList");
        // 重复数据直接丢弃掉
        CollectionUtil.removeIf(result,
                item -> CollectionUtil.find(currentItemList, target ->
                        target.postId() == item.postId() && target.contentType == item.contentType)
                        != null);

        super.onLoadMoreList(result);
    }

    @Override
    public List<ContentItem> getDefaultContentItemList() {
        List<ContentItem> itemList = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            ContentItem item = new ContentPlaceHolderItem();
            // itemType 1 makes each row a placeholder for isPlaceHolder and blocks click
            // navigation.
            item.itemType = 1;
            itemList.add(item);
        }
        return itemList;
    }

    @Override
    protected void onThrowableOccur(Throwable e) {
        super.onThrowableOccur(e);
        if (isPlaceHolder()) {
            ContentItem placeholderItem = getData(0);
            // While placeholders are still shown, the first one gets itemType 2 and is pushed back
            // at index 0.
            placeholderItem.itemType = 2;
            setBindingValue("dataList", UpdateSingle.createValueAt(0, placeholderItem));
        }
    }

    @Override
    public String pageName() {
        return "home_new";
    }

    public boolean showBanner() {
        return !CollectionUtil.isEmpty(mModel.getAdList());
    }
}
