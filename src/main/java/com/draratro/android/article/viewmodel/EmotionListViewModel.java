/*
 * Pages through the emotions of one category. The bound "dataList" starts from the category's
 * memoList, and each later page is appended after removing the items already shown.
 */
package com.draratro.android.article.viewmodel;

import android.app.Application;

import com.au.beldelix.collection.CollectionUtil;
import com.draratro.android.article.model.EmotionListModel;
import com.draratro.android.article.pojo.EmotionCategoryInfo;
import com.draratro.android.article.pojo.EmotionInfo;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;

import java.util.List;

public class EmotionListViewModel extends ListPageViewModel<EmotionInfo> {

    private EmotionCategoryInfo mEmotionCategoryInfo;
    private EmotionListModel    mModel;

    public EmotionListViewModel(final Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<EmotionInfo> model() {
        // The model is built once, with the category id known at that moment or -1 when no
        // category is set; a category set afterwards does not change it.
        if (mModel == null) {
            mModel = new EmotionListModel(mEmotionCategoryInfo == null ? -1L : mEmotionCategoryInfo.categoryId);
        }
        return mModel;
    }

    public void setEmotionCategoryInfo(EmotionCategoryInfo emotionCategoryInfo) {
        mEmotionCategoryInfo = emotionCategoryInfo;
        // Requires a non-null category, whose memoList becomes the first page of the list.
        setBindingValue("dataList", mEmotionCategoryInfo.memoList);
    }

    public int getCount() {
        List<EmotionInfo> emotionInfoList = getBindingValue("dataList");
        return emotionInfoList != null ? emotionInfoList.size() : 0;
    }

    @Override
    protected void onLoadMoreList(List<EmotionInfo> result) {
        List<EmotionInfo> oldEmotionList = getBindingValue("dataList");
        // result is edited in place: each old item is removed from it by equals, once per old
        // item. For example, old [A, B] and result [B, C] append only [C].
        if (!CollectionUtil.isEmpty(oldEmotionList) && !CollectionUtil.isEmpty(result)) {
            for (EmotionInfo e : oldEmotionList) {
                result.remove(e);
            }
        }
        setBindingValue("dataList", AppendList.create(result));
    }
}
