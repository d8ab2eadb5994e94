/*
 * List view model for the follow feed. It supplies FollowFeedModel, the page name, and ten
 * placeholder items as default content. If loading fails while isPlaceHolder() is true, the first
 * item's itemType is changed. That one item is then pushed as a single-position update to the
 * "dataList" binding, and the other placeholders are left untouched.
 */
package com.draratro.android.follow.feed;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.ContentPlaceHolderItem;

import java.util.ArrayList;
import java.util.List;

public class FollowFeedViewModel extends ArticleListViewModel {

    FollowFeedModel mModel;

    public FollowFeedViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        // Created on first use and reused afterwards, so the model keeps its paging cursor across
        // loads.
        if (mModel == null) {
            mModel = new FollowFeedModel();
        }
        return mModel;
    }

    @Override
    public List<ContentItem> getDefaultContentItemList() {
        List<ContentItem> mockData = new ArrayList<>();
        // Ten fresh placeholder items each call, shown until real data arrives.
        for (int i = 0; i < 10; ++i) {
            mockData.add(new ContentPlaceHolderItem());
        }
        return mockData;
    }

    @Override
    protected void onThrowableOccur(Throwable error) {
        super.onThrowableOccur(error);
        // Only the first placeholder is changed, and UpdateSingle sends just position 0 to the
        // binding.
        if (isPlaceHolder()) {
            ContentItem mock = getData(0);
            mock.itemType = 2;
            setBindingValue("dataList", UpdateSingle.createValueAt(0, mock));
        }
    }

    @Override
    public String pageName() {
        return "home_follow";
    }
}
