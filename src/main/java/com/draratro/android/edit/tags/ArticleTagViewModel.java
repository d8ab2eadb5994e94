/*
 * Holds the tag picker's state: a recommended list, a selected list and a loading state that the
 * dialog binds to. init seeds the selection, then either reuses tags its model already fetched or
 * starts a load, and any fetched tag whose name matches a selected one, ignoring case, stays out
 * of the recommendations. Clicks move items between the lists, with at most five selected, and
 * onDestroy unbinds all three observables.
 */
package com.draratro.android.edit.tags;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.Property;
import com.au.vm.VMList;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.R;
import com.melbelio.easylib.base.vm.BaseViewModel;

import java.util.ArrayList;
import java.util.List;

public class ArticleTagViewModel extends BaseViewModel {

    static final int STATE_IDLE = 0;
    static final int STATE_LOADING = 1;
    static final int STATE_LOAD_SUCCESS = 2;
    static final int STATE_LOAD_ERROR = 3;

    private TagListModel mModel = new TagListModel();
    private int mBizType;
    VMList<TagItem> mRecommendList = VMList.createSyncArray();
    VMList<TagItem> mSelectedList = VMList.createArray();

    Property<Integer> mLoadingState = new Property<>(STATE_IDLE);

    public ArticleTagViewModel(Application application) {
        super(application);
    }

    void init(List<HashTagInfo> selectTags, int bizType) {
        mBizType = bizType;
        mSelectedList.clear();
        if (selectTags != null) {
            for (HashTagInfo tag : selectTags) {
                mSelectedList.add(new TagItem(tag));
            }
        }
        // The model keeps the last fetched tags, so a second init on this view model rebuilds the
        // recommendations without a new request.
        if (CollectionUtil.isEmpty(mModel.getTags())) {
            load();
        } else {
            mRecommendList.replace(toTagItemList(mModel.getTags()));
        }
    }

    private List<TagItem> toTagItemList(List<HashTagInfo> tags) {
        List<TagItem> tagItems = new ArrayList<>();
        for (HashTagInfo tag : tags) {
            // Skips null or invalid tags and any tag already selected, so a preselected tag never
            // appears among the recommendations too.
            if (tag != null && tag.isValid() && !isSelected(tag)) {
                tagItems.add(new TagItem(tag));
            }
        }
        return tagItems;
    }


    private void load() {
        // A second call while a request is running returns early, so requests never overlap.
        if (mLoadingState.get() == STATE_LOADING) {
            return;
        }
        mLoadingState.set(STATE_LOADING);

        mModel.fetchTags(mBizType).subscribe(data -> {
            // An empty result is shown as an error, which brings up the retry panel just as a
            // failure does.
            if (CollectionUtil.isEmpty(data.list)) {
                onLoadErrorOrEmpty();
            } else {

                mLoadingState.set(STATE_LOAD_SUCCESS);
                mRecommendList.replace(toTagItemList(data.list));
            }
        }, throwable -> {
            onLoadErrorOrEmpty();
        });
    }

    private void onLoadErrorOrEmpty() {
        mLoadingState.set(STATE_LOAD_ERROR);
    }

    private boolean isSelected(HashTagInfo tag) {
        for (TagItem item : mSelectedList) {
            if (item.tag != null
                && (item.tag.name.equalsIgnoreCase(tag.name) || item.tagName.equalsIgnoreCase(tag.name))) {
                return true;
            }
        }
        return false;
    }


    void mockData() {
        for (int i = 0; i < 50; ++i) {
            mRecommendList.add(new TagItem(new HashTagInfo(-1L, "初恋故事" + i)));
        }
        for (int i = 0; i < 50; ++i) {
            mSelectedList.add(new TagItem(new HashTagInfo(-1L, "初恋故事" + (i + 50))));
        }


    }

    void onRecommendTagClick(Object dummyV, int pos, TagItem item) {
        // Selection is capped at five: with five chosen, a tap only shows a toast; otherwise the
        // item moves by position from recommended to the end of selected.
        if (mSelectedList.size() >= 5) {
            ToastUtil.showShortRes(R.string.tag_add_exceed_limit_tips);
            return;
        }
        mRecommendList.remove(pos);
        mSelectedList.add(item);
    }

    void onDeleteTagClick(Object dummyV, int pos, TagItem item) {
        mSelectedList.remove(pos);
        // Only tags with a non-negative id return to the recommendations, appended at the end; a
        // tag with id -1 is dropped from both lists.
        if (item != null && item.tag != null && item.tag.id >= 0) {
            mRecommendList.add(item);
        }
    }

    void onRetryClick(Object ignore) {
        if (mLoadingState.get() != STATE_LOADING) {
            load();
        }
    }

    List<HashTagInfo> getSelectedTags() {
        List<HashTagInfo> selectedTags = new ArrayList<>();
        for (TagItem item : mSelectedList) {
            if (item != null && item.tag != null) {
                selectedTags.add(item.tag);
            }
        }
        return selectedTags;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Unbinding each observable drops the callbacks the dialog registered, so nothing bound
        // outlives the owner.
        mLoadingState.unbindAll();
        mRecommendList.unbindAll();
        mSelectedList.unbindAll();
    }
}
