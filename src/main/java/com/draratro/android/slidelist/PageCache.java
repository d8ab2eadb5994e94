/*
 * A process-wide singleton that keeps list page models in a concurrent map keyed by a string
 * definition. obtainPage returns the cached model, or creates one by reflection and caches it.
 * loadPage builds on obtainPage: it starts the model's load-more request, optionally passes each
 * result to a caller's consumer, and returns the model right after subscribing.
 */
package com.draratro.android.slidelist;

import android.text.TextUtils;

import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ListData;
import com.draratro.android.pojo.ContentItem;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.au.beldelix.reflect.ReflectUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {
    private Map<String, ListPageModel> pages = new ConcurrentHashMap<>();

    private PageCache() {
    }

    public static PageCache getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static PageCache instance = new PageCache();
    }

    public <T extends ContentItem> void cachePage(String define, ListPageModel<T> model) {
        // An empty key or a null model is ignored without any error.
        if (!TextUtils.isEmpty(define) && model != null) {
            pages.put(define, model);
        }
    }

    public void removePage(String define) {
        // The map is a ConcurrentHashMap, so a null key makes this lookup, and the other lookups,
        // throw NullPointerException.
        pages.remove(define);
    }

    public boolean hasPage(String define) {
        return pages.containsKey(define);
    }

    public <T extends ListPageModel> T getPage(String define) {
        // The cast is unchecked. A mismatched type only fails where the caller assigns the result.
        return (T) pages.get(define);
    }

    public <T extends ListPageModel> T takePage(String define) {
        // This returns the model and removes it from the cache, so later calls with the same key
        // create a fresh one.
        return (T) pages.remove(define);
    }

    public ListPageModel obtainPage(String define, Class<? extends ListPageModel> clazz) {
        ListPageModel page = getPage(define);
        if (page == null) {
            page = ReflectUtils.newInstance(clazz);
            cachePage(define, page);
        }
        return page;
    }

    public ListPageModel loadPage(String define, Class<? extends ListPageModel> clazz, Consumer consumer) {
        // 取定义的数据模型，没有的话就创建新的并缓存
        ListPageModel pageModel = obtainPage(define, clazz);
        Observable<ListData> dataObservable = pageModel.createLoadMoreRequest();
        if (consumer != null) {
            // The consumer sees each ListData before the subscriber below, whose data handler does
            // nothing.
            dataObservable = dataObservable.doOnNext(consumer);
        }
        dataObservable.subscribe((ListData listData) -> handleData(listData), (Throwable thr) -> handleError(thr));
        return pageModel;
    }

    private static void handleData(ListData listData) throws Exception {

    }

    private static void handleError(Throwable thr) throws Exception {
        thr.printStackTrace();
    }
}
