/*
 * Keeps a small pool of web views that have the article template page loaded, plus an in-memory
 * cache of articles fetched from the API, and pushes article data into a view through the
 * JavaScript handler "setArticle". displayArticle renders ahead into the pool's tail view,
 * obtainWebView hands that tail view out and skips re-rendering when the id matches, and
 * recycleWebView puts views back into the pool or destroys them. loadArticle sends one request per
 * article id and queues every listener until it finishes; the cache is bounded by the order of
 * recent loads. EventBus events update follow state and the template URL, and clear the cache on
 * login or logout. Cache and listener changes are done while holding the loadingListeners lock.
 */
package com.draratro.android.article.cache;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.au.beldelix.collection.CollectionUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weltezo.android.manager.event.LoginEvent;
import com.weltezo.android.manager.event.LogoutEvent;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.MainActivity;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.view.ArticleActivity;
import com.draratro.android.dsbridge.DWebView;
import com.draratro.android.exception.ResourceNotFoundException;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.guide.NewbieGuideManager;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.res.ResManager;
import com.draratro.android.res.ResUpdateEvent;
import com.draratro.android.utils.GsonHolder;
import com.melbelio.easylib.manager.ActivityManager;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArticleWebViewManager {

    /**
     * Upper bound checked only in recycleWebView; with more pooled views a recycled view is
     * destroyed instead.
     */
    public static final int MAX_WEBVIEW_POOL_SIZE = 3;
    /**
     * ensureWebViewPool refills the pool up to this size before every peek or poll, so there is
     * always a tail view to use.
     */
    public static final int PRELOAD_WEBVIEW_COUNT = 2;
    /**
     * Bound on recentArticleIds; each load beyond it removes the oldest loaded id from the cache.
     */
    public static final int MAX_RECENT_ARTICLE_COUNT = 300;

    /**
     * On success the article is non-null and the error is null (or "" on the cache path of
     * renderArticle); on failure the article is null and the error holds a message.
     */
    public static interface LoadArticleListener {
        void onLoadArticle(Article article, String error);
    }

    private static ArticleWebViewManager instance;

    /**
     * Ids of successful API loads in the order they finished, used for eviction and exported as
     * JSON; an id loaded twice appears twice.
     */
    private final LinkedList<Long> recentArticleIds = new LinkedList<>();
    private final Map<Long, Article> articleCache = new ArrayMap<>();
    /**
     * A key is present only while a request for that id is in flight; its list holds the callers
     * waiting for the result.
     */
    private final Map<Long, List<LoadArticleListener>> loadingListeners = new ConcurrentHashMap<>();
    /**
     * Last failure message per id, removed again on a later successful load.
     */
    private final Map<Long, String> loadErrors = new ConcurrentHashMap<>();
    /**
     * Ids the server reported missing, plus any id of zero or below.
     */
    private final Set<Long> notFoundIds = new ArraySet<>();
    /**
     * Ids with a request running, used only by getLoadingCount.
     */
    private final Set<Long> loadingIds = CollectionUtil.newSet();

    /**
     * The tail is the view that displayArticle renders into and obtainWebView hands out.
     */
    private final LinkedList<ArticleWebView> webViewPool = new LinkedList<>();

    private String templateUrl;

    /**
     * Creates the shared instance lazily under a class lock; the constructor is public too, and
     * each instance registers itself with EventBus.
     */
    public static ArticleWebViewManager getInstance() {
        if (instance == null) {
            synchronized (ArticleWebViewManager.class) {
                if (instance == null) {
                    instance = new ArticleWebViewManager();
                }
            }
        }
        return instance;
    }

    public ArticleWebViewManager() {
        EventBus.getDefault().register(this);
        // Must run before ensureWebViewPool, which loads templateUrl into every new view.
        setTemplateUrl(ResManager.getDetailPagePath());
        ensureWebViewPool();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowEvent followEvent) {
        if (followEvent != null) {
            for (Article article : articleCache.values()) {
                // Updates every cached article by this user.
                if (article.userInfo.userId == followEvent.userId) {
                    article.userInfo.followStatus = followEvent.status;
                }
            }
        }
    }

    private void ensureWebViewPool() {
        // From an empty pool this creates two views; each is added at the head, so the first one
        // created ends up at the tail.
        while (webViewPool.size() < PRELOAD_WEBVIEW_COUNT) {
            ArticleWebView webView = ArticleWebView.create(AppGlobals.getAppContext(),
                    new ArticleJsAPI());
            // Attaching goes to the activity chosen by findTopActivity; failures are only printed,
            // so the view may stay without a parent.
            attachToActivity(webView, null);
            webView.loadUrl(templateUrl);
            webViewPool.addFirst(webView);
            AppLogger.debug(">>>>> created new webview: %d, %s", webViewPool.size(), webView);
        }
    }

    /**
     * Leaves the view in the pool, so displayArticle and a later obtainWebView reach the same tail
     * view.
     */
    private ArticleWebView peekWebView() {
        ensureWebViewPool();
        return webViewPool.getLast();
    }

    /**
     * The refill happens before removal, so a pool of two drops to one until the next peek or poll
     * refills it.
     */
    private ArticleWebView pollWebView() {
        ensureWebViewPool();
        return webViewPool.removeLast();
    }

    private void setTemplateUrl(String url) {
        // A null path keeps the previous template URL.
        if (url == null) {
            return;
        }
        this.templateUrl = url;
        // Cached articles and their eviction order are kept.
    }

    /**
     * 预加载文章
     * 加载成功后只缓存起来，不做其他操作
     */
    public void preloadArticle(long articleId) {
        // A null listener still registers the id as in flight, so later callers join the same
        // request.
        loadArticle(articleId, null);
    }

    /**
     * 缓存文章并渲染
     */
    public void cacheArticleAndLoad(Article article) {
        synchronized (articleCache) {
            articleCache.put(article.id, article);
        }
        displayArticle(article.id);
    }

    /**
     * 在当前WebView中显示指定的文章内容
     * 如果返回了文章，则直接显示，如果没有返回，则显示为空内容
     */
    public void displayArticle(long articleId) {
        // The rendering below drives the web view, so calls off the main thread are rejected.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("willDisplayArticle cannot be called from non-UI thread");
        }
        AppLogger.debug(">>>>>>> will display article: %d", articleId);
        ArticleWebView webView = peekWebView();
        // The id is stored before rendering so obtainWebView can recognise this view as already
        // showing the article.
        webView.setRenderedArticle(articleId);
        webView.resetArticle();
        renderWhenReady(articleId, webView, null);
    }

    private void renderWhenReady(long articleId, ArticleWebView webView, LoadArticleListener listener) {
        // The page reports when it has registered its "setArticle" handler; until then calling it
        // would do nothing, so rendering is deferred to that event.
        if (webView.isSetArticleEventRegistered()) {
            //js绑定已经完成，直接设置数据
            AppLogger.debug(">>>>>>> setArticle event registered");
            renderArticle(articleId, webView, listener);
        } else {
            //js绑定尚未完成，先注册一个事件等待处理
            AppLogger.debug(">>>>>>> setArticle event not registered");
            webView.setJsEventRegisterListener((eventName) -> onSetArticleEvent(articleId, webView, listener, eventName));
        }
    }

    private void onSetArticleEvent(long articleId, ArticleWebView webView, LoadArticleListener listener,
                                   String eventName) {
        // Other event names reported by the page are ignored and keep waiting.
        if ("setArticle".equals(eventName)) {
            renderArticle(articleId, webView, listener);
        }
    }

    public void renderArticle(long articleId, ArticleWebView webView, LoadArticleListener listener) {
        // A hit renders at once; a miss goes through loadArticle and joins any request already
        // running for this id.
        Article article = articleCache.get(articleId);
        //不为空，直接渲染；为空，先加载
        if (article != null) {
            AppLogger.debug(">>>>>> render with cached article");
            setArticleToView(article, webView);
            if (listener != null) {
                listener.onLoadArticle(article, "");
            }
        } else {
            loadArticle(articleId, (a, err) -> onArticleReady(listener, webView, a, err));
        }
    }

    private void onArticleReady(LoadArticleListener listener, ArticleWebView webView, Article a, String err) {
        if (listener != null) {
            listener.onLoadArticle(a, err);
        }
        // Without an article the page gets a placeholder object with publishState 0 instead of
        // article data.
        if (a == null) {
            JsonObject hh = new JsonObject();
            hh.addProperty("publishState", 0);
            webView.callHandler("setArticle", new Object[]{hh});
        } else {
            setArticleToView(a, webView);
        }
    }

    public void setArticleToView(Article article, DWebView webView) {
        // Adds "sentenceGuide" = "1" to the article's extra map; the article object itself is
        // changed, so the cached copy keeps the flag.
        if (article != null && NewbieGuideManager.getInstance().isArticleLikeGuideShown()) {
            if (article.extra == null) {
                article.extra = new HashMap<>();
            }
            article.extra.put("sentenceGuide", String.valueOf(1));
        }

        AppLogger.debug("setArticle: " + article.toString());
        webView.callHandler("setArticle", new Object[]{article});
    }

    /**
     * 获取一个ArticleWebView
     * 1. 如果在当前WebView中绑定过要显示的文章内容，则不用再渲染
     * 2. 加载完文章后，使用LoadArticleListener回调
     */
    @MainThread
    public ArticleWebView obtainWebView(long articleId, LoadArticleListener listener) {
        // Removes the tail view from the pool; a caller that is done with it hands it back through
        // recycleWebView.
        ArticleWebView lastWebView = pollWebView();
        AppLogger.debug("obtain a WebView for articleId:%d, %s", articleId, lastWebView);
        long lastRenderedId = lastWebView.getRenderedArticleId();
        lastWebView.setRenderedArticle(articleId);
        lastWebView.setUsed(true);
        lastWebView.setVisibility(View.VISIBLE);
        // The same id means displayArticle already rendered this article into the tail view, so
        // only the listener is notified. Its error comes from loadErrors and is null after a
        // success. While that load is still in flight, the listener waits for its result.
        if (lastRenderedId != articleId) {
            renderWhenReady(articleId, lastWebView, listener);
        } else {
            if (listener != null) {
                synchronized (loadingListeners) {
                    List<LoadArticleListener> pending = loadingListeners.get(articleId);
                    if (pending != null) {
                        pending.add(listener);
                    } else {
                        listener.onLoadArticle(articleCache.get(articleId), loadErrors.get(articleId));
                    }
                }
            }
        }
        return lastWebView;
    }

    /**
     * 回收ArticleWebView
     * 只回收仍挂在视图树上的WebView，缓存已满时直接销毁
     */
    @MainThread
    public void recycleWebView(ArticleWebView webView) {
        // A view without a parent is neither reset, pooled nor destroyed.
        if (webView.getParent() == null) {
            return;
        }
        // Rendered id 0 marks the view as empty, which the insertion loop below relies on.
        webView.setRenderedArticle(0L);
        webView.resetArticle();
        webView.setUsed(false);
        if (webViewPool.size() < MAX_WEBVIEW_POOL_SIZE) {
            attachToActivity(webView, null);
            // If the view's current URL is a suffix of templateUrl the page is reloaded; otherwise
            // the template is loaded, which also picks up a template changed by onResourceUpdate.
            if (!templateUrl.endsWith(webView.getUrl())) {
                webView.loadUrl(templateUrl);
                AppLogger.debug(">>>>>>> reload template url: %s", templateUrl);
            } else {
                webView.reload();
            }
            // The scan starts at the view before the tail and walks toward the head while views
            // have rendered id 0, then inserts after where it stopped. Pool [A(7), B] gives [A, B,
            // W]; pool [A(0), B] gives [A, W, B]; pool [A] gives [A, W]; an empty pool gives [W].
            int index = webViewPool.size() - 1;
            if (index >= 0) {
                ListIterator<ArticleWebView> iterator = webViewPool.listIterator(index);
                while (iterator.hasPrevious()) {
                    ArticleWebView wv = iterator.previous();
                    if (wv.getRenderedArticleId() != 0) {
                        break;
                    }
                    index--;
                }
            }
            if (index >= 0) {
                webViewPool.add(index + 1, webView);
                AppLogger.debug("recycle a WebView to the cache tail, %s", webView);
            } else {
                webViewPool.addFirst(webView);
                AppLogger.debug("recycle a WebView to the cache head, %s", webView);
            }
        } else {
            webView.destroy();
            AppLogger.debug("drop a WebView when cache is full");
        }
    }

    /**
     * Moves every pooled view into the given activity's decor view; a null activity does nothing.
     */
    public void attachWebViews(Activity activity) {
        if (activity != null) {
            for (ArticleWebView webView : webViewPool) {
                attachToActivity(webView, activity);
            }
        }
    }

    /**
     * 将ArticleWebView添加到Activity的DecorView最底层
     */
    private void attachToActivity(ArticleWebView webView, Activity activity) {
        try {
            if (activity == null) {
                activity = findTopActivity();
            }
            // With no activity found, the view is left where it is.
            ViewGroup decorView = activity != null ? (ViewGroup) activity.getWindow().getDecorView() : null;
            if (decorView != null && webView.getParent() != decorView) {
                //先从原父布局移除
                ViewUtils.detachFromParent(webView);
                ViewGroup.LayoutParams lp = webView.getLayoutParams();
                // A view that has not been laid out yet is added with default parameters;
                // otherwise its current width is kept.
                if (lp == null || webView.getWidth() <= 0) {
                    // Index 0 makes it the first child of the decor view, drawn beneath the rest
                    // of the window's content.
                    decorView.addView(webView, 0);
                } else {
                    lp.width = webView.getWidth();
                    decorView.addView(webView, 0, lp);
                }
            }
        } catch (Exception e) {
            // Any failure while attaching is printed and ignored, leaving the view attached or
            // not.
            e.printStackTrace();
        }
    }

    private Activity findTopActivity() {
        // The first MainActivity in the managed activity list wins; only without one does the
        // fallback apply.
        Activity topActivity = CollectionUtil.find(ActivityManager.getInstance().getActivities(), ArticleWebViewManager::isMainActivity);
        if (topActivity == null) {
            topActivity = findFallbackActivity();
        }
        return topActivity;
    }

    private static boolean isMainActivity(Activity activity) {
        return activity instanceof MainActivity;
    }

    private Activity findFallbackActivity() {
        Activity topActivity = ActivityManager.getInstance().getTopActivity();
        // An ArticleActivity on top is skipped in favour of the second-to-last entry in the list;
        // with fewer than two activities it stays the top one.
        if (topActivity instanceof ArticleActivity) {
            //再退一层找
            List<Activity> activities = ActivityManager.getInstance().getActivities();
            if (activities.size() >= 2) {
                topActivity = activities.get(activities.size() - 2);
            }
        }
        return topActivity;
    }

    public Article getCachedArticle(long articleId) {
        return articleCache.get(articleId);
    }

    public void putCachedArticle(Article article) {
        // Unlike API loads, this does not record the id in recentArticleIds, so the entry is never
        // evicted by count, only cleared on login or logout.
        articleCache.put(article.id, article);
    }

    public boolean isNotFound(long articleId) {
        return notFoundIds.contains(articleId);
    }

    /**
     * A JSON array of ids in the order their loads finished.
     */
    public JsonElement getRecentArticleIds() {
        return GsonHolder.GSON.toJsonTree(recentArticleIds);
    }

    void loadArticle(long articleId, LoadArticleListener priorityListener) {
        // The cache check and listener registration share one lock with onArticleLoaded and
        // onArticleLoadFailed, so two calls for the same id send a single request.
        synchronized (loadingListeners) {
            Article a = articleCache.get(articleId);
            if (a != null) {
                if (priorityListener != null) {
                    priorityListener.onLoadArticle(a, null);
                }
                return;
            } else if (articleId <= 0) {
                // Ids of zero or below are marked not found and never requested.
                notFoundIds.add(articleId);
                if (priorityListener != null) {
                    priorityListener.onLoadArticle(null, "加载文章失败");
                }
                return;
            } else {
                boolean isDuplicateRequest = true;
                List<LoadArticleListener> listeners = loadingListeners.get(articleId);
                if (listeners == null) {
                    isDuplicateRequest = false;
                    listeners = new ArrayList<>();
                    loadingListeners.put(articleId, listeners);
                }
                if (priorityListener != null) {
                    listeners.add(priorityListener);
                }
                if (isDuplicateRequest) {
                    return;
                }
            }
        }

        // Reached only by the first caller for an id and made outside the lock, so the network
        // call does not hold it.
        requestArticle(articleId);
    }

    private void requestArticle(long articleId) {
        AppLogger.debug(">>>>>>>> will load article: %d", articleId);
        loadingIds.add(articleId);
        // Work is subscribed on the io scheduler and nothing here switches back, so the completion
        // handlers may run off the main thread.
        ApiClient.getInstance().getApiService().getArticle(articleId)
                .subscribeOn(Schedulers.io())
                .compose(ResponseTransformers.checkResponse())
                .subscribe(response -> {
                    onArticleLoaded(articleId, response);
                }, e -> {
                    onArticleLoadFailed(articleId, e);
                });
    }

    private void onArticleLoaded(long articleId, Response<Article> response) throws Exception {
        loadingIds.remove(articleId);
        synchronized (loadingListeners) {
            Article a = response.data;
            // A success also clears any earlier error for this id.
            articleCache.put(articleId, a);
            recentArticleIds.addLast(articleId);
            loadErrors.remove(articleId);
            AppLogger.debug(">>>>>> cache article: %d, %d, %d", a.id,
                    recentArticleIds.size(), articleCache.size());
            // At most one id is dropped per load; after 301 loads the first loaded id is removed
            // from the cache, keeping the list at 300.
            if (recentArticleIds.size() > MAX_RECENT_ARTICLE_COUNT) {
                Long firstId = recentArticleIds.removeFirst();
                articleCache.remove(firstId);
            }
            // Removing the entry ends the in-flight state, so the next loadArticle for this id is
            // not treated as a duplicate.
            List<LoadArticleListener> listeners = loadingListeners.remove(articleId);
            if (listeners != null && !listeners.isEmpty()) {
                for (LoadArticleListener listener : listeners) {
                    listener.onLoadArticle(a, null);
                }
            }
        }
    }

    private void onArticleLoadFailed(long articleId, Throwable throwable) throws Exception {
        loadingIds.remove(articleId);
        synchronized (loadingListeners) {
            if (throwable instanceof ResourceNotFoundException) {
                // A failed id is not cached, so a later loadArticle requests it again.
                notFoundIds.add(articleId);
            }
            String error = throwable.getMessage();
            // Kept so obtainWebView can report the error to a listener that arrives after the
            // request finished.
            loadErrors.put(articleId, error);
            List<LoadArticleListener> listeners = loadingListeners.remove(articleId);
            if (listeners != null && !listeners.isEmpty()) {
                for (LoadArticleListener listener : listeners) {
                    listener.onLoadArticle(null, error);
                }
            }
        }
    }

    public int getLoadingCount() {
        return loadingIds.size();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResourceUpdate(ResUpdateEvent event) {
        // Only this resource changes the template; views already pooled keep their page until they
        // are recycled.
        if ("qx_detail_page".equals(event.name)) {
            AppLogger.info("updated resource: %s", event.name);
            setTemplateUrl(ResManager.getDetailPagePath());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogin(LoginEvent event) {
        AppLogger.debug("onUserLogin");
        synchronized (loadingListeners) {
            // Only article data is cleared; recentArticleIds, notFoundIds and loadErrors remain,
            // and a request still in flight adds its article again.
            articleCache.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserLogout(LogoutEvent e) {
        AppLogger.debug("onUserLogout");
        synchronized (loadingListeners) {
            articleCache.clear();
        }
    }
}
