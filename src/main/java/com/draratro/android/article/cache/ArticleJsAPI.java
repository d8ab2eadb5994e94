/*
 * Answers calls from an article page's JavaScript and reports the page's rendering back to native
 * code. Bridge methods do not run on the main thread, so those that touch render state post their
 * work to the main handler. When the page reports a finished render, the id and outcome are
 * recorded, the cached Article is looked up and the RenderArticleListener is notified once. If no
 * listener is set yet, the result stays pending until setRenderArticleListener delivers it. The
 * remaining bridge methods pass page actions such as following, navigation, image preview and tag
 * or sentence clicks to app managers and answer through CompletionHandler.
 */
package com.draratro.android.article.cache;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.follow.FollowManager;
import com.draratro.android.http.Response;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.NativeUIInfo;
import com.melbelio.easylib.manager.ActivityManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleJsAPI {

    /**
     * The last article held after a successful render. A repeated finish for the same id skips the
     * cache lookup, and resetRenderedArticle clears it.
     */
    private Article renderedArticle;
    /**
     * Id from the latest render finish that no listener has received yet; 0 means nothing is
     * pending.
     */
    private long renderingArticleId;
    private boolean renderSucceeded;

    /**
     * Set once the page registers its setArticle event; nothing in this class sets it back to
     * false.
     */
    private boolean articleEventRegistered;

    private ArticleWebView.RenderArticleListener renderArticleListener;
    private JsRegisterEventListener jsRegisterEventListener;
    private OnSayingClickListener sayingClickListener;



    private int webViewDisplayHeight;

    public void setJsEventRegisterListener(JsRegisterEventListener jsRegisterEventListener) {
        this.jsRegisterEventListener = jsRegisterEventListener;
    }

    public void setOnSayingClickListener(OnSayingClickListener sayingClickListener) {
        this.sayingClickListener = sayingClickListener;
    }

    public void clearOnSayingClickListener() {
        this.sayingClickListener = null;
    }

    /**
     * The listener is installed on the main thread, the same thread handleRenderFinished runs on,
     * so installing it and recording a finish cannot interleave.
     */
    public void setRenderArticleListener(ArticleWebView.RenderArticleListener renderArticleListener) {
        if (renderArticleListener != null) {
            AppGlobals.getMainHandler().post(()->applyRenderArticleListener(renderArticleListener));
        }
    }

    private void applyRenderArticleListener(ArticleWebView.RenderArticleListener renderArticleListener) {
        this.renderArticleListener = renderArticleListener;
        // Replays a finish that arrived before any listener. Example: the page reports article 42
        // while no listener is set, so 42 stays pending, and the next listener installed is told
        // about 42 right away.
        if(renderingArticleId != 0L){
            notifyRenderResult();
        }
    }

    public void clearRenderArticleListener() {
        this.renderArticleListener = null;
    }

    public boolean isSetArticleEventRegistered() {
        return articleEventRegistered;
    }

    @Deprecated
    @JavascriptInterface
    public void getArticle(JSONObject params, CompletionHandler handler) {
        // A missing or non-numeric id is printed and leaves articleId at 0, which is still passed
        // to loadArticle.
        long articleId = 0;
        try {
            articleId = params.getLong("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArticleWebViewManager.getInstance().loadArticle(articleId, (article, reasonIfNotFound) ->
                completeArticleRequest(handler, article, reasonIfNotFound));
    }

    private static void completeArticleRequest(CompletionHandler<ResultForJs> handler, Article article, String reasonIfNotFound) {
        if (article != null) {
            handler.complete(ResultForJs.newSuccessInstance(article));
        } else {
            handler.complete(ResultForJs.newFailureInstance(reasonIfNotFound));
        }
    }

    public void resetRenderedArticle() {
        this.renderedArticle = null;
    }

    @JavascriptInterface
    public void renderFinish(JSONObject jsonObject) {
        AppGlobals.getMainHandler().post(()->handleRenderFinished(jsonObject));
    }

    private void handleRenderFinished(JSONObject jsonObject) {
        // Missing keys fall back to 0 and false, so a malformed message counts as a failed render
        // of id 0, and a later listener gets no replay for it because 0 means nothing is pending.
        long articleId = jsonObject.optLong("articleId");
        boolean isSuccess = jsonObject.optBoolean("isSuccess");
        AppLogger.log(">>>>> finished rendering: %d, %s", articleId, jsonObject);

        this.renderSucceeded = isSuccess;
        this.renderingArticleId = articleId;

        // The cache is read only on success and only when the held article is absent or has
        // another id. Example: the held article is 7 and the page reports 42 succeeded, so 42 is
        // looked up; if the lookup returns null, the listener is told the render failed.
        if(isSuccess && (renderedArticle == null || renderedArticle.id != articleId)){
            renderedArticle = ArticleWebViewManager.getInstance().getCachedArticle(articleId);
        }

        if(!AppGlobals.isRelease()){
            ToastUtil.showShortText(String.format("render finished:%d, article %s",
                    isSuccess? 1: 0, renderedArticle!=null?"fine":"null"));
        }

        if (renderArticleListener != null) {
            notifyRenderResult();
        }
    }

    /**
     * Callers ensure renderArticleListener is non-null. Success needs both the page's flag and a
     * held article. Clearing the pending id and flag afterwards means each finish reaches a
     * listener at most once.
     */
    private void notifyRenderResult(){
        if (renderSucceeded && renderedArticle != null) {
            renderArticleListener.onRenderSucceeded(renderingArticleId, renderedArticle);
        } else {
            renderArticleListener.onRenderFailed(renderingArticleId);
        }

        renderingArticleId = 0;
        renderSucceeded = false;
    }

    @JavascriptInterface
    public void syncRenderedArticleIdList(JSONObject params, CompletionHandler handler) {
        // The parameters are ignored. The reply is a fixed envelope with code 200, an empty
        // message and the recent article ids as data, sent as a plain JsonObject rather than a
        // ResultForJs.
        JsonObject responseData = new JsonObject();
        responseData.addProperty("code", 200);
        responseData.addProperty("msg", "");
        responseData.add("data", ArticleWebViewManager.getInstance().getRecentArticleIds());
        handler.complete(responseData);
    }

    @JavascriptInterface
    public void readyForPreRender(JSONObject info){

    }

    @JavascriptInterface
    public void onRegisterEvent(JSONObject jsonObject) {
        final String event = jsonObject.optString("event");
        if ("setArticle".equals(event)) {
            AppGlobals.getMainHandler().post(()->onArticleEventRegistered(event));
        }
    }

    private void onArticleEventRegistered(String event) {
        this.articleEventRegistered = true;
        if (jsRegisterEventListener != null) {
            jsRegisterEventListener.onRegisterEvent(event);
        }
    }

    @JavascriptInterface
    public void retryPublishArticle(JSONObject jsonObject) {
        long articleId = jsonObject.optLong("articleId");
        if (articleId != 0) {
            ArticlePublishManager.getInstance().retry(articleId);
        }
    }

    @JavascriptInterface
    public void follow(JSONObject jsonObject, CompletionHandler<ResultForJs> finishCallback) {
        boolean isLoggedIn = UserManager.getInstance().isLoggedIn();
        if (!isLoggedIn) {
            Navigator.startLoginFlow(AppGlobals.getAppContext());
            return;
        }
        // userId defaults to -1, so a missing or non-positive id sends no request. The follow
        // flag, false when absent, is passed to followUser as it is.
        final long userId = jsonObject.optLong("userId", -1);
        final boolean postValue = jsonObject.optBoolean("follow", false);
        if (userId > 0) {
            FollowManager.getInstance()
                    .followUser(postValue, userId)
                    .subscribe(response -> {
                        onFollowResponse(userId, finishCallback, response);
                    }, throwable -> {
                        onFollowError(finishCallback, postValue, throwable);
                    });
        }
    }

    private static void onFollowResponse(long userId, CompletionHandler<ResultForJs> finishCallback, Response<Integer> response) throws Exception {
        final JsonObject jsonObject = new JsonObject();
        // Only an OK response carries followStatus and posts a FollowEvent on the default
        // EventBus. Otherwise the page receives the server message as a failure.
        if (response.isOK()) {
            jsonObject.addProperty("followStatus", response.data);
            EventBus.getDefault().post(new FollowEvent(userId, response.data));
        }
        finishCallback.complete(response.isOK() ?
                ResultForJs.newSuccessInstance(jsonObject) : ResultForJs.newFailureInstance(response.message));
    }

    private static void onFollowError(CompletionHandler<ResultForJs> finishCallback, boolean checkedValue, Throwable throwable) throws Exception {
        // The page is answered with the error message first, then a toast names the action that
        // failed, follow or unfollow, according to the requested value.
        finishCallback.complete(ResultForJs.newFailureInstance(throwable.getMessage()));
        ToastUtil.showShortText(String.format("%s失败", checkedValue ? "关注" : "取消关注"));
        throwable.printStackTrace();
    }

    @JavascriptInterface
    public void getCurrentUser(JSONObject jsonObject, CompletionHandler<ResultForJs> finishCallback) {
        final User user = UserManager.getInstance().getUser();
        // With no user the call still succeeds and carries an empty object, so a logged-out state
        // reaches the page as a success with no user fields.
        if (user != null) {
            finishCallback.complete(ResultForJs.newSuccessInstance(user));
        } else {
            finishCallback.complete(ResultForJs.newSuccessInstance(new Object()));
        }
    }

    @JavascriptInterface
    public void navigateToUserCenter(JSONObject jsonObject) {
        // Missing or non-positive ids are ignored; the topmost activity is the context used to
        // open the profile.
        final long userId = jsonObject.optLong("userId", -1);
        if (userId > 0) {
            Navigator.openUserById(ActivityManager.getInstance().getTopActivity(), userId);
        }
    }

    @JavascriptInterface
    public void previewImage(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        final JSONArray imageUrls = jsonObject.optJSONArray("imageUrls");
        // An absent or empty list shows nothing. Entries are read with optString, and index
        // defaults to 0.
        if (imageUrls != null && imageUrls.length() != 0) {
            final int index = jsonObject.optInt("index", 0);
            final ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 0; i < imageUrls.length(); i++) {
                arrayList.add(imageUrls.optString(i));
            }
            Navigator.openPreviewAt(AppGlobals.getAppContext(), arrayList, index, null);
        }
    }

    @JavascriptInterface
    public void onTagClick(JSONObject jsonObject, CompletionHandler<ResultForJs> finishCallback) {
        if (jsonObject == null) {
            return;
        }
        final int id = jsonObject.optInt("id", -1);
        final String name = jsonObject.optString("name", "");
        // An id of -1, the default when the key is missing, or an empty name opens nothing.
        if (id == -1 || TextUtils.isEmpty(name)) {
            return;
        }
        Navigator.openTagDetail(AppGlobals.getAppContext(), new HashTagInfo(id, name));
    }

    @JavascriptInterface
    public void onSayingLongClick(JSONObject jsonObject, CompletionHandler<ResultForJs> finishCallback) {
        handleSayingClick(jsonObject, true, finishCallback);
    }

    @JavascriptInterface
    public void onSayingClick(JSONObject jsonObject, CompletionHandler<ResultForJs> finishCallback) {
        handleSayingClick(jsonObject, false, finishCallback);
    }

    /**
     * Shared by tap and long press. A sentence that is absent or fails Gson parsing is logged and
     * passed on as null instead of stopping the call, and a missing createShareCardUrl becomes an
     * empty string. The page's callback goes to the listener.
     */
    private void handleSayingClick(JSONObject jsonObject, boolean isLongClick, CompletionHandler<ResultForJs> finishCallback) {
        if (jsonObject == null) {
            return;
        }
        Article.Sentence sentence = null;
        final JSONObject jsonSentence = jsonObject.optJSONObject("sentence");
        if (jsonSentence != null) {
            try {
                String data = jsonSentence.toString();
                sentence = new Gson().fromJson(data, Article.Sentence.class);
            } catch (Exception e) {
                AppLogger.log(Log.getStackTraceString(e));
            }
        }
        String createShareCardUrl = jsonObject.optString("createShareCardUrl");
        AppLogger.log("handleSayingClickData, sentence: " + (sentence == null ? "" : sentence.toString())
                + "  ,createShareCardUrl: " + createShareCardUrl);
        if (this.sayingClickListener != null) {
            this.sayingClickListener.onSayingClick(isLongClick, sentence, createShareCardUrl, finishCallback);
        }
    }

    @JavascriptInterface
    public void isUserAlreadyLogin(JSONObject jsonObject, CompletionHandler<ResultForJs> finishCallback) {
        final boolean isLoggedIn = UserManager.getInstance().isLoggedIn();
        final JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("isAlreadyLogin", isLoggedIn);
        finishCallback.complete(ResultForJs.newSuccessInstance(jsonObj));
    }

    @JavascriptInterface
    public void loadNativeUIInfo(JSONObject jsonObject, CompletionHandler<ResultForJs> finishCallback) {
        final NativeUIInfo nativeUIInfo = new NativeUIInfo();
        // The stored pixel height is converted to dp before it is sent; it reports 0 if
        // setWebViewDisplayHeight was never called.
        nativeUIInfo.webViewDisplayHeight = ScreenUtils.pxToDp(webViewDisplayHeight);
        finishCallback.complete(ResultForJs.newSuccessInstance(nativeUIInfo));
    }

    public void setWebViewDisplayHeight(int displayHeight) {
        this.webViewDisplayHeight = displayHeight;
    }

    /**
     * Receives taps and long presses on article sentences together with the page's
     * CompletionHandler, so the implementation decides how to reply to the page.
     */
    public interface OnSayingClickListener {

        void onSayingClick(boolean isLongClick, Article.Sentence sentence, String createShareCardUrl,
                           CompletionHandler<ResultForJs> finishCallback);

    }


    public interface JsRegisterEventListener {
        void onRegisterEvent(String event);
    }
}
