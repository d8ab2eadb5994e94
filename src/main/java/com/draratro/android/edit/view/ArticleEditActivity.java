/*
 * Hosts a web-based article editor and connects it to native drafts, tags, picture picking and
 * publishing. onCreate picks the last-edited draft or makes a new one with a fresh id.
 * onHandleNewIntent may replace that draft's tags, registers JsBridge and loads the edit page with
 * the draft id. The page then calls JsBridge. saveDraft replaces and persists the draft data and
 * posts a refresh of the word-count tip and publish button. chooseImage stores a pending request
 * and handler, asks for permissions, opens the Matisse picker and answers the handler once the
 * picked files are compressed. Publishing checks the limits, passes a login check, saves the draft
 * and hands it to ArticlePublishManager, whose listener closes this screen and opens the new
 * article.
 */
package com.draratro.android.edit.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.scheduling.Asserts;
import com.au.vm.Binding;
import com.google.gson.Gson;
import com.weltezo.android.glide.GlideImageEngine;
import com.weltezo.android.polo.ActivityHashTagInfo;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PictureCompressor;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.permission.PermissionBridge;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.edit.HashTagIntentUtil;
import com.draratro.android.edit.draft.ArticleCacheFiles;
import com.draratro.android.edit.draft.ArticleDraftManager;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.listener.EmptyArticlePublishListener;
import com.draratro.android.edit.pojo.ArticleDraftInfo;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.edit.pojo.SelectTagsResponse;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.pojo.PictureDesc;
import com.draratro.android.pojo.SelectPicRequest;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.functions.DelayedAction;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the keyboard-height observer so that a hidden keyboard can be reported to the page,
 * and the EasyPermissions callbacks used by the picture-permission request.
 */
@PageName("post_edit")
public class ArticleEditActivity extends WeltezoBaseActivity implements
        KeyboardHeightProvider.KeyboardHeightObserver,
        EasyPermissions.PermissionCallbacks {
    static {
        // A static initializer runs once, when the class is loaded, before any instance exists.
        ParallaxBackHelper.getInstance().registerActivity(ArticleEditActivity.class);
    }

    /**
     * 图片压缩质量
     */
    private final static int IMAGE_QUALITY = 70;
    /**
     * 标题字数上限
     */
    private final static int TITLE_MAX_WORD_COUNT = 30;
    /**
     * 正文字数上限
     */
    private final static int CONTENT_MAX_WORD_COUNT = 500;

    /**
     * 选择图片的请求码
     */
    private final static int REQUEST_CODE_CHOOSE = 1003;

    /**
     * Request code for the storage and camera permission request; both permission callbacks match
     * on it. It is kept apart from REQUEST_CODE_CHOOSE (1003), which tags the picker result.
     */
    private final static int CHOOSE_IMG_PERMISSIONS = 1004;

    /**
     * Assigned in onCreate to either the last-edited draft or a new one, so later code reads
     * draftId without a null check. JsBridge.saveDraft replaces its whole data object.
     */
    private ArticleDraftInfo mDraftInfo;
    private ArticleWebView mWebView;
    private KeyboardHeightProvider keyboardHeightProvider;

    /**
     * Pending picture request, set in chooseImages together with mSelectPicHandler. Its width and
     * height bound the compression in onActivityResult. It is cleared after a result, a failure, a
     * cancel, a storage denial and on destroy.
     */
    private SelectPicRequest mSelectPicRequest;

    /**
     * Page callback for the current chooseImage call; it is answered once and then set to null.
     */
    private CompletionHandler<ResultForJs> mSelectPicHandler;
    private TextView mTvPublish;
    private TextView mTvWordCountTips;

    /**
     * Name of the editor area last reported by focusArea. Empty or "content" selects the content
     * tip, and any other name selects the title tip.
     */
    private String mCurrentFocusArea;
    private Gson mGson = new Gson();
    private ArticleTagDialogFragment mTagDialogFragment;
    /**
     * Created in onCreate, so it posts to that thread's looper. Bridge callbacks post view updates
     * through it instead of touching the views directly.
     */
    private Handler mHandler;
    /**
     * Chooses which tip to show. Focus "title" shows the title count against 30. A null focus or
     * "content" shows the stripped content count against 500. The publish button is refreshed
     * either way.
     */
    private Runnable updateViewStateRunnable = () -> {
        if (!TextUtils.isEmpty(mCurrentFocusArea) && !"content".equals(mCurrentFocusArea)) {
            updateTitleWordCountTips(getTitleWordCount());
        } else {
            updateContentWordCountTips(getContentWordCount());
        }
        updatePublishState();
    };

    /**
     * When publishing starts, this listener closes the editor and unregisters itself. It then
     * turns the publish info into article info and, only if that is an Article, opens it.
     */
    EmptyArticlePublishListener mArticlePublishListener = new EmptyArticlePublishListener() {
        @Override
        public void onStart(ArticlePublishInfo info) {
            super.onStart(info);
            ArticleEditActivity.this.finish();
            ArticlePublishManager.getInstance().removeListener(mArticlePublishListener);
            BaseArticleInfo articleInfo = ArticlePublishManager.getInstance().buildArticleInfo(info);
            if (articleInfo instanceof Article) {
                Navigator.openArticle(ArticleEditActivity.this, (Article) articleInfo, true,
                        Stat.pageNameOf(ArticleEditActivity.this));

                // Only a non-empty tag list is searched for an activity hashtag. The success alert
                // follows only when one is found.
                if (articleInfo.tagList != null && !articleInfo.tagList.isEmpty()) {
                    ActivityHashTagInfo activityHashTagInfo = ActivityHashTagInfo.findActivityHashTag(articleInfo.tagList);

                    if (activityHashTagInfo != null) {
                        // The alert is scheduled 500 ms later on the main thread, after the
                        // article screen has been requested.
                        AppGlobals.runOnMainThreadDelayed(() -> openHashTagPage(activityHashTagInfo), 500L);
                    }
                }
            }
        }


        private void openHashTagPage(ActivityHashTagInfo activityHashTagInfo) {
            Navigator.openPublishSuccessAlert(ArticleEditActivity.this, activityHashTagInfo);
        }
    };
    /**
     * Posted after a successful picture pick. It creates the loading dialog on first use, shows it
     * if it is hidden and then dismisses it in the same run.
     */
    private Runnable keyboardCompatibleRunnable;
    private Dialog mKeyboardCompatibleDialog;

    /**
     * Needs onCreate to have run, since it dereferences mDraftInfo. A hashtag carried by the
     * intent becomes the draft's only tag, and the draft is saved and marked as last edited before
     * the page loads it.
     */
    @Override
    public void onHandleNewIntent(Intent intent) {
        super.onHandleNewIntent(intent);
        AppLogger.info("onHandleNewIntent");
        HashTagInfo tagInfo = HashTagIntentUtil.getHashTagInfo(intent);
        if (tagInfo != null) {
            if (mDraftInfo.data == null) {
                mDraftInfo.data = new ArticleDraftInfo.Data();
            }

            if (mDraftInfo.data.tags == null) {
                mDraftInfo.data.tags = new ArrayList<>();
            }

            mDraftInfo.data.tags.clear();
            mDraftInfo.data.tags.add(tagInfo);

            ArticleDraftManager.getInstance().saveDraft(mDraftInfo);
            ArticleDraftManager.getInstance().updateLastEditId(mDraftInfo);
        }

        // The bridge is registered under an empty namespace before loadUrl, so it is in place when
        // the page starts calling it.
        mWebView.addJavascriptObject(new JsBridge(), "");
        boolean supportAnonymous = HashTagIntentUtil.isAnonymousSupported(intent);
        // For example, draft id 42 with anonymous posting supported gives the edit page path
        // followed by "?draftId=42&supportAnonymous=1".
        String editH5Url = ResManager.getEditPagePath() + "?draftId=" + mDraftInfo.draftId
                + "&supportAnonymous=" + (supportAnonymous ? 1 : 0);
        AppLogger.info("url = " + editH5Url);
        if (!TextUtils.isEmpty(editH5Url)) {
            mWebView.loadUrl(editH5Url);
        } else {
            ArticleEditActivity.this.finish();
            ToastUtil.showShortText("资源加载发生错误");
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLogger.info("onCreate");

        TextView textView = findViewById(R.id.title);
        textView.setText(R.string.article_edit_title);
        mTvWordCountTips = findViewById(R.id.word_count_tips);

        // The tip starts at 0. For a stored draft it then shows the raw content length with markup
        // included, until the first saveDraft callback posts the stripped count.
        updateContentWordCountTips(0);
        mWebView = (ArticleWebView) findViewById(R.id.wv_edit);
        mWebView.setTranslateView(findViewById(R.id.fl_title_bar));
        // Without a stored last-edited draft, a new draft gets an id from
        // ArticlePublishManager.generateId.
        mDraftInfo = ArticleDraftManager.getInstance().getLastEditArticleDraft();
        if (mDraftInfo == null) {
            Long draftId = ArticlePublishManager.getInstance().generateId();
            mDraftInfo = new ArticleDraftInfo(draftId);
        } else {
            if (mDraftInfo.data != null) {
                updateContentWordCountTips(!TextUtils.isEmpty(mDraftInfo.data.content)
                        ? mDraftInfo.data.content.length() : 0);
            }
        }

        new Binding(this)
                .bindClick(R.id.tv_cancel, this::onCancelClick)
                .bindClick(R.id.tv_publish, this::onPublishClick);

        keyboardHeightProvider = new KeyboardHeightProvider(this);
        // Starting is deferred to the web view's message queue. The observer itself is attached
        // only between onResume and onPause.
        mWebView.post(() -> keyboardHeightProvider.start());

        mTvPublish = findViewById(R.id.tv_publish);
        // The button starts disabled unless the loaded draft already has both a title and content.
        updatePublishState();

        mHandler = new Handler();

        keyboardCompatibleRunnable  =new Runnable() {
            @Override
            public void run() {

                if (mKeyboardCompatibleDialog == null) {
                    mKeyboardCompatibleDialog = DialogUtils.showLoading(ArticleEditActivity.this);
                }

                if (!mKeyboardCompatibleDialog.isShowing()) {
                    mKeyboardCompatibleDialog.show();
                }

                mKeyboardCompatibleDialog.dismiss();
            }
        };
    }

    /**
     * Reflects canPublish: full opacity and enabled, or half opacity and disabled, so that taps
     * are ignored.
     */
    private void updatePublishState() {

        if (canPublish()) {
            mTvPublish.setAlpha(1f);
            mTvPublish.setEnabled(true);
        } else {
            mTvPublish.setAlpha(0.5f);
            mTvPublish.setEnabled(false);
        }
    }

    /**
     * Checks only that the title and content are present. Length limits are enforced later, in
     * onPublishClick.
     */
    private boolean canPublish() {
        return mDraftInfo != null && mDraftInfo.data != null
                && !TextUtils.isEmpty(mDraftInfo.data.title)
                && !TextUtils.isEmpty(mDraftInfo.data.content);
    }

    /**
     * Fills the format string with the count and the 500 limit. For example, 501 is shown in the
     * error colour, while 500 keeps the normal colour.
     */
    private void updateContentWordCountTips(int wordCount) {
        mTvWordCountTips.setText(String.format(getString(R.string.article_edit_content_word_count),
                wordCount, CONTENT_MAX_WORD_COUNT));
        if (wordCount > CONTENT_MAX_WORD_COUNT) {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.textColorError));
        } else {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.default_text3));
        }
    }

    /**
     * Same as the content tip but against the 30-character title limit. For example, 31 turns the
     * tip to the error colour.
     */
    private void updateTitleWordCountTips(int wordCount) {
        mTvWordCountTips.setText(String.format(getString(R.string.article_edit_title_word_count),
                wordCount, TITLE_MAX_WORD_COUNT));
        if (wordCount > TITLE_MAX_WORD_COUNT) {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.textColorError));
        } else {
            mTvWordCountTips.setTextColor(ContextCompat.getColor(this, R.color.default_text3));
        }
    }

    /**
     * Reads the page's "hasTags" array. A null object or a missing array gives an empty list.
     * Entries with an empty or missing name are skipped, and a missing id becomes -1. For example,
     * [{"id":3,"name":"a"},{"name":""}] yields one tag with id 3.
     */
    private List<HashTagInfo> jsonToTagList(JSONObject json) {
        List<HashTagInfo> tagList = new ArrayList<>();
        if (json != null) {
            JSONArray hasTags = json.optJSONArray("hasTags");
            if (hasTags == null) {
                return tagList;
            }

            for (int i = 0; i < hasTags.length(); i++) {
                JSONObject jsonObject = hasTags.optJSONObject(i);
                if (jsonObject != null) {
                    String name = jsonObject.optString("name", "");
                    if (!TextUtils.isEmpty(name)) {
                        HashTagInfo tagInfo = new HashTagInfo();
                        tagInfo.id = jsonObject.optInt("id", -1);
                        tagInfo.name = name;
                        tagList.add(tagInfo);
                    }
                }
            }
        }
        return tagList;
    }

    /**
     * The dialog fragment is created once and reused. Each call preselects the page's current tags
     * and replaces the dismiss listener, so only the latest handler is answered, with the tags
     * selected when the dialog closes.
     */
    private void onAddTagsClick(JSONObject json,
                                CompletionHandler<ResultForJs> completionHandler) {
        if (mTagDialogFragment == null) {
            mTagDialogFragment = ArticleTagDialogFragment.newInstance(7);
        }

        mTagDialogFragment.setSelectedTags(jsonToTagList(json));
        mTagDialogFragment.setOnDismissListener(fragment -> {
            ResultForJs resultForJs = ResultForJs.newSuccessInstance(
                    new SelectTagsResponse(mTagDialogFragment.getSelectTags()));
            completionHandler.complete(resultForJs);
        });

        mTagDialogFragment.showFragment(getSupportFragmentManager());
    }

    /**
     * Records the cancel hit and closes the screen. Draft content has already been persisted by
     * saveDraft callbacks.
     */
    void onCancelClick(View view) {
        Stat.controlHit(Stat.pageNameOf(this), "cancel_click").send2();
        this.finish();
    }

    /**
     * Checks run in order: missing title (also scrolls the page to the top), missing content, raw
     * title length over 30, then stripped content over 500. The first failure shows a toast and
     * stops the publish.
     */
    void onPublishClick(View view) {
        if (mDraftInfo == null || mDraftInfo.data == null || TextUtils.isEmpty(mDraftInfo.data.title)) {
            ToastUtil.showShortText("故事标题不能为空");
            mWebView.scrollTo(0, 0);
            return;
        }

        if (TextUtils.isEmpty(mDraftInfo.data.content)) {
            ToastUtil.showShortText("故事正文不能为空");
            return;
        }

        if (mDraftInfo.data.title.length() > TITLE_MAX_WORD_COUNT) {
            ToastUtil.showShortText("故事标题字数超过限制，请删减");
            return;
        }

        // Content is measured with markup, whitespace and "&nbsp;" removed; the title above is
        // measured by its raw length.
        if (getContentWordCount() > CONTENT_MAX_WORD_COUNT) {
            ToastUtil.showShortText("故事字数超过限制，请删减");
            return;
        }

        // Local image paths are taken from the content HTML before the login check, so they travel
        // with the draft that gets saved and published.
        mDraftInfo.imageLocalPathList = ArticleDraftManager.getInstance().extractImageSrcs(mDraftInfo.data.content);

        AppLogger.info("imageLocalPathList = %s", mDraftInfo.imageLocalPathList);

        Stat.controlHit(Stat.pageNameOf(this), "publish_click")
                .property("qe_title", mDraftInfo.data.title)
                .send2();

        // The publish steps are wrapped by LoginGuard.withLoginCheck and handed to setDelayAction.
        // The listener is added before publish, so it is in place when publishing starts.
        setDelayAction(LoginGuard.withLoginCheck(this, new DelayedAction() {
            @Override
            public void run(boolean isSucceed) {
                ArticleDraftManager.getInstance().saveDraft(mDraftInfo);
                ArticleDraftManager.getInstance().updateLastEditId(mDraftInfo);
                ArticlePublishManager.getInstance().addListener(mDraftInfo.draftId, mArticlePublishListener);
                ArticlePublishManager.getInstance().publish(mDraftInfo);
            }
        }));
    }

    /**
     * Returns 0 when there is no data or no content. The same count drives both the tip and the
     * 500-character check at publish.
     */
    private int getContentWordCount() {
        if (mDraftInfo.data != null && !TextUtils.isEmpty(mDraftInfo.data.content)) {
            // Markup is stripped first, then whitespace, then "&nbsp;". For example "<p>Hi
            // there</p>&nbsp;" becomes "Hi there&nbsp;", then "Hithere&nbsp;", then "Hithere", so
            // the count is 7.
            return mDraftInfo.data.content.replaceAll("<[^>]*>", "")
                    .replaceAll("\\s+", "")
                    .replaceAll("&nbsp;", "").length();
        }
        return 0;
    }

    /**
     * Applies the same stripping as getContentWordCount. Only the title tip uses this count.
     */
    private int getTitleWordCount() {
        if (mDraftInfo.data != null && !TextUtils.isEmpty(mDraftInfo.data.title)) {
            return mDraftInfo.data.title.replaceAll("<[^>]*>", "")
                    .replaceAll("\\s+", "")
                    .replaceAll("&nbsp;", "").length();
        }
        return 0;
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the picker request. On RESULT_OK the picked paths are compressed into the
        // draft's "img" directory, bounded by the request width and height at quality 70.
        if (requestCode == REQUEST_CODE_CHOOSE) {
            if (resultCode == Activity.RESULT_OK) {
                List uris = Matisse.obtainPathResult(data);

                // The image directory sits under this draft's own cache directory, keyed by
                // draftId.
                File imgCacheDir = new File(ArticleCacheFiles.getInstance()
                        .getArticleDraftDir(mDraftInfo.draftId), "img");

                AppLogger.info("format pictures before callback chooseImage complete handler.");

                // Compression runs on the io scheduler, and the result is delivered on the main
                // thread, where the handler and the other fields are touched.
                Observable.fromCallable((Callable<List>) () -> new PictureCompressor().compressPictures(
                    ArticleEditActivity.this,
                    uris,
                    mSelectPicRequest.width,
                    mSelectPicRequest.height,
                    IMAGE_QUALITY,
                    imgCacheDir.getAbsolutePath()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<List>) list -> {
                        // Answers the page once and drops the handler. It then posts
                        // keyboardCompatibleRunnable after 800 ms below API 26 and after 500 ms
                        // otherwise. For example, API 25 waits 800 ms.
                        if (mSelectPicHandler != null) {
                            AppLogger.info("callback chooseImage completeHandler,size:%d", list.size());
                            mSelectPicHandler.complete(buildSelectPicResult(list));
                            mSelectPicHandler = null;
                            long delay = Build.VERSION.SDK_INT < 26 ? 800 : 500;
                            mHandler.postDelayed(keyboardCompatibleRunnable, delay);

                        } else {
                            AppLogger.warn("chooseImage completeHandler is null when formatter done.");
                            // A missing handler at this point is logged and reported through
                            // Asserts; no reply is sent.
                            Asserts.assertTrue(false);
                        }

                        mSelectPicRequest = null;
                    }, throwable -> {
                        // On failure the page gets an empty reply and both are cleared.
                        AppLogger.warn("format pictures failed: %s", String.valueOf(throwable));
                        if (mSelectPicHandler != null) {
                            mSelectPicHandler.complete(buildSelectPicResult(null));
                        }
                        mSelectPicHandler = null;
                        mSelectPicRequest = null;
                    });
            } else {
                // Any result other than RESULT_OK counts as a cancel. The page gets no reply, and
                // the pending state is dropped.
                AppLogger.info("user cancel chooseImage");
                mSelectPicHandler = null;
                mSelectPicRequest = null;
            }
        }
    }

    /**
     * Native methods the edit page calls through the dsbridge-style interface; each takes a JSON
     * message and a completion handler.
     */
    class JsBridge extends PermissionBridge {
        @Override
        @JavascriptInterface
        public void chooseImage(JSONObject msg, CompletionHandler<ResultForJs> handler) {
            AppLogger.info("js call chooseImage:%s", msg != null ? msg.toString() : "");
            ArticleEditActivity.this.chooseImages(SelectPicRequest.from(msg), handler);
        }

        @Override
        @JavascriptInterface
        public void saveDraft(JSONObject msg, CompletionHandler<ResultForJs> handler) {
            AppLogger.info("js call saveDraft:%s", msg != null ? msg.toString() : "");

            if (msg == null) {
                AppLogger.warn("js call saveDraft, but args is null");
                return;
            }

            Long draftId = msg.optLong("draftId");
            if (draftId == null) {
                AppLogger.warn("js call saveDraft, but draftId is null");
                return;
            }

            if (mDraftInfo.draftId.longValue() != draftId.longValue()) {
                AppLogger.warn("js call saveDraft, but draftId is unequal");
                return;
            }

            String data = msg.optString("data");
            if (TextUtils.isEmpty(data)) {
                AppLogger.warn("js call saveDraft, but data is null");
                return;
            }
            ArticleDraftInfo.Data draftData = mGson.fromJson(data, ArticleDraftInfo.Data.class);
            mDraftInfo.data = draftData;
            ArticleDraftManager.getInstance().saveDraft(mDraftInfo);
            ArticleDraftManager.getInstance().updateLastEditId(mDraftInfo);

            // The view refresh is posted rather than run in place, so the tip and button are
            // updated on the handler's thread.
            if (mHandler != null) {
                mHandler.post(updateViewStateRunnable);
            }
        }

        @Override
        @JavascriptInterface
        public void loadDraft(JSONObject msg, CompletionHandler<ResultForJs> handler) {
            AppLogger.info("js call loadDraft:%s", msg != null ? msg.toString() : "");
            handler.complete(ResultForJs.newSuccessInstance(mDraftInfo));
        }

        @JavascriptInterface
        public void addTags(JSONObject msg, CompletionHandler<ResultForJs> handler) {
            onAddTagsClick(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void focusArea(JSONObject msg, CompletionHandler<ResultForJs> handler) {
            super.focusArea(msg, handler);
            AppLogger.info("js call focusArea:%s", msg != null ? msg.toString() : "");
            if (msg == null) {
                return;
            }
            String area = msg.optString("name");
            if (TextUtils.isEmpty(area)) {
                return;
            }
            mCurrentFocusArea = area;

            if (mHandler != null) {
                mHandler.post(updateViewStateRunnable);
            }
        }
    }

    /**
     * A null request or handler is asserted against and nothing is stored. Non-positive bounds
     * fall back to the real screen size, so width 0 becomes the screen width.
     */
    private void chooseImages(SelectPicRequest request, CompletionHandler<ResultForJs> completionHandler) {
        if (request == null || completionHandler == null) {
            Asserts.assertTrueWithMessage(false, "Invalid picture selection args");
            return;
        }

        mSelectPicRequest = request;

        if (mSelectPicRequest.width <= 0) {
            mSelectPicRequest.width = ScreenUtils.getRealWidth();
        }
        if (mSelectPicRequest.height <= 0) {
            mSelectPicRequest.height = ScreenUtils.getRealHeight();
        }

        mSelectPicHandler = completionHandler;

        // Storage and camera are requested together. The answer comes back through
        // onRequestPermissionsResult into EasyPermissions.
        EasyPermissions.requestPermissions(this,
                getString(R.string.perm_request_choose_image_permissions_tips),
                CHOOSE_IMG_PERMISSIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private ResultForJs<List<PictureDesc>> buildSelectPicResult(List<PictureDesc> descList) {
        ResultForJs<List<PictureDesc>> result = new ResultForJs<>();
        if (CollectionUtil.isEmpty(descList)) {
            result.code = 1;
        } else {
            result.code = 200;

            for (PictureDesc desc : descList) {
                desc.localPath = "file://" + desc.localPath;
            }
            result.data = descList;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The picker opens only when storage is among the granted permissions. It shows images
        // only, numbered, up to 9.
        if (CHOOSE_IMG_PERMISSIONS == requestCode && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            SelectionCreator creator = Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .showSingleMediaType(true)
                    .countable(true)
                    .maxSelectable(9);

            // Camera capture is offered only when camera was also granted. It uses the package's
            // ".provider" authority.
            if (perms.contains(Manifest.permission.CAMERA)) {
                creator.capture(true)
                        .captureStrategy(new CaptureStrategy(false,
                                getPackageName() + ".provider"));
            }

            // Grid cells aim at a quarter of the screen width; for example, 1080 px gives 270.
            creator.gridExpectedSize(ScreenUtils.getScreenWidth() / 4)
                    .restrictOrientation(-1)
                    .thumbnailScale(0.85f)
                    .imageEngine(new GlideImageEngine())
                    .theme(R.style.PicSelectorStyle)
                    .forResult(REQUEST_CODE_CHOOSE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Pending state is answered and cleared when storage is denied; if storage is granted,
        // onPermissionsGranted still opens the picker.
        if (CHOOSE_IMG_PERMISSIONS == requestCode && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The page receives the empty result with code 1, so its chooseImage call still
            // completes.
            if (mSelectPicHandler != null) {
                mSelectPicHandler.complete(buildSelectPicResult(null));
            }
            mSelectPicHandler = null;
            mSelectPicRequest = null;
        }
    }


    /**
     * Only hiding (a height of 0 or less) is forwarded to the page, as "keyboardHidden" with no
     * arguments. Positive heights are ignored.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        if (height <= 0) {
            mWebView.callHandler("keyboardHidden", (Object[]) null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keyboard events are observed only while the screen is resumed.
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Pending picture state is dropped, and both posted runnables are removed from the
        // handler. The web view is detached from its parent before it is destroyed.
        mSelectPicHandler = null;
        mSelectPicRequest = null;

        mHandler.removeCallbacks(updateViewStateRunnable);
        mHandler.removeCallbacks(keyboardCompatibleRunnable);
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();
        super.onDestroy();
        keyboardHeightProvider.close();
        // Unregisters the publish listener by draft id in case publishing never started and the
        // listener is still registered.
        ArticlePublishManager.getInstance().removeListener(mDraftInfo.draftId, mArticlePublishListener);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_article_edit;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        // The default header is turned off; onCreate fills the title view itself.
        return false;
    }

}
