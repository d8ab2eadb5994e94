/*
 * Shows a user's published content as a paged list, fetched from the user publish-list API through
 * a lazily built ListPageModel. When the viewed user is the signed-in user, each refresh puts
 * unfinished uploads from ArticlePublishManager ahead of the server rows. An UploadListener,
 * registered in the constructor and removed in onDestroy, keeps those rows current: it inserts
 * rows for new uploads, patches their state and progress, and swaps in the published item on
 * success. Deleting calls a per-type API and removes the row on success, and question and vote
 * publish events prepend the new item. setUserId must be called before the first page loads,
 * because loadPage reads mUserId only when the request is made.
 */
package com.draratro.android.module.user.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.edit.listener.EmptyArticlePublishListener;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.ArticlePublishInfo;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.vote.event.VoteInfoHolder;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.question.model.QuestionInfoHolder;
import com.draratro.android.stat.Stat;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人页面 文章列表。
 * <p>如果是用户自己，文章列表的接口数据需要顺序插入正在上传的文章数据</p>
 */
public class UserArticleListViewModel extends ArticleListViewModel {

    /** 在列表最前面插入发布文章 */
    public static final String VM_EVENT_INSERT_PUBLISH_ITEM = "vm_event_insert_publish_item";

    public static final String VM_EVENT_DELETE_ARTICLE = "vm_event_delete_article";

    public static final String VIEW_EVENT_LONG_CLICK_ITEM = "view_event_long_click_item";

    /** 上传过程中的状态 */
    public static final String KEY_UPLOADING_STATE = "key_uploading_state";

    /** 上传过程中的进度 */
    public static final String KEY_UPLOADING_PROGRESS = "key_uploading_progress";

    /** 上传失败，重新上传 */
    public static final String VIEW_EVENT_RETRY = "view_event_retry";

    /**
     * Created on the first model() call and reused afterwards, so paging state survives repeated
     * calls.
     */
    private ListPageModel<ContentItem> mModel;

    /**
     * Stays 0 until setUserId is called; loadPage and isHostUser read it at call time.
     */
    private long mUserId;

    private String mPageName;

    /**
     * The same instance is passed to addListener and to removeListener, so the removal in
     * onDestroy detaches exactly the listener that was registered.
     */
    private UploadListener mPublishListener = new UploadListener();

    public UserArticleListViewModel(Application application) {
        super(application);
        // Registered for the whole life of the view model, so upload callbacks arrive even before
        // the first page loads; onDestroy undoes this.
        ArticlePublishManager.getInstance().addListener(mPublishListener);
    }

    @Override
    protected ListPageModel<ContentItem> model() {
        // The anonymous model is bound to this view model and reads mUserId on every request, so a
        // later setUserId still affects the next page.
        if (mModel == null) {
            mModel = new ListPageModel<ContentItem>() {
                @Override
                protected Observable<ListData<ContentItem>> loadPage(int page, int pageSize) {
                    // extractData unwraps the response into ListData, and subscribeOn moves the
                    // network call onto the io scheduler.
                    return ApiClient.getInstance()
                                    .getApiService()
                                    .getUserPublishList(mUserId, page, pageSize)
                                    .compose(ResponseTransformers.extractData())
                                    .subscribeOn(Schedulers.io());
                }
            };
        }
        return mModel;
    }

    @Override
    public String pageName() {
        return mPageName;
    }

    public void setUserId(long userId) {
        mUserId = userId;
    }

    public void setPageName(String pageName) {
        mPageName = pageName;
    }

    @Override
    protected void registerViewEventHandlers() {
        super.registerViewEventHandlers();

        // Only rows that still carry publishInfo (uploads not yet finished) can be retried;
        // published rows and null items are ignored.
        bindListItemViewEventHandler(VIEW_EVENT_RETRY,
            (ListItemViewEventHandler<ContentItem>) (eventName, position, item, extra1, extra2) -> {
                if (item == null || item.publishInfo == null) {
                    return;
                }
                ArticlePublishManager.getInstance().retry(item.publishInfo);
            });
    }

    private class UploadListener extends EmptyArticlePublishListener {
        @Override
        public void onStart(ArticlePublishInfo articlePublishInfo) {
            super.onStart(articlePublishInfo);
            AppLogger.debug("onStart articlePublishInfo = %s", articlePublishInfo);
            // 存在上传过的条目
            int uploadingIndex = getUploadingIndex(articlePublishInfo);
            // A negative index means the upload has no row yet, so on the own page one is
            // prepended and the view is notified. A row already present only has its state reset
            // to 0.
            if (uploadingIndex < 0) {
                // On another user's page a new upload gets no row, because that list shows only
                // server data.
                if (!isHostUser()) {
                    return;
                }
                insertUploadingItem(articlePublishInfo);
                fireEvent(VM_EVENT_INSERT_PUBLISH_ITEM);
            } else {
                updateUploadingState(uploadingIndex,
                    0);
            }
        }

        @Override
        public void onProgress(ArticlePublishInfo articlePublishInfo) {
            super.onProgress(articlePublishInfo);
            AppLogger.debug("onProgress articlePublishInfo = %s", articlePublishInfo);
            // When no row matches, the index is -1 and updateUploadingProgress does nothing.
            int uploadingIndex = getUploadingIndex(articlePublishInfo);
            updateUploadingProgress(uploadingIndex);
        }

        @Override
        public void onSuccess(ArticlePublishInfo articlePublishInfo, Object baseArticleInfo) {
            // The cast throws ClassCastException if the manager passes anything other than a
            // BaseArticleInfo.
            handleSuccess(articlePublishInfo, (BaseArticleInfo) baseArticleInfo);
        }

        public void handleSuccess(ArticlePublishInfo articlePublishInfo,
            BaseArticleInfo articleInfo) {
            super.onSuccess(articlePublishInfo, articleInfo);
            AppLogger.debug("onSuccess articlePublishInfo = %s", articlePublishInfo);
            int uploadingIndex = getUploadingIndex(articlePublishInfo);
            // Replaces the upload row at the same position with an item built from the published
            // article, so the list does not shift.
            updateUploadingItem(uploadingIndex,
                ContentItem.createContentItem(articleInfo));
        }

        @Override
        public void onFailure(ArticlePublishInfo articlePublishInfo, int code, String msg) {
            super.onFailure(articlePublishInfo, code, msg);
            AppLogger.debug(
                "onFailure code = %d,msg = %s,articlePublishInfo =%s",
                code,
                msg,
                articlePublishInfo);

            int uploadingIndex = getUploadingIndex(articlePublishInfo);

            // Marks the row with state 7; a later VIEW_EVENT_RETRY hands that row's publishInfo
            // back to the manager.
            updateUploadingState(uploadingIndex,
                7);
        }
    }

    @Override
    protected void onRefreshList(List<ContentItem> data) {
        // The uploads must be added before super.onRefreshList so they are bound together with the
        // server rows. For example, 2 unfinished uploads and a 20-item page give 22 rows, with the
        // uploads at positions 0 and 1.
        if (UserManager.getInstance().isUserIdCurrent(mUserId)) {
            List<ContentItem> uploadingList = loadUploadingList();
            AppLogger.debug("uploadingList = %s", uploadingList);
            data.addAll(0, uploadingList);
        }
        super.onRefreshList(data);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        ArticlePublishManager.getInstance().removeListener(mPublishListener);
    }

    /**
     * Builds one row per unfinished upload and drops any info for which createContentItem returns
     * null; when no upload is unfinished, the result is an empty list.
     */
    public List<ContentItem> loadUploadingList() {
        List<ArticlePublishInfo> articlePublishInfos =
            ArticlePublishManager.getInstance().getUnfinishedPublishInfos();
        List<ContentItem> publishArticleItems = new ArrayList<>();
        for (ArticlePublishInfo info : articlePublishInfos) {
            ContentItem item = ContentItem.createContentItem(info);
            if (item == null) {
                continue;
            }
            publishArticleItems.add(item);
        }
        return publishArticleItems;
    }

    /**
     * 获取上传文章的 index
     */
    public int getUploadingIndex(ArticlePublishInfo articlePublishInfo) {

        // Returns -1 for a null info or a null id, and every caller treats -1 as "no row to
        // touch".
        if (articlePublishInfo == null || articlePublishInfo.id == null) {
            return -1;
        }

        // A linear scan by id that skips rows without publishInfo and returns the first match, so
        // after a refresh the row is found wherever it now sits.
        int listSize = getDataList().size();
        for (int i = 0; i < listSize; i++) {
            ContentItem item = getData(i);
            if (item.publishInfo != null && articlePublishInfo.id.equals(item.publishInfo.id)) {
                return i;
            }
        }
        return -1;
    }

    private void updateUploadingState(int uploadingIndex, int state) {
        if (uploadingIndex < 0) {
            return;
        }
        // A single-row partial update: the updater writes the new state into the row's publishInfo
        // and returns it as the KEY_UPLOADING_STATE value, so the whole list is not rebound.
        setBindingValue("dataList",
            UpdateSingle.createUpdater(uploadingIndex, KEY_UPLOADING_STATE, (ContentItem item) -> {
                item.publishInfo.state = state;
                return state;
            }));
    }

    private void updateUploadingProgress(int uploadingIndex) {
        if (uploadingIndex < 0) {
            return;
        }
        setBindingValue("dataList",
            UpdateSingle.createUpdater(uploadingIndex, KEY_UPLOADING_PROGRESS, (ContentItem item) -> {
                // The progress comes from the row's own publishInfo, not from the callback
                // argument.
                return item.publishInfo.currentProgress;
            }));
    }

    private void updateUploadingItem(int uploadingIndex, ContentItem contentItem) {
        if (uploadingIndex < 0 || contentItem == null) {
            return;
        }
        // createValueAt replaces the element at that index instead of inserting a new one.
        setBindingValue("dataList", UpdateSingle.createValueAt(uploadingIndex, contentItem));
    }

    private void insertUploadingItem(ArticlePublishInfo articlePublishInfo) {
        ContentItem contentItem = ContentItem.createContentItem(articlePublishInfo);
        AppLogger.debug("insertUploadingItem " + contentItem);
        if (contentItem == null) {
            return;
        }
        // Prepending puts the new upload at index 0, the same place onRefreshList puts uploads.
        setBindingValue("dataList", PrependSingle.create(contentItem));
    }

    @Override
    protected void deleteContentItem(int index) {
        super.deleteContentItem(index);
        // If the last row was removed and more pages exist, refresh reloads from the server; if
        // nothing more exists, the no-data state is shown; a non-empty list is left as it is.
        if (model().hasMoreData() && isListEmpty()) {
            refresh();
        } else if (isListEmpty()) {
            setLoadingState(ListPageViewModel.State.STATE_NO_DATA);
        }
    }

    public boolean isHostUser() {
        return UserManager.getInstance().isUserIdCurrent(mUserId);
    }

    public boolean canDelete(ContentItem contentItem) {
        // Articles are deletable only once published (articleInfo set and publishInfo null); audio
        // items only when publishInfo is null; any other type unless its contentType is 10.
        if (contentItem instanceof ArticleContentItem) {
            ArticleContentItem articleContentItem = ((ArticleContentItem) contentItem);
            return articleContentItem.articleInfo != null
                && articleContentItem.publishInfo == null;
        } else if (contentItem instanceof AudioArticleContentItem) {
            final AudioArticleContentItem audioContentItem = (AudioArticleContentItem) contentItem;
            return audioContentItem.publishInfo == null;
        } else {
            return contentItem.contentType != 10;
        }
    }

    public void deleteItem(ContentItem content) {
        AppLogger.debug("deleteItem index  = " + indexOf(content));

        Observable<Response> observable = null;
        // Only content types 7, 9, 11 and 13 have a delete endpoint; for any other type observable
        // stays null and no request is sent.
        switch (content.contentType) {
            case 7:
                observable = ApiClient.getInstance()
                                      .getApiService()
                                      .deleteArticle(content.postId());
                break;
            case 9:
                observable = ApiClient.getInstance()
                                      .getApiService()
                                      .deleteQuestion(content.postId());
                break;
            case 11:
                observable = ApiClient.getInstance()
                                      .getApiService()
                                      .deleteVote(content.postId());
                break;
            case 13:
                observable = ApiClient.getInstance()
                                      .getApiService()
                                      .deleteAudioArticle(
                                          content.postId());
                break;
        }
        if (observable == null) {
            return;
        }
        // checkSuccess turns a failed response into an error, and observeOn delivers both outcomes
        // on the main thread, where the list is changed.
        observable.subscribeOn(Schedulers.io())
                  .compose(ResponseTransformers.checkSuccess())
                  .observeOn(
                      AndroidSchedulers.mainThread())
                  .subscribe(createDeleteObserver(content));
    }

    //删除接口回调
    private Observer<Response> createDeleteObserver(ContentItem content) {
        return new Observer<Response>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Response response) {
                // The index is looked up again when the response arrives, because uploads or other
                // deletes may have shifted the row while the request was running.
                deleteContentItem(indexOf(content));
            }

            @Override
            public void onError(Throwable e) {
                // On failure the row stays in the list; the stack trace is logged and a short
                // toast is shown.
                AppLogger.error(Log.getStackTraceString(e));
                ToastUtil.showShortText("删除失败");
            }

            @Override
            public void onComplete() {

            }
        };
    }

    public void clickEditStat() {
        // pageName() returns mPageName, which is null until setPageName is called.
        Stat.controlHit(pageName(), "post_edit").send2();
    }

    public String getContentItemType(ContentItem item) {
        // Types 7 and 13 share one label, and any unlisted type gets the empty string.
        String type = "";
        if (item.contentType == 7
            || item.contentType == 13) {
            type = "故事";
        } else if (item.contentType == 9) {
            type = "问答";
        } else if (item.contentType == 11) {
            type = "投票";
        }
        return type;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionPublishSuccess(QuestionInfoHolder questionInfoHolder) {
        // ThreadMode.MAIN delivers this on the main thread, where list updates happen; the new
        // question is prepended like an upload, and the insert event lets the view react.
        setBindingValue("dataList",
            PrependSingle.create(ContentItem.createContentItem(questionInfoHolder.info)));
        fireEvent(VM_EVENT_INSERT_PUBLISH_ITEM);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVotePublishSuccess(VoteInfoHolder voteInfoHolder) {
        // Handled the same way as a published question, but with the vote's info.
        setBindingValue("dataList",
            PrependSingle.create(ContentItem.createContentItem(voteInfoHolder.info)));
        fireEvent(VM_EVENT_INSERT_PUBLISH_ITEM);
    }
}
