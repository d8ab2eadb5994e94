/*
 * Backs an article's comment list: the inner page model loads comment pages for the current
 * article and jump comment, and reports the first page's count or failure through Callback on a
 * posted task. Like toggles, reply preparation and publish results update the bound "dataList"
 * incrementally rather than reloading it, either as a whole row or inside a parent's sub-comment
 * binding. setArticleIdAndCommentId should run before loading, because page requests read the
 * article and jump ids from fields. Comment drafts are saved, deleted and loaded per current user
 * id and either article or target comment. Like subscriptions are collected and disposed when
 * bindings are cleared.
 */
package com.draratro.android.article.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;

import com.weltezo.android.manager.UserManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.CommentDraft;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.stat.StatEventBuilder;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentListViewModel extends ListPageViewModel<Comment> implements
        PublishCommentViewModel.Callback {


    /**
     * Event keys passed to fireEvent; reply and failure events carry the PublishCommentParams,
     * while the success event carries no payload.
     */
    public static final String VE_ITEM_CLICK = "ve_item_click";
    public static final String VME_REPLY_COMMENT = "vme_reply_comment";
    public static final String VME_PUBLISH_COMMENT_SUCCEEDED = "vme_pub_comment_finished";
    public static final String VME_PUBLISH_COMMENT_FAILED = "vme_pub_comment_failed";

    /**
     * Binding key of a comment's nested sub-comment list, used as the inner target of UpdateSingle
     * updaters on "dataList".
     */
    public static final String BINDING_SUB_COMMENT_LIST = "binding_sub_comment_list";

    /**
     * 进入评论回调：{@link #onLoadedFirstPageOfComments(int)} 刷新评论数
     */
    public interface Callback {

        /**
         * Called only when page 1 fails to load, and only if a callback is set.
         */
        void onFailedToLoadFirstPageOfComments();

        /**
         * The count is the larger of the header total and the size of the first page's list.
         */
        void onLoadedFirstPageOfComments(int commentCount);

        void onPublishedComment(Comment comment);
    }

    /**
     * Created lazily by model() and reused afterwards, so every page load shares the same
     * anonymous model.
     */
    private ListPageModel<Comment> mCommentListPageModel;
    private long mArticleId;
    /**
     * Sent with each page request, so the server can place the list around this comment.
     */
    private long mJumpCommentId;
    private boolean mShouldHighlightJumpComment;
    private Callback mCallback;
    /**
     * Grows by one per like request and is emptied of work only by disposing everything in
     * onClearBindings.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();

    public CommentListViewModel(Application application) {
        super(application);
    }

    /**
     * Lazy creation lets the page requests read mArticleId and mJumpCommentId at request time
     * rather than at construction.
     */
    @Override
    protected ListPageModel<Comment> model() {
        if (null == mCommentListPageModel) {
            mCommentListPageModel = new ListPageModel<Comment>() {

                @Override
                protected Observable<ListData<Comment>> loadPage(int page, int pageSize) {
                    // The request runs on the io scheduler and results arrive on the main thread;
                    // the side effects below act only for page 1, so later pages do not retrigger
                    // the count callback.
                    return ApiClient.getInstance().getApiService().getCommentList(
                            7, mArticleId, mJumpCommentId, page, pageSize
                    ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).compose(ResponseTransformers.extractData())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnNext(data -> notifyFirstPageLoaded(page, data))
                            .doOnError((Consumer<Throwable>) throwable -> handleFirstPageError(page, throwable));
                }

                // The callback is deferred through postSafe rather than called inside the stream's
                // doOnNext.
                private void notifyFirstPageLoaded(int page, ListData data) throws Exception {
                    if (page != 1 || mCallback == null) {
                        return;
                    }

                    postSafe(() -> dispatchFirstPageCount(data));
                }

                // Example: a header total of 3 with 5 items in the first page reports 5; a total
                // of 8 with 5 items reports 8.
                private void dispatchFirstPageCount(ListData data) {
                    int commentCount = data.header.total;
                    if (data != null && data.list != null) {
                        commentCount = Math.max(commentCount, data.list.size());
                    }

                    mCallback.onLoadedFirstPageOfComments(commentCount);
                }

                // An error on page 2 or later is passed on to the stream without notifying the
                // callback.
                private void handleFirstPageError(int page, Throwable throwable) throws Exception {
                    if (page != 1 || mCallback == null) {
                        return;
                    }

                    postSafe(this::notifyFirstPageFailed);
                }

                private void notifyFirstPageFailed() {
                    mCallback.onFailedToLoadFirstPageOfComments();
                }
            };
        }
        return mCommentListPageModel;
    }

    /**
     * 准备回复一条评论
     */
    public void prepareToReplyToComment(Comment comment, int index, int subIndex) {
        // Bundles the target comment id, its author's nickname and both positions, so the publish
        // flow can later put the reply back at the right spot.
        PublishCommentViewModel.PublishCommentParams params = new PublishCommentViewModel.PublishCommentParams(
                mArticleId, comment.id, comment.fromUserInfo.nickName, index, subIndex
        );
        fireEvent(VME_REPLY_COMMENT, params);
    }

    /**
     * commentIndex and subIndex locate the comment in the list; subIndex is -1 for a top-level
     * comment.
     */
    public void likeComment(boolean like, Comment comment, int commentIndex, int subIndex) {
        AppLogger.debug("like comment(%d): %b", comment.id, like);
        StatEventBuilder.action("post_detail", "comment_like").param("qe_post_id", getArticleId()).send();
        // The flag is set before the request so the UI state changes at once; the handlers below
        // settle it once the server answers.
        comment.isLiked = like ? 1 : 0;
        // 子评论时只更新其所在父评论的子评论列表
        Runnable notifier = () -> {
            if (subIndex != -1) {
                setBindingValue("dataList", UpdateSingle.createUpdater(
                        subIndex,
                        BINDING_SUB_COMMENT_LIST,
                        item -> UpdateSingle.createValueAt(commentIndex, comment)
                ));
            } else {
                setBindingValue("dataList", UpdateSingle.createValueAt(
                        commentIndex,
                        comment
                ));
            }
        };
        // On success likeNum moves by one in the chosen direction, for example 10 becomes 11 on a
        // like and 9 on an unlike.
        mDisposableList.add(ApiClient.getInstance().getApiService().likeComment(comment.id, like ? 1 : -1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    comment.isLiked = like ? 1 : 0;
                    comment.likeNum += (like ? 1 : -1);
                    postSafe(notifier::run);
                }, throwable -> {
                    // On failure the flag is set back to its previous state and the row is
                    // redrawn, leaving likeNum unchanged.
                    comment.isLiked = like ? 0 : 1;
                    postSafe(notifier::run);
                }));
    }

    /**
     * 初始化该评论列表属于哪个声音文章
     *
     * @param articleId      文章 id
     * @param jumpCommentId  想要定位的评论 id
     */
    public void setArticleIdAndCommentId(long articleId, long jumpCommentId) {
        // The old id is kept so that a call with the same article and a non-empty list leaves the
        // loaded comments alone.
        long originalArticleId = mArticleId;

        mArticleId = articleId;
        mJumpCommentId = jumpCommentId;

        List dataList = (List) getBindingValue("dataList");
        // The list is cleared when the article changes or nothing is loaded yet, but a reload
        // starts only for a positive article id, so 0 just empties the list.
        if (originalArticleId != articleId || dataList.isEmpty()) {
            setBindingValue("dataList", Collections.emptyList());
            if (articleId > 0) {
                refresh();
            }
        }
    }

    /**
     * Writes back the same list to make bindings redraw without a network reload.
     */
    public void refreshWithOriginalDataList() {
        setBindingValue("dataList", (List)getBindingValue("dataList"));
    }

    public long getArticleId() {
        return mArticleId;
    }

    /**
     * Drafts are keyed by current user plus either the replied-to comment id, or the article id
     * when replyParams is null.
     */
    public void saveCommentDraft(PublishCommentViewModel.PublishCommentParams replyParams, String content) {
        long accountId = UserManager.getInstance().getUserId();
        // Empty or null content deletes the matching draft instead of storing an empty one.
        if (TextUtils.isEmpty(content)) {
            if (replyParams != null) {
                CommentDraft.deleteOfReplyAsync(replyParams.commentId, accountId);
            } else {
                CommentDraft.deleteOfArticleAsync(getArticleId(), accountId);
            }
        } else {
            CommentDraft commentDraft;
            if (replyParams != null) {
                AppLogger.info("Save comment reply draft of : %d, content:%s", replyParams.commentId, content);
                commentDraft = CommentDraft.ofReply(accountId, replyParams.commentId, content);
            } else {
                AppLogger.info("Save article comment draft of : %d, content:%s", getArticleId(), content);
                commentDraft = CommentDraft.ofArticle(accountId, getArticleId(), content);
            }
            CommentDraft.saveCommentDraftAsync(commentDraft);
        }
    }

    /**
     * Reads the current article id at call time, so it reflects the last setArticleIdAndCommentId.
     */
    public Observable<String> loadDraftOfArticle() {
        long accountId = UserManager.getInstance().getUserId();
        return CommentDraft.loadDraftOfArticle(
                getArticleId(), accountId);
    }

    public Observable<String> loadDraftOfCommentReply(long targetCommentId) {
        long accountId = UserManager.getInstance().getUserId();
        return CommentDraft.loadDraftOfCommentReply(targetCommentId, accountId);
    }

    public long getJumpCommentId() {
        return mJumpCommentId;
    }

    /**
     * A commentId of -1 means a top-level comment on the article; any other value means a reply.
     */
    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentParams params, Comment comment) {
        if (params.commentId != -1) {
            StatEventBuilder.result("post_detail", "reply_suc").param("qe_post_id", getArticleId()).param("qe_comment_id", params.commentId).send();
            CommentDraft.deleteOfReplyAsync(params.commentId, UserManager.getInstance().getUserId());
            // A parentIndex other than -1 means the reply targeted a sub-comment, so it is
            // inserted right after that sub-comment in the parent's list; for example,
            // commentIndex 2 puts it at position 3.
            if (params.parentIndex != -1) {
                setBindingValue("dataList", UpdateSingle.createUpdater(
                        params.parentIndex,
                        BINDING_SUB_COMMENT_LIST,
                        (Comment item) -> {
                            // The model list is changed first and the matching InsertSingle then
                            // tells the binding where the item was added.
                            item.subCommentList.add(params.commentIndex + 1, comment);
                            return InsertSingle.create(params.commentIndex + 1, comment);
                        }
                ));
            } else {
                // A reply to a top-level comment goes first in that comment's sub-comment list,
                // which is created if it does not exist yet.
                setBindingValue("dataList", UpdateSingle.createUpdater(
                        params.commentIndex,
                        BINDING_SUB_COMMENT_LIST,
                        (Comment c) -> {
                            if (c.subCommentList == null) {
                                c.subCommentList = new ArrayList<>();
                            }
                            c.subCommentList.add(0, comment);
                            return PrependSingle.create(comment);
                        }
                ));
            }
        } else {
            StatEventBuilder.result("post_detail", "comment_suc").param("qe_post_id", getArticleId()).send();
            CommentDraft.deleteOfArticleAsync(getArticleId(), UserManager.getInstance().getUserId());
            // New top-level comments are prepended to the main list without a reload.
            setBindingValue("dataList", PrependSingle.create(comment));
        }

        // Listeners get the success event before the external callback runs, whether the comment
        // was a reply or a top-level one.
        fireEvent(VME_PUBLISH_COMMENT_SUCCEEDED);
        if (null != mCallback) {
            mCallback.onPublishedComment(comment);
        }
    }

    /**
     * The flag is only stored here and returned by shouldHighlightJumpComment.
     */
    public void setShouldHighlightJumpComment(boolean shouldHighlight) {
        mShouldHighlightJumpComment = shouldHighlight;
    }

    public boolean shouldHighlightJumpComment() {
        return mShouldHighlightJumpComment;
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentParams params) {
        fireEvent(VME_PUBLISH_COMMENT_FAILED, params);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected void onClearBindings() {
        // Disposes every like subscription made by this view model, so no pending response updates
        // bindings after they are cleared.
        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
    }
}
