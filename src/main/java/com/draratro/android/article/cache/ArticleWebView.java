/*
 * A web view for articles that passes all render and click wiring on to the ArticleJsAPI it is
 * created with. Since the constructor is private, create is the only entry point, and the API
 * object is set before any delegating method can run. The used flag, reuse count and rendered
 * article id are kept only here and are not linked to the API's render state.
 */
package com.draratro.android.article.cache;

import android.content.Context;
import android.view.ViewGroup;

import com.draratro.android.article.pojo.Article;
import com.draratro.android.log.AppLogger;
import com.draratro.android.web.DraratroWebView;

public class ArticleWebView extends DraratroWebView {
    private ArticleJsAPI mArticleJsAPI;

    private boolean mUsed;
    private long mRenderedArticleId;
    private int mReusedTimes;

    public static ArticleWebView create(Context context, ArticleJsAPI jsObject) {
        ArticleWebView webView = new ArticleWebView(context);
        webView.mArticleJsAPI = jsObject;
        // An empty namespace lets page scripts call the API's bridge methods by their bare names.
        webView.addJavascriptObject(jsObject, "");
        webView.setWebViewClient(new DraratroWebViewClient());
        // -1 is MATCH_PARENT, so the view fills its parent's width and wraps its content's height.
        webView.setLayoutParams(new ViewGroup.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));

        return webView;
    }

    private ArticleWebView(Context context) {
        super(context);
        // A long press is passed to the page's onLongClick handler with no arguments. Returning
        // false leaves the press unconsumed, so default long-press handling still runs.
        setOnLongClickListener(v -> {
            callHandler("onLongClick", (Object[]) null);
            AppLogger.log("onLongClick, callHandler");
            return false;
        });
    }

    public boolean isUsed() {
        return mUsed;
    }

    public void setUsed(boolean used) {
        // Each call with true counts, including the first, so three checkouts give a
        // getReusedTimes of 3; false does not lower the count.
        mUsed = used;
        if(mUsed) {
            mReusedTimes += 1;
        }
    }

    public int getReusedTimes(){
        return mReusedTimes;
    }

    public void setRenderArticleListener(RenderArticleListener renderArticleListener) {
        mArticleJsAPI.setRenderArticleListener(renderArticleListener);
    }

    public void clearRenderArticleListener() {
        mArticleJsAPI.clearRenderArticleListener();
    }

    public boolean isSetArticleEventRegistered() {
        return mArticleJsAPI.isSetArticleEventRegistered();
    }

    public void setJsEventRegisterListener(ArticleJsAPI.JsRegisterEventListener jsEventRegisterListener) {
        mArticleJsAPI.setJsEventRegisterListener(jsEventRegisterListener);
    }

    public long getRenderedArticleId() {
        return mRenderedArticleId;
    }

    public void setRenderedArticle(long articleId) {
        mRenderedArticleId = articleId;
    }

    /**
     * Dropping the API's held article makes the next successful render finish fetch the article
     * from the cache again.
     */
    public void resetArticle(){
        mArticleJsAPI.resetRenderedArticle();
    }

    public void setOnSayingClickListener(ArticleJsAPI.OnSayingClickListener sayingClickListener) {
        mArticleJsAPI.setOnSayingClickListener(sayingClickListener);
    }

    public void clearOnSayingClickListener() {
        mArticleJsAPI.clearOnSayingClickListener();
    }

    public void setDisplayHeight(int displayHeight) {
        mArticleJsAPI.setWebViewDisplayHeight(displayHeight);
    }

    public interface RenderArticleListener {
        void onRenderSucceeded(long requestedId, Article article);

        void onRenderFailed(long requestedId);
    }

}
