/*
 * Loads the home recommendation feed. Page 1 is zipped with the first six "recommend" hash tags
 * and timed from requestTime. Each emitted page increments pageIndex, which is sent with every
 * request. On the first page the list is cached for takeCachedList, web views for up to four
 * article items are preloaded on the main thread, and the splash is shown. A static hook has
 * PageCache run prefetchImages, which queues cover images of the first three items of a page.
 */
package com.draratro.android.module.home.model;

import android.os.SystemClock;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.CoverPreLoader;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.manager.SplashManager;
import com.draratro.android.module.category.TagListModel;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.slidelist.PageCache;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 推荐列表的数据
 *
 */
public class RecommendPageModel extends ListPageModel<ContentItem> {

    /**
     * Static and created lazily, only once there is a URL to enqueue.
     */
    private static CoverPreLoader imagePreloader;

    private int pageIndex = 0;
    private List<HashTagInfo> hashTags = Collections.emptyList();
    private long requestTime;
    private long loadDuration;

    private List<ContentItem> cachedList;

    private static void initPreloader() {
        if (imagePreloader == null) {
            imagePreloader = new CoverPreLoader(null);
        }
    }

    public static void registerSlideListener() {
        // Registers the "recommend" page with prefetchImages as its callback, only when PageCache
        // does not already have it.
        if (!PageCache.getInstance().hasPage("recommend")) {
            PageCache.getInstance().loadPage("recommend", RecommendPageModel.class,
                    content -> prefetchImages(content));
        }
    }

    private static void prefetchImages(Object content) throws Exception {
        ListData<ContentItem> listData = (ListData<ContentItem>) content;
        if (listData != null && !CollectionUtil.isEmpty(listData.list)) {
            // At most three items are prefetched. For example, a ten-item page enqueues every URL
            // of items 0, 1 and 2.
            final int size = Math.min(3, listData.list.size());
            for (int i = 0; i < size; i++) {
                List<String> imageUrls = listData.list.get(i).getImageUrls();
                if (!CollectionUtil.isEmpty(imageUrls)) {
                    initPreloader();
                    for (String imageUrl : imageUrls) {
                        imagePreloader.enqueue(imageUrl);
                    }
                }
            }
        }
    }

    @Override
    protected Observable<ListData<ContentItem>> loadPage(int page, int pageSize) {
        Observable<Response<ListData<ContentItem>>> responseE;
        if (page == 1) {
            requestTime = SystemClock.elapsedRealtime();
            // pageIndex is not reset here, so it keeps counting across repeated page-1 loads.
            responseE = ApiClient.getInstance().getApiService().getHomeArticleList(page, pageSize, pageIndex).zipWith(
                    new TagListModel("recommend").loadTagList(1, 6),
                    (response, hashTags) -> storeHashTags(response, hashTags));
        } else {
            responseE = ApiClient.getInstance().getApiService().getHomeArticleList(page, pageSize, pageIndex);
        }
        // replay() followed by connect() starts the request immediately, whether or not anyone has
        // subscribed. It caches the emissions, so a late subscriber still gets the page and
        // doOnNext runs only once.
        io.reactivex.observables.ConnectableObservable observable = responseE.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.extractData())
                .doOnNext(listData -> onPageLoaded(page, listData))
                .replay();
        observable.connect();
        return observable;
    }

    private Response storeHashTags(Response response, ListData hashTags) throws Exception {
        this.hashTags = hashTags.list;
        return response;
    }

    private void onPageLoaded(int page, ListData<ContentItem> listData) throws Exception {
        pageIndex++;
        if (page == getFirstPage()) {
            // For example, a request at 10000 ms elapsed with data at 10450 ms gives a load
            // duration of 450.
            loadDuration = SystemClock.elapsedRealtime() - requestTime;
            // Synchronized to pair with takeCachedList, since this runs on the io thread.
            synchronized (this) {
                cachedList = listData.list;
            }
            if (!CollectionUtil.isEmpty(listData.list)) {
                List<ContentItem> articleList = new ArrayList<>();
                // filter copies the ArticleContentItem entries into articleList, and web views are
                // preloaded only when at least one was found.
                if (CollectionUtil.filter(articleList, listData.list, content -> isArticleItem(content)) > 0) {
                    AppGlobals.runOnMainThread(() -> preloadWebViews(articleList));
                }
            }

            SplashManager.getInstance().showSplash();
        }
    }

    private static boolean isArticleItem(ContentItem content) {
        return content instanceof ArticleContentItem;
    }

    private static void preloadWebViews(List articleList) {
        int count = 0;
        for (Object article : articleList) {
            ArticleContentItem articleItem = (ArticleContentItem) article;
            ArticleWebViewManager.getInstance().preloadArticle(articleItem.articleInfo.id);
            // Stops after four articles.
            if (++count >= 4) {
                break;
            }
        }
    }

    public long getLoadDuration() {
        return loadDuration;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public List<HashTagInfo> getHashTags() {
        return hashTags;
    }

    /**
     * Hands out the first-page list once. A second call returns null until page 1 loads again.
     */
    public synchronized List<ContentItem> takeCachedList() {
        List<ContentItem> result = cachedList;
        cachedList = null;
        return result;
    }
}
