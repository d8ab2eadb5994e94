/*
 * Drives a vote detail page: it holds the vote id and cached VoteInfo, loads the vote detail
 * together with the first comment page, and publishes author, counts and time as binding values
 * plus events for the view. init or onPageSelected must set the id before the list model loads; an
 * id of zero or less yields an empty comment list. Comment likes, replies and new comments update
 * "dataList" incrementally and keep the comment count binding in step. It also handles reporting,
 * sharing and read-time stats, and tracks its own subscriptions in a list that onCleared disposes.
 */
package com.draratro.android.module.vote.viewmodel;

import android.app.Application;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareInfoFactory;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.report.ReportService;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.exception.ResourceNotFoundException;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.manager.ContentLoader;
import com.draratro.android.module.vote.model.VoteRepository;
import com.draratro.android.module.vote.pojo.VoteComment;
import com.draratro.android.module.vote.pojo.VoteInfo;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.slidelist.BaseDetailViewModel;
import com.draratro.android.stat.Stat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Comment rows call back here through CommentAction, and the comment publisher reports its results
 * through Callback.
 */
public class VoteDetailViewModel extends BaseDetailViewModel<VoteComment> implements CommentModel.CommentAction, PublishCommentViewModel.Callback {

    /**
     * 绑定：用户id
     */
    public static final String KEY_USER_ID = "k_user_id";

    /**
     * 绑定：用户关注状态
     */
    public static final String KEY_FOLLOW_STATUS = "k_follow_status";

    /**
     * 绑定：子评论列表
     */
    public static final String KEY_SUB_COMMENT_LIST = "k_sub_comment_list";

    /**
     * 绑定：评论数量
     */
    public static final String KEY_COMMENT_COUNT = "k_comment_count";

    /**
     * 绑定：分享数量
     */
    public static final String KEY_SHARE_COUNT = "k_share_count";

    /**
     * 绑定：头像
     */
    public static final String KEY_AVATAR = "k_avatar";

    /**
     * 绑定：昵称
     */
    public static final String KEY_NICKNAME = "k_nickname";

    /**
     * 绑定：发表时间
     */
    public static final String KEY_TIME = "k_time";


    /**
     * Binding key for the vote's tag list, set only by init(VoteInfo).
     */
    public static final String TAG_DATA = "tag_data";

    /**
     * 绑定：关注状态
     */
    public static final String BINDING_KEY_FOLLOW_STATUS = "k_follow_status";

    /**
     * 视图模型事件：评论列表加载成功
     * 参数：(Boolean) 是否有评论
     */
    public static final String VME_COMMENT_LIST_LOADED = "vme_comment_list_loaded";

    /**
     * 视图模型事件：评论列表加载失败
     */
    public static final String VME_FAILED_TO_LOAD_COMMENT_LIST = "vme_failed_to_load_comment_list";
    /**
     * 视图模型事件：准备回复评论
     */
    public static final String VME_REPLY_COMMENT = "vme_reply_comment";
    /**
     * 视图模型事件：导航到用户信息页面
     */
    public static final String VME_NAV_TO_USER_PAGE = "vme_nav_to_user_page";
    /**
     * 视图模型事件：操作的结果
     */
    public static final String VME_OPERATION_RESULT = "vme_operation_result";
    /**
     * 视图模型事件： 准备举报评论
     */
    public static final String VME_PREPARE_TO_REPORT_COMMENT = "vme_prepare_to_report_comment";
    /**
     * 视图模型事件： 评论提交失败，参数是评论数据
     */
    public static final String VME_PUBLISH_COMMENT_FAILED = "vme_pub_comment_failed";
    /**
     * 视图模型事件： 评论提交成功
     */
    public static final String VME_PUBLISH_COMMENT_SUCCEEDED = "vme_pub_comment_finished";
    /**
     * Fired with the VoteInfo each time the detail consumer applies a vote's data to the bindings.
     */
    public static final String VME_VOTE_DETAIL_LOADED = "vme_vote_detail_loaded";
    public static final String VM_EVENT_LOAD_DATA_FAILURE = "vm_event_load_data_failure";
    /**
     * Fired with the VoteInfo by init(VoteInfo).
     */
    public static final String VM_EVENT_LOAD_DATA_SUCCESS = "vm_event_load_data_success";
    public static final String VM_EVENT_OPERATION_RESULT = "vm_event_operation_result";
    private VoteRepository mModel;
    /**
     * Holds the report and comment-refresh subscriptions until onCleared disposes them.
     */
    private List<Disposable> mDisposableList;
    /**
     * Cached vote; when set, a first-page load reuses it instead of fetching. onPageSelected
     * clears it when the post id changes.
     */
    private VoteInfo mVoteInfo;
    /**
     * Created lazily by model(); onPublishCommentSucceeded uses it directly, so model() must have
     * run before a comment is published.
     */
    private ListPageModel<VoteComment> mCommentListPageModel;
    private long mVoteId;
    /**
     * Taken at construction; onRefreshList reports load time relative to it, not to page
     * selection.
     */
    private long mEnterPageTs;

    /**
     * 本页开始阅读的时间
     */
    private long mStartReadTs;

    /**
     * Set when fetching the vote fails with ResourceNotFoundException, and reset when a different
     * post is selected.
     */
    private boolean isVoteDetailDeleted;

    public VoteDetailViewModel(@NonNull Application application) {
        super(application);
        mModel = new VoteRepository();
        mDisposableList = new ArrayList<>();
        mEnterPageTs = SystemClock.elapsedRealtime();
    }

    @NotNull
    private Consumer<VoteInfo> createVoteDetailConsumer() {
        // Dereferences voteInfo.userInfo, so a vote without author info fails here and the
        // first-page load fails with it.
        return voteInfo -> {
            mVoteInfo = voteInfo;
            setBindingValue(KEY_USER_ID, voteInfo.userInfo.userId);
            setBindingValue(KEY_FOLLOW_STATUS, voteInfo.userInfo.followStatus);
            setBindingValue(KEY_COMMENT_COUNT, voteInfo.commentCount);
            setBindingValue(KEY_SHARE_COUNT, voteInfo.shareCount);
            setBindingValue(KEY_AVATAR, voteInfo.userInfo);
            setBindingValue(KEY_NICKNAME, voteInfo.userInfo.nickName);
            setBindingValue(KEY_TIME, TimeFormatUtil.formatRelativeTime(voteInfo.createTime));
            fireEvent(VME_VOTE_DETAIL_LOADED, voteInfo);
        };
    }


    /**
     * Returns the same page model on every call; its loadPage fetches comments and, for page 1
     * only, the vote detail as well.
     */
    @Override
    protected ListPageModel<VoteComment> model() {
        if (mCommentListPageModel == null) {
            mCommentListPageModel = new ListPageModel<VoteComment>() {

                @Override
                protected Observable<ListData<VoteComment>> loadPage(int page, int size) {
                    Observable<ListData<VoteComment>> listObservable;
                    // With no valid id, an empty ListData with a non-null header and empty list is
                    // emitted, so the comment count works out to 0.
                    if (mVoteId > 0) {
                        listObservable = ApiClient
                                .getInstance()
                                .getApiService()
                                .getVoteCommentList(11, mVoteId, 0, page, size)
                                .subscribeOn(Schedulers.io())
                                .compose(ResponseTransformers.extractData());
                    } else {
                        ListData<VoteComment> emptyListData = new ListData<>();
                        emptyListData.header = new ListData.ListHeader();
                        emptyListData.list = Collections.emptyList();
                        listObservable = Observable.just(emptyListData);
                    }
                    // Pages after the first carry only comments and skip the success and failure
                    // notifications below.
                    if (page > 1) {
                        return listObservable;
                    }
                    Consumer<VoteInfo> consumer = createVoteDetailConsumer();


                    Observable<?> voteObservable;
                    if (mVoteInfo != null) {
                        // A cached vote is pushed through the same consumer, so bindings and the
                        // detail-loaded event refresh without a network call.
                        voteObservable = Observable.just(mVoteInfo).doOnNext(consumer);
                    } else {
                        // The fetch result is consumed on the main thread; a not-found error flags
                        // the vote as deleted and still propagates as an error.
                        voteObservable = mModel.fetchVote(mVoteId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .compose(ResponseTransformers.extractData())
                                .doOnNext(consumer).doOnError((Consumer<Throwable>) this::markDeletedOnNotFound);
                    }
                    // 合并投票详情与评论列表，只把评论列表向下传递
                    return Observable.concatArray(new ObservableSource[]{voteObservable, listObservable})
                            .filter((Predicate<Object>) this::isListData)
                            .flatMap((Function<Object, Observable>) this::toListDataObservable)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(listData -> onListLoaded(page, (ListData<VoteComment>) listData))
                            .doOnError((Consumer<Throwable>) error -> onListLoadFailed(page, error));
                }

                private void markDeletedOnNotFound(Throwable error) throws Exception {
                    if (error instanceof ResourceNotFoundException) {
                        isVoteDetailDeleted = true;
                    }
                }

                private boolean isListData(Object o) throws Exception {
                    return o instanceof ListData;
                }

                private Observable toListDataObservable(Object o) throws Exception {
                    return Observable.just((ListData) o);
                }

                // Only page 1 updates the comment count and fires the has-comments event; later
                // pages are left to the base list handling.
                private void onListLoaded(int page, ListData<VoteComment> listData) throws Exception {
                    if (page == 1) {
                        postSafe(() -> notifyCommentListLoaded(listData));
                    }
                }

                // A first-page failure, including a failed vote fetch, fires
                // VME_FAILED_TO_LOAD_COMMENT_LIST; failures on later pages fire nothing here.
                private void onListLoadFailed(int page, Throwable error) throws Exception {
                    if (page == 1) {
                        postSafe(this::notifyLoadFailed);
                    }
                }


                /**
                 * 通知评论列表信息加载成功
                 */
                private void notifyCommentListLoaded(ListData<VoteComment> listData) {
                    notifyGetCommentListInfo(listData);
                }

                private void notifyLoadFailed() {
                    fireEvent(VME_FAILED_TO_LOAD_COMMENT_LIST);
                }

            };
        }
        return mCommentListPageModel;
    }

    @Override
    protected void onRefreshList(List<VoteComment> list) {
        super.onRefreshList(list);
        long currentTs = SystemClock.elapsedRealtime();
        // Milliseconds since construction: built at 1000 and refreshed at 1600 reports 600.
        long duration = currentTs - mEnterPageTs;
        Stat.performHit("vote_detail", "load_page")
                .longProperty("qe_post_id", getVoteId())
                .longProperty("qe_ts", duration)
                .send2();
    }

    /**
     * Does nothing until a vote is cached, so the count binding is never set without a vote.
     */
    private void updateCommentCount(int commentCount) {
        if (mVoteInfo != null) {
            mVoteInfo.commentCount = commentCount;
            setBindingValue(KEY_COMMENT_COUNT, commentCount);
        }
    }

    /**
     * Sets only the id; onPageSelected clears the cached vote and deleted flag when the id
     * changes.
     */
    public void init(long id) {
        mVoteId = id;
    }

    /**
     * Requires a non-null voteInfo; it caches it, publishes the tag list and fires the
     * load-success event, but leaves mVoteId unchanged.
     */
    public void init(VoteInfo voteInfo) {
        mVoteInfo = voteInfo;
        setBindingValue(TAG_DATA, mVoteInfo.tagList);
        fireEvent(VM_EVENT_LOAD_DATA_SUCCESS, voteInfo);
    }

    public long getVoteId() {
        return mVoteId;
    }

    public VoteInfo getVoteInfo() {
        return mVoteInfo;
    }

    public int getShareCount() {
        // Reads the bound share count and falls back to 0 when no vote has been applied yet.
        Integer count = (Integer) getValue(KEY_SHARE_COUNT);
        return count != null ? count : 0;
    }


    public void onVoteFailure() {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        resetStartTsWhenBringToTop();
    }

    /**
     * Without a cached vote there is nothing to report, so neither the read-end stat nor the
     * content-loader call runs.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (mVoteInfo == null) {
            return;
        }
        postVoteReadEnd();
        ContentLoader
                .getInstance()
                .loadContent(11, mVoteInfo.id, 0L, 0.0F);
    }

    /**
     * The report stat needs cached vote info, but the report request itself always goes out using
     * mVoteId.
     */
    public void reportVote(String reason) {
        if (mVoteInfo != null) {
            Stat.controlHit("vote_detail", "vote_report")
                    .longProperty("qe_post_id", mVoteInfo.id)
                    .intProperty("qe_type", 11)
                    .send2();
        }
        report(11, mVoteId, reason);
    }

    public void reportComment(long commentId, String reason) {
        // Same request as reportVote, but passes 8 as the content type and the comment id instead
        // of the vote id.
        report(8, commentId, reason);
    }

    private void report(int contentType, long id, String reason) {
        // Shows a success or failure toast; the disposable is kept so onCleared can cancel a
        // request still in flight.
        Disposable disposable = new ReportService()
                .buildReportRequest(id, contentType, reason)
                .subscribe((Consumer<Response>) response -> ToastUtil.showShortText("举报成功"),
                        error -> ToastUtil.showShortText("出错了，请稍后重试"));
        mDisposableList.add(disposable);
    }

    public void updateVoteInfo(VoteInfo voteInfo) {
        mVoteInfo = voteInfo;
    }

    /**
     * False when nobody is logged in or no vote with author info is cached; otherwise compares the
     * user ids.
     */
    public boolean isMe() {
        User user = UserManager.getInstance().getUser();
        if (user == null) {
            return false;
        }
        if (mVoteInfo == null || mVoteInfo.userInfo == null) {
            return false;
        }
        return user.userId == mVoteInfo.userInfo.userId;
    }

    /**
     * Null until a vote has been cached.
     */
    public ShareInfo createVoteShareInfo() {
        if (mVoteInfo != null) {
            return ShareInfoFactory.fromVote(mVoteInfo);
        }
        return null;
    }

    public void onShareClick() {
        if (mVoteInfo != null) {
            Stat.controlHit("vote_detail", "vote_share")
                    .longProperty("qe_post_id", mVoteInfo.id)
                    .intProperty("qe_type", 11)
                    .send2();
        }
    }

    public void onHeaderClick() {
        if (mVoteInfo != null) {
            Navigator.openUser(AppGlobals.getAppContext(), mVoteInfo.userInfo);
        }
    }

    /**
     * Called from onStart, so each time the page comes back to the front a new reading interval
     * starts.
     */
    public void resetStartTsWhenBringToTop() {
        mStartReadTs = SystemClock.elapsedRealtime();
    }

    public void postVoteReadEnd() {
        // Skips the stat when no interval has started or the vote id is not positive; started at
        // 5000 and ended at 65000 reports 60000ms.
        if (mStartReadTs > 0 && mVoteInfo != null && mVoteInfo.id > 0) {
            long current = SystemClock.elapsedRealtime();
            long duration = current - mStartReadTs;
            Stat.customHit("vote_detail", "read_end")
                    .longProperty("qe_post_id", mVoteInfo.id)
                    .longProperty("qe_post_ts", duration)
                    .intProperty("qe_type", 11)
                    .send2();
        }
    }

    public void onVoteSuccess(VoteInfo voteInfo) {
        // Only a vote whose id matches this page reloads its comments.
        if (voteInfo != null && voteInfo.id == mVoteId) {
            refreshCommentList();
        }
    }

    private void refreshCommentList() {
        // Reloads the first 10 comments and replaces the whole "dataList"; a failed request leaves
        // the current list untouched.
        Disposable disposable = ApiClient
                .getInstance()
                .getApiService()
                .getVoteCommentList(11, mVoteId, 0, 1, 10)
                .subscribeOn(Schedulers.io())
                .compose(ResponseTransformers.extractData())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    notifyGetCommentListInfo(data);
                    setBindingValue("dataList", data.list);
                }, error -> {
                });
        mDisposableList.add(disposable);
    }

    private void notifyGetCommentListInfo(ListData<VoteComment> data) {
        // The count is the larger of the header total and the list size: total 3 with 5 listed
        // comments gives 5.
        int count = data.header != null ? data.header.total : 0;
        if (data != null && data.list != null) {
            count = Math.max(count, data.list.size());
        }
        updateCommentCount(count);
        boolean hasComment = count > 0;
        // The event is posted rather than fired inline, and carries whether the count is above
        // zero.
        postSafe(() -> fireEvent(VME_COMMENT_LIST_LOADED, hasComment));
    }


    @Override
    public void onCleared() {
        // Disposes every tracked subscription before clearing the list, so no callback runs on a
        // cleared view model.
        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
        mDisposableList.clear();
        super.onCleared();
    }

    @Override
    public void onLikeComment(Comment comment, int position, Comment needUpdateComment) {
        // A position of -1 means needUpdateComment is not a top-level item, so position indexes
        // the top-level list; otherwise position indexes that parent's sub-comment list.
        int parentPosition = getParentCommentPosition(needUpdateComment);
        if (parentPosition != -1) {
            //更新子评论
            setBindingValue("dataList", UpdateSingle.createUpdater(parentPosition, KEY_SUB_COMMENT_LIST, value -> UpdateSingle.createValueAt(position, comment)));
        } else {
            setBindingValue("dataList", UpdateSingle.createValueAt(position, comment));
        }
    }

    private int getParentCommentPosition(Comment parentComment) {
        List<Comment> commentList = (List<Comment>) getBindingValue("dataList");
        // Finds the parent by indexOf, which relies on Comment equality; returns -1 when the list
        // is unbound or the comment is absent.
        return commentList != null ? commentList.indexOf(parentComment) : -1;
    }

    @Override
    public void onPrepareToReplyToComment(Comment object, int sourcePosition, Comment replyComment) {
        // Carries the vote id, the target comment's id and author nickname, its list position and
        // the reply target into the reply editor.
        fireEvent(VME_REPLY_COMMENT, new PublishCommentViewModel.PublishCommentData(11, mVoteId, object.id, object.fromUserInfo.nickName, sourcePosition, replyComment));
    }

    @Override
    public void onPrepareToReportComment(Comment comment) {
        fireEvent(VME_PREPARE_TO_REPORT_COMMENT, comment);
    }

    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData data, Comment newComment) {
        // A replyCommentId of -1 marks a new top-level comment; any other value is a reply, and
        // its draft is keyed by that comment id.
        if (data.replyCommentId != -1) {//回复评论成功
            Stat.HitBuilder hitBuilder = Stat.customHit("vote_detail", "comment_suc")
                    .intProperty("qe_type", 11)
                    .longProperty("qe_post_id", mVoteId)
                    .longProperty("qe_comment_id", data.replyCommentId);
            if (data.emotion != null) {
                hitBuilder.longProperty("qe_emotion_id", data.emotion.memeId);
            }
            hitBuilder.send2();
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("vote_comment", data.replyCommentId);
            if (data.replyComment != null) {
                //回复子评论，插入到所属主评论的子评论列表
                setBindingValue("dataList", UpdateSingle.createUpdater(getParentCommentPosition(data.replyComment), KEY_SUB_COMMENT_LIST, value -> InsertSingle.create(data.sourceType, newComment)));
            } else {
                //回复主评论，插入到其子评论列表最前面
                setBindingValue("dataList", UpdateSingle.createUpdater(data.sourceType, KEY_SUB_COMMENT_LIST, (Comment parentComment) -> {
                    // The parent item's own subCommentList is created if missing and gets the new
                    // reply at index 0, so the model matches the prepend sent to the view.
                    if (parentComment.subCommentList == null) {
                        parentComment.subCommentList = new ArrayList<>();
                    }
                    parentComment.subCommentList.add(0, newComment);
                    return PrependSingle.create(newComment);
                }));
            }
        } else {
            Stat.HitBuilder hitBuilder = Stat.customHit("vote_detail", "comment_suc")
                    .intProperty("qe_type", 11)
                    .longProperty("qe_post_id", mVoteId);
            if (data.emotion != null) {
                hitBuilder.longProperty("qe_emotion_id", data.emotion.memeId);
            }
            hitBuilder.send2();
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("vote", mVoteId);
            //插入主评论
            setBindingValue("dataList", PrependSingle.create(newComment));
        }
        // The count goes up by one for replies as well as top-level comments.
        incrementCommentCount();

        fireEvent(VME_PUBLISH_COMMENT_SUCCEEDED);
        // Tells the page model that one item was added outside paging.
        mCommentListPageModel.onItemAdded();
    }

    private void incrementCommentCount() {
        if (mVoteInfo != null) {
            // Increments the cached vote's count in place and binds the new value; with no cached
            // vote the count binding is left unchanged.
            int newCount = ++mVoteInfo.commentCount;
            setBindingValue(KEY_COMMENT_COUNT, newCount);
        }
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData data) {
        // The event fires even for null data; the draft is then saved under the same key that a
        // success would delete, so the text can be restored.
        fireEvent(VME_PUBLISH_COMMENT_FAILED, data);
        if (data != null) {
            if (data.replyCommentId != -1) {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("vote_comment", data.replyCommentId, data.content);
            } else {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("vote", mVoteId, data.content);
            }
        }
    }

    public boolean isVoteDetailDeleted() {
        return isVoteDetailDeleted;
    }

    @Override
    public void onPageSelected(ContentItem contentItem) {
        // The same post id keeps the loaded state. A different one replaces the id and drops the
        // cached vote info and deleted flag.
        if (mVoteId != contentItem.postId()) {
            mVoteInfo = null;
            isVoteDetailDeleted = false;
            init(contentItem.postId());
        }
    }

    @Override
    public void onPageUnselected() {

    }
}
