/*
 * Drives the recommended home feed list. It reuses a page model preloaded in PageCache when one
 * exists and shows that model's cached items at start; with no cached items it starts a refresh. A
 * refresh either swaps its items in for the placeholder rows or prepends them and fires a scroll
 * event. A load-more either replaces the placeholders or goes to the parent, and an error while
 * placeholders show changes the first row's type. The first article of the list is remembered so
 * isFirstArticle can answer for item cards, and a statistic reports whether the preload was hit.
 */
package com.draratro.android.module.home.viewmodel;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.model.RecommendPageModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.ContentPlaceHolderItem;
import com.draratro.android.slidelist.PageCache;
import com.draratro.android.stat.Stat;

import java.util.ArrayList;
import java.util.List;

public class RecommendViewModel extends ArticleListViewModel {
    public static final String VM_EVENT_SCROLL = "VM_EVENT_SCROLL";
    public static final String KEY_HEAD_TAG_LIST = "key_head_tag_list";
    /**
     * Set from the first ArticleContentItem of the initial cached list, or of a refresh that
     * replaced the placeholders; it stays null when that list held no article.
     */
    private ArticleContentItem mFirstArticleContentItem;

    RecommendPageModel mModel;

    public RecommendViewModel(Application application) {
        super(application);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        // Created lazily, once. A page stored in PageCache under "recommend" is taken so its
        // request and cached list are reused, and only without one is a fresh RecommendPageModel
        // made. The cast assumes the cached page is a RecommendPageModel.
        if (mModel == null) {
            mModel = (RecommendPageModel) PageCache.getInstance().takePage("recommend");
            if (mModel == null) {
                mModel = new RecommendPageModel();
            }
        }
        return mModel;
    }

    public void initPageData() {
        List<ContentItem> list = ((RecommendPageModel) model()).takeCachedList();

        boolean dataIsEmpty = CollectionUtil.isEmpty(list);
        if (!dataIsEmpty) {
            setValue("dataList", list);
            mFirstArticleContentItem = findFirstArticleContentItem(list);
        }
        // On a hit, qe_ts is the preload's load duration. On a miss it is
        // SystemClock.elapsedRealtime() minus the model's getRequestTime().
        Stat.performHit(pageName(), "rec_init")
                .put("preload_hit", dataIsEmpty ? 0 : 1)
                .put("qe_ts", !dataIsEmpty ? mModel.getLoadDuration()
                        : SystemClock.elapsedRealtime() - mModel.getRequestTime())
                .send2();
        List<HashTagInfo> hashTags = mModel.getHashTags();
        if (!CollectionUtil.isEmpty(hashTags)) {
            setValue(KEY_HEAD_TAG_LIST, hashTags);
        }
        // Only an empty cache triggers a refresh; a hit shows the cached items without reloading.
        if (dataIsEmpty) {
            Log.d("devtag", "refresh, loading:" + model().hasPendingRequest());
            refresh();
        }
    }

    @Override
    public List<ContentItem> getDefaultContentItemList() {
        List<ContentItem> placeHolders = new ArrayList<>();
        // Ten ContentPlaceHolderItem rows stand in for the list until real data arrives; the
        // isPlaceHolder branches below decide what replaces them.
        for (int i = 0; i < 10; i++) {
            placeHolders.add(new ContentPlaceHolderItem());
        }
        return placeHolders;
    }

    @Override
    public boolean isFirstArticle(ArticleContentItem articleContentItem) {
        if (articleContentItem != null && mFirstArticleContentItem != null) {
            // Matches by identity first, then by postId, so an equal article from a reloaded list
            // still counts as first. A null argument or an unset first article gives false.
            return mFirstArticleContentItem == articleContentItem
                    || mFirstArticleContentItem.postId() == articleContentItem.postId();
        }
        return false;
    }

    private ArticleContentItem findFirstArticleContentItem(List<ContentItem> list) {
        return (ArticleContentItem) CollectionUtil.findFirst(list, item -> (item instanceof ArticleContentItem));
    }

    @Override
    protected void onRefreshList(List<ContentItem> list) {
        AppLogger.log("SmartRefreshComponent state = " + getBindingValue("dataLoadingState"));
        // Only a non-empty result replaces the placeholders. An empty one falls to the else branch
        // and shows the no-more-content toast, even while placeholders are showing.
        if (isPlaceHolder() && !CollectionUtil.isEmpty(list)) {
            mFirstArticleContentItem = findFirstArticleContentItem(list);
            super.onRefreshList(list);
            setBindingValue(KEY_HEAD_TAG_LIST, mModel.getHashTags());
        } else {
            if (CollectionUtil.isEmpty(list)) {
                ToastUtil.showShortText("没有更多内容啦~");
            } else {
                // prepend the refreshed items and scroll by their count
                setBindingValue("dataList", PrependList.create(list));
                // Example: a refresh with 5 items sends 5 as the event argument. The remembered
                // first article is not updated on this path, so isFirstArticle still refers to the
                // article found earlier.
                fireEvent(VM_EVENT_SCROLL, CollectionUtil.size(list));
            }
        }
    }

    @Override
    protected void onLoadMoreList(List<ContentItem> list) {
        AppLogger.log("SmartRefreshComponent state = " + getBindingValue("dataLoadingState"));
        // While placeholders are showing, a non-empty loaded page becomes the whole list instead
        // of being appended after the placeholder rows. An empty result goes to the parent.
        if (isPlaceHolder() && !CollectionUtil.isEmpty(list)) {
            setBindingValue("dataList", list);
        } else {
            super.onLoadMoreList(list);
        }
    }

    @Override
    protected void onThrowableOccur(Throwable throwable) {
        super.onThrowableOccur(throwable);
        // Only while placeholders are showing: row 0 gets itemType 2 and is pushed as a
        // single-item update at index 0, so only that row is rebound. getData(0) assumes the list
        // has a row at index 0.
        if (isPlaceHolder()) {
            ContentItem placeHolder = getData(0);
            placeHolder.itemType = 2;
            setBindingValue("dataList", UpdateSingle.createValueAt(0,
                    placeHolder));
        }
    }

    @Override
    public String pageName() {
        return "home_list";
    }
}
