/*
 * Hosts a web-page article editor and bridges it to native features through a JavaScript object
 * whose chooseImage, saveDraft, loadDraft and addTags calls read or replace the single DraftInfo
 * held in mDraftInfo. onCreate restores the stored draft or creates one with a new id, may add a
 * tag passed in the intent, and loads the page with that draft id as a query parameter. Image
 * picking runs in order: permission request, Matisse picker, background compression, then an
 * answer to the handler kept in mSelectPicHandler, with mSelectPicRequest supplying the target
 * size in between. Publishing validates the draft, saves it and registers a listener keyed by
 * draft id, and that listener opens the article and closes this screen once publishing starts.
 */
package com.draratro.android.edit;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.beldelix.check.Preconditions;
import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.Binding;
import com.google.gson.Gson;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.PictureCompressor;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.widget.KeyboardHeightProvider;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.api.EditJsApi;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.edit.manager.ArticlePublishManager;
import com.draratro.android.edit.manager.DraftManager;
import com.draratro.android.edit.manager.DraftStorage;
import com.draratro.android.edit.listener.ArticlePublishListener;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.DraftInfo;
import com.draratro.android.edit.pojo.SelectTagsResponse;
import com.draratro.android.edit.tags.ArticleTagDialogFragment;
import com.draratro.android.pojo.PictureDesc;
import com.draratro.android.pojo.SelectPicRequest;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.StatEventBuilder;
import com.melbelio.easylib.functions.DelayedAction;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

@PageName(value = "post_edit")
public class ArticleEditActivity extends WeltezoBaseActivity implements KeyboardHeightProvider.KeyboardHeightObserver, EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed to EasyPermissions and matched again in onPermissionsGranted, so only
     * this permission request opens the picker.
     */
    private static final int CHOOSE_IMG_PERMISSIONS = 1004;
    /**
     * Request code given to Matisse.forResult and checked in onActivityResult to recognise the
     * picker's result.
     */
    private static final int REQUEST_CODE_CHOOSE = 1003;
    /**
     * Quality passed to PictureCompressor for every picked image.
     */
    private static final int IMAGE_QUALITY = 70;
    /**
     * Intent extra holding a parcelable HashTagInfo; onCreate adds it to the draft's tags unless a
     * tag with the same id is already there.
     */
    public static final String EXTRA_TAG_INFO = "extra_tag_info";

    static {
        // Runs once, when the class is first loaded, so the registration exists before any
        // instance is created.
        ParallaxBackHelper.getInstance().register(ArticleEditActivity.class);
    }

    private ArticleWebView mWebView;
    private Gson mGson = new Gson();
    /**
     * Shared draft used by the JavaScript callbacks, publishing and image handling; onCreate sets
     * it before the page loads, from storage or as a new empty draft.
     */
    private DraftInfo mDraftInfo;
    private ArticleTagDialogFragment mTagDialogFragment;
    /**
     * Created at the end of onCreate on the main thread; saveDraft uses it to move the button
     * update off the JavaScript bridge thread.
     */
    private Handler mHandler;

    /**
     * Re-evaluates the publish button after each draft save from the page, since title and content
     * may have changed.
     */
    private Runnable changePublishBtnStateRunnable = new Runnable() {
        @Override
        public void run() {
            setPublishEnable();
        }
    };

    /**
     * Removes itself as soon as publishing starts, so only the first start callback opens the
     * article and finishes the screen; opening is skipped when toArticle returns null.
     */
    ArticlePublishListener mArticlePublishListener = new ArticlePublishListener() {
        @Override
        public void onStart(ArticlePublishInfo info, int position) {
            super.onStart(info, position);
            ArticlePublishManager.getInstance().removeListener(mArticlePublishListener);
            Article article = ArticlePublishManager.getInstance().toArticle(info);
            if (article != null) {
                Navigator.openArticle(ArticleEditActivity.this, article, true, StatEventBuilder.getPage(ArticleEditActivity.this));
            }
            finish();
        }
    };

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_article_edit;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = findViewById(R.id.wv_edit);
        // The title bar is the view that slides in and out on scroll and whose height becomes the
        // page's top padding.
        mWebView.setTranslateView(findViewById(R.id.fl_title_bar));

        // Methods marked @JavascriptInterface are called on the web view's JavaScript bridge
        // thread, not the main thread.
        mWebView.addJavascriptObject(new EditJsApi() {
            @Override
            @JavascriptInterface
            public void chooseImage(JSONObject jsonObject, CompletionHandler<ResultForJs> completeHandler) {
                AppLogger.info("js call chooseImage:%s", jsonObject != null ? jsonObject.toString() : "");
                //选择图片
                chooseImages(SelectPicRequest.from(jsonObject), completeHandler);
            }

            @Override
            @JavascriptInterface
            public void saveDraft(JSONObject jsonObject, CompletionHandler<ResultForJs> completeHandler) {
                AppLogger.info("js call saveDraft:%s", jsonObject != null ? jsonObject.toString() : "");
                if (jsonObject == null) {
                    AppLogger.warn("js call saveDraft, but args is null");
                    return;
                }
                Long srcDraftId = jsonObject.optLong("draftId");
                if (srcDraftId == null) {
                    AppLogger.warn("js call saveDraft, but draftId is null");
                    return;
                }
                // The page must send the same draft id this screen loaded, so a save for a
                // different draft is ignored.
                if (mDraftInfo.draftId.longValue() != srcDraftId.longValue()) {
                    AppLogger.warn("js call saveDraft, but draftId is unequal");
                    return;
                }
                String data = jsonObject.optString("data");
                if (TextUtils.isEmpty(data)) {
                    AppLogger.warn("js call saveDraft, but data is null");
                    return;
                }
                // The parsed data replaces the whole data object, including the title, content and
                // tags that canPublish and onPublishClick read.
                DraftInfo.Data draftData = mGson.fromJson(data, DraftInfo.Data.class);
                mDraftInfo.data = draftData;
                DraftManager.getInstance().saveDraft(mDraftInfo);
                if (mHandler != null) {
                    mHandler.post(changePublishBtnStateRunnable);
                }
            }

            @Override
            @JavascriptInterface
            public void loadDraft(JSONObject jsonObject, CompletionHandler<ResultForJs> completeHandler) {
                AppLogger.info("js call loadDraft:%s", jsonObject != null ? jsonObject.toString() : "");
                // Returns the whole draft, including any tag added from the intent in onCreate.
                completeHandler.complete(ResultForJs.newSuccessInstance(mDraftInfo));
            }

            @JavascriptInterface
            public void addTags(JSONObject jsonObject, CompletionHandler<ResultForJs> completeHandler) {
                onAddTagsClick(jsonObject, completeHandler);
            }
        }, "");

        String resourceUrl = ResManager.getEditPagePath();
        Long draftId;
        // Reuses the stored draft when DraftManager has one; otherwise a new id is created and the
        // draft starts with no data.
        mDraftInfo = DraftManager.getInstance().getDraft();
        if (mDraftInfo == null) {
            draftId = ArticlePublishManager.getInstance().createDraftId();
            mDraftInfo = new DraftInfo(draftId);
        } else {
            draftId = mDraftInfo.draftId;
        }
        HashTagInfo hashTagInfo = getIntent().getParcelableExtra(EXTRA_TAG_INFO);
        if (hashTagInfo != null) {
            if (mDraftInfo.data == null) {
                mDraftInfo.data = new DraftInfo.Data();
            }

            if (mDraftInfo.data.tags == null) {
                mDraftInfo.data.tags = new ArrayList<>();
            }

            // Matches on id only, so a tag already in the list with the same id is not added
            // twice.
            HashTagInfo finded = CollectionUtil.find(mDraftInfo.data.tags, (item) -> item.id == hashTagInfo.id);
            if (finded == null) {
                mDraftInfo.data.tags.add(hashTagInfo);
            }
        }

        // For example, a path of "edit.html" and draft id 42 give "edit.html?draftId=42"; an empty
        // path instead shows an error toast, finishes, and returns before any buttons or keyboard
        // tracking are set up.
        String url = resourceUrl + "?draftId=" + draftId;
        if (!TextUtils.isEmpty(resourceUrl)) {
            mWebView.loadUrl(url);
        } else {
            finish();
            ToastUtil.showShortText("资源加载发生错误");
            return;
        }

        new Binding(this)
                .bindClick(R.id.tv_cancel, this::onCancelClick)
                .bindClick(R.id.tv_publish, this::onPublishClick);

        // Starting is posted to a later main-thread message, after the web view has been attached.
        keyboardHeightProvider = new KeyboardHeightProvider(this);
        mWebView.post(() -> keyboardHeightProvider.start());
        mTvPublish = findViewById(R.id.tv_publish);
        setPublishEnable();
        mHandler = new Handler();
    }

    /**
     * Full background alpha (255) with the button enabled when the draft is publishable, half
     * alpha (128) and disabled otherwise.
     */
    private void setPublishEnable() {
        if (canPublish()) {
            mTvPublish.getBackground().setAlpha(255);
            mTvPublish.setEnabled(true);
        } else {
            mTvPublish.getBackground().setAlpha(128);
            mTvPublish.setEnabled(false);
        }
    }

    /**
     * Only checks that title and content are non-empty; the length limits are enforced when
     * publish is clicked.
     */
    private boolean canPublish() {
        return mDraftInfo != null
                && mDraftInfo.data != null
                && !TextUtils.isEmpty(mDraftInfo.data.title)
                && !TextUtils.isEmpty(mDraftInfo.data.content);
    }

    private TextView mTvPublish;

    /**
     * Reads the "hasTags" array, skipping entries that are not objects or have an empty name; a
     * missing id becomes -1. For example, [{"id":3,"name":"a"},{"name":""}] yields one tag with id
     * 3 and name "a".
     */
    private List<HashTagInfo> jsonToTagList(JSONObject jsonObject) {
        List<HashTagInfo> list = new ArrayList<>();

        if (jsonObject != null) {
            JSONArray jsonArray = jsonObject.optJSONArray("hasTags");
            if (jsonArray == null) {
                return list;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                if (jsonObject1 == null) {
                    continue;
                }
                String name = jsonObject1.optString("name", "");
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                HashTagInfo tag = new HashTagInfo();
                tag.id = jsonObject1.optInt("id", -1);
                tag.name = name;
                list.add(tag);
            }
        }

        return list;
    }

    private KeyboardHeightProvider keyboardHeightProvider;

    /**
     * The dialog is created once and reused; each call resets its selected tags and replaces the
     * dismiss listener, so the handler from the latest page call receives the selection when the
     * dialog closes.
     */
    private void onAddTagsClick(JSONObject jsonObject, CompletionHandler<ResultForJs> completeHandler) {
        if (mTagDialogFragment == null)
            mTagDialogFragment = ArticleTagDialogFragment.newInstance(7);
        mTagDialogFragment.setSelectedTags(jsonToTagList(jsonObject));
        mTagDialogFragment.setOnDismissListener(d -> completeHandler.complete(
                ResultForJs.newSuccessInstance(new SelectTagsResponse(mTagDialogFragment.getSelectTags()))));
        mTagDialogFragment.showFragment(getSupportFragmentManager());
    }

    void onCancelClick(View view) {
        StatEventBuilder.create(
                StatEventBuilder.getPage(this),
                "cancel_click"
        ).report();
        finish();
    }

    /**
     * Checks run in order: empty title (which also scrolls the editor to the top), empty content,
     * a title over 30 characters, then visible content over 500 characters; the first failure
     * shows a toast and stops.
     */
    void onPublishClick(View view) {
        if (mDraftInfo == null
                || mDraftInfo.data == null
                || TextUtils.isEmpty(mDraftInfo.data.title)) {
            ToastUtil.showShortText("故事标题不能为空");
            mWebView.scrollTo(0, 0);
            return;
        }

        if (TextUtils.isEmpty(mDraftInfo.data.content)) {
            ToastUtil.showShortText("故事正文不能为空");
            return;
        }

        // A 31-character title is rejected, while 30 passes.
        if (mDraftInfo.data.title.length() > 30) {
            ToastUtil.showShortText("故事标题字数超过限制，请删减");
            return;
        }

        // Counts visible characters only: tags, whitespace and &nbsp; are removed before
        // measuring. For example, "<p>a b&nbsp;</p>" counts as 2.
        if (mDraftInfo.data.content
                .replaceAll("<[^>]*>", "")
                .replaceAll("\\s+", "")
                .replaceAll("&nbsp;", "")
                .length() > 500) {
            ToastUtil.showShortText("故事字数超过限制，请删减");
            return;
        }

        StatEventBuilder.create(
                StatEventBuilder.getPage(this),
                "publish_click").addParam("qe_title", mDraftInfo.data.title).report();
        // Runs behind a login check; the draft is saved before publishing, and the listener is
        // registered before publish is called so the start callback is not missed.
        setDelayAction(LoginGuard.withLoginCheck(this, new DelayedAction() {
            @Override
            public void run(boolean userCanceled) {
                DraftManager.getInstance().saveDraft(mDraftInfo);
                ArticlePublishManager.getInstance().addListener(mDraftInfo.draftId, mArticlePublishListener);
                ArticlePublishManager.getInstance().publish(mDraftInfo);
            }
        }));
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    /**
     * Pending image request and its JavaScript reply: set in chooseImages, read in
     * onActivityResult for the target size, and cleared on success, failure, cancel, storage
     * denial and destroy.
     */
    private SelectPicRequest mSelectPicRequest;
    private CompletionHandler<ResultForJs> mSelectPicHandler;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOOSE) {
            if (resultCode == RESULT_OK) {
                // Compression runs on the io scheduler and its result is delivered on the main
                // thread, where the reply and draft updates happen.
                List pictures = Matisse.obtainPathResult(data);
                // Compressed images are written to an "img" directory inside this draft's storage
                // directory.
                File outputFile = new File(DraftStorage.getInstance().getDraftDir(mDraftInfo.draftId), "img");
                AppLogger.info("format pictures before callback chooseImage complete handler.");
                Observable.fromCallable((Callable<List<PictureDesc>>) () ->
                        new PictureCompressor()//这里将图片在本地进行格式化，并通过回调的方式通知外部
                                .compressPictures(this,
                                        pictures,
                                        mSelectPicRequest.width,
                                        mSelectPicRequest.height,
                                        IMAGE_QUALITY,
                                        outputFile.getAbsolutePath())
                ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((item) -> {
                            // The handler is answered once and then cleared, so it cannot be
                            // completed a second time.
                            if (mSelectPicHandler != null) {
                                AppLogger.info("callback chooseImage completeHandler,size:%d", item.size());
                                mSelectPicHandler.complete(buildSelectPicResult(item));
                                mSelectPicHandler = null;
                            } else {
                                AppLogger.warn("chooseImage completeHandler is null when formatter done.");
                                Preconditions.check(false);
                            }
                            mSelectPicRequest = null;
                            // Records each compressed image's path in the draft, skipping
                            // duplicates, then saves the draft in doFinally once all paths are
                            // added.
                            if (mDraftInfo.imageLocalPathList == null) {
                                mDraftInfo.imageLocalPathList = new ArrayList<>();
                            }
                            Observable.fromIterable(item)
                                    .map((desc) -> desc.localPath)
                                    .doFinally(() -> DraftManager.getInstance().saveDraft(mDraftInfo))
                                    .forEach((path) -> {
                                        if (!mDraftInfo.imageLocalPathList.contains(path)) {
                                            mDraftInfo.imageLocalPathList.add(path);
                                        }
                                    });
                        }, (e) -> {
                            // On a compression error the page receives a result with code 1 and no
                            // data.
                            AppLogger.warn("format pictures failed before callback chooseImage complete handler.");
                            if (mSelectPicHandler != null) {
                                mSelectPicHandler.complete(buildSelectPicResult(null));
                            }
                            mSelectPicHandler = null;
                            mSelectPicRequest = null;
                        });
            } else {
                // On cancel the pending state is cleared without completing the handler.
                AppLogger.info("user cancel chooseImage");
                mSelectPicHandler = null;
                mSelectPicRequest = null;
            }
        }
    }

    /**
     * js call the method to choose images
     */
    private void chooseImages(SelectPicRequest requestInfo, CompletionHandler<ResultForJs> completeHandler) {
        if (requestInfo == null || completeHandler == null) {
            Preconditions.check(false, "Invalid picture selection args");
            return;
        }

        mSelectPicRequest = requestInfo;
        // A non-positive width or height from the page falls back to the screen size.
        if (mSelectPicRequest.width <= 0) {
            mSelectPicRequest.width = ScreenUtils.getScreenWidth();
        }
        if (mSelectPicRequest.height <= 0) {
            mSelectPicRequest.height = ScreenUtils.getScreenHeight();
        }
        mSelectPicHandler = completeHandler;
        // The outcome arrives through onRequestPermissionsResult, which hands it to
        // onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.requestPermissions(this,
                getString(R.string.perm_request_choose_image_permissions_tips),
                CHOOSE_IMG_PERMISSIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA
        );
    }

    private ResultForJs<List<PictureDesc>> buildSelectPicResult(List<PictureDesc> paths) {
        ResultForJs<List<PictureDesc>> response = new ResultForJs<>();
        if (CollectionUtil.isEmpty(paths)) {
            response.code = 1;
        } else {
            response.code = 200;
            for (PictureDesc desc : paths) {
                desc.localPath = "file://" + desc.localPath;
            }
            response.data = paths;
        }
        return response;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Storage permission is required to open the picker; camera permission is optional and
        // only enables capture below.
        if (CHOOSE_IMG_PERMISSIONS != requestCode)
            return;
        if (!perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }

        // Images only, with numbered selection and at most 9 pictures.
        SelectionCreator selectionCreator = Matisse.from(this)
                .choose(MimeType.ofImage())//选择什么图片类型
                .showSingleMediaType(true)
                .countable(true)
                .maxSelectable(9);

        // In-picker camera capture is offered only when camera permission was granted, using the
        // package name plus ".provider" as the authority.
        if (perms.contains(Manifest.permission.CAMERA)) {
            selectionCreator.capture(true)
                    .captureStrategy(new com.zhihu.matisse.internal.entity.CaptureStrategy(
                            false,
                            (this.getPackageName() + ".provider"))
                    );
        }
        // Grid cells target a quarter of the screen width.
        selectionCreator.gridExpectedSize(ScreenUtils.getScreenWidth() / 4)
                .restrictOrientation(-1)
                .thumbnailScale(0.85f)
                .imageEngine(new com.weltezo.android.glide.GlideImageEngine())
                .theme(R.style.PicSelectorStyle)
                .forResult(REQUEST_CODE_CHOOSE);//请求码
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Pending state is answered and cleared when storage permission appears in the denied list.
        if (perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (mSelectPicHandler != null) {
                mSelectPicHandler.complete(buildSelectPicResult(null));
            }
            mSelectPicHandler = null;
            mSelectPicRequest = null;
        }
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Only a hidden keyboard (height 0 or less) is reported to the page, through the
        // "keyboardHidden" handler; height increases are not forwarded.
        if (height <= 0) {
            mWebView.callHandler("keyboardHidden", (Object[]) null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer is attached only between onResume and onPause, so keyboard changes are not
        // delivered while the screen is in the background.
        keyboardHeightProvider.setKeyboardHeightObserver(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardHeightProvider.setKeyboardHeightObserver(this);
    }

    @Override
    protected void onDestroy() {
        // Clears pending image state, drops any queued button update, and detaches the web view
        // from its parent before destroying it.
        mSelectPicHandler = null;
        mSelectPicRequest = null;
        mHandler.removeCallbacks(changePublishBtnStateRunnable);

        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.destroy();
        super.onDestroy();
        keyboardHeightProvider.close();
        ArticlePublishManager.getInstance().removeListener(mDraftInfo.draftId, mArticlePublishListener);
    }
}
