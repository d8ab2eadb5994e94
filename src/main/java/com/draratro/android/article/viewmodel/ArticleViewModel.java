/*
 * Backs an article detail page: it tracks how far the article got through loading and rendering,
 * loads the paged comment list, keeps like, comment and share counts in view bindings, and tells
 * the view what happened through named events. The article object arrives through the
 * render-success callback or through publish events, and most later actions read and change it in
 * place. A comment total that arrives before the article is held back and applied once the article
 * renders. The constructor registers with EventBus, and onClearBindings unregisters and disposes
 * every request started here, so the instance should not be used after clearing.
 */
package com.draratro.android.article.viewmodel;

import android.app.Application;
import android.os.SystemClock;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareInfoFactory;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.event.ShareEvent;
import com.weltezo.android.report.ReportService;
import com.draratro.android.ban.BanManager;
import com.draratro.android.article.cache.ArticleWebView;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.edit.pojo.PublishArticleEvent;
import com.draratro.android.follow.FollowEvent;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.manager.ContentLoader;
import com.draratro.android.res.ResManager;
import com.draratro.android.stat.Stat;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens for article web view render results, handles comment row actions and receives comment
 * publish results, so all three paths update the same bindings and fire the same events.
 */
public class ArticleViewModel extends ListPageViewModel<Comment>
        implements ArticleWebView.RenderArticleListener, CommentModel.CommentAction, PublishCommentViewModel.Callback {

    /**
     * Binding keys the view observes; onRenderSucceeded fills them and the like, comment and share
     * handlers keep them current.
     */
    public static final String BINDING_KEY_LIKE_STATE = "k_like_state";
    public static final String BINDING_KEY_LIKE_COUNT = "k_like_count";
    public static final String BINDING_KEY_COMMENT_COUNT = "k_comment_count";
    public static final String BINDING_KEY_SHARE_COUNT = "k_share_count";

    /**
     * Event names passed to fireEvent; VME_READY_TO_SHOW_COMMENT_SECTION always carries a boolean
     * saying whether there are comments to show.
     */
    public static final String VME_LOAD_ARTICLE_SUCCEEDED = "vme_load_article_succeeded";
    public static final String VME_LOAD_ARTICLE_FAILED = "vme_load_article_failed";

    public static final String VME_PUBLISH_ARTICLE_SUCCEEDED = "vme_publish_article_succeeded";
    public static final String VME_PUBLISH_ARTICLE_STATE_CHANGED = "vme_publish_article_state_changed";

    public static final String VME_OPERATION_RESULT = "vme_operation_result";
    public static final String VME_NAV_TO_USER_PAGE = "vme_nav_to_user_page";
    public static final String VME_READY_TO_SHOW_COMMENT_SECTION = "vme_read_to_show_comment_section";

    public static final String VME_PUBLISH_COMMENT_FAILED = "vme_pub_comment_failed";
    public static final String VME_PUBLISH_COMMENT_SUCCEEDED = "vme_pub_comment_finished";
    public static final String VME_REPLY_COMMENT = "vme_reply_comment";
    public static final String VME_PREPARE_TO_REPORT_COMMENT = "vme_prepare_to_report_comment";

    public static final String VME_CHANGE_SAYING_LIKE_STATUS_START = "vme_change_saying_like_status_start";
    public static final String VME_CHANGE_SAYING_LIKE_STATUS_SUCCESS = "vme_change_saying_like_status_success";
    public static final String VME_CHANGE_SAYING_LIKE_STATUS_ERROR = "vme_change_saying_like_status_error";
    public static final String VME_SAYING_ACTION_DIALOG_DISMISS = "vme_saying_action_dialog_dismiss";

    /**
     * Source-only int constants for the article stage: onLoadArticle moves LOADING to LOAD_FAILED
     * or RENDERING, and the render callbacks move it to RENDER_SUCCEEDED or RENDER_FAILED;
     * onExitWithBlank reports whichever stage was reached.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ArticleState {
        int LOADING = 1;
        int LOAD_FAILED = 2;
        int RENDERING = 3;
        int RENDER_SUCCEEDED = 4;
        int RENDER_FAILED = 5;
    }

    /**
     * Tracks only the first comment page: it stays PENDING until page 1 succeeds or fails, and
     * later pages never change it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoadCommentListState {
        int PENDING = 1;
        int SUCCEEDED = 2;
        int FAILED = 3;
    }

    /**
     * Each subscription started here is added so onClearBindings can dispose it.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();

    /**
     * Created lazily by model() and reused for every page.
     */
    private ListPageModel<Comment> mCommentListPageModel;

    private long mArticleId;
    /**
     * Comment total that arrived before the article; onRenderSucceeded copies it into the article
     * and resets it to 0.
     */
    private int mCachedCommentCount;
    private Article mArticle;
    /**
     * Sent with every comment page request.
     */
    private long mJumpCommentId;
    private @LoadCommentListState
    int mLoadCommentListState = LoadCommentListState.PENDING;
    /**
     * Stays 0 until a render succeeds; statArticleReadEnd and resetStartTsWhenBringToTop do
     * nothing while it is 0.
     */
    private long mStartReadTs;
    private String mArticleFrom;
    private boolean mFirstViewDrawed;
    /**
     * Blocks a second likeArticle call while one like request is in flight.
     */
    private boolean mHasPendingLikeAction;

    /**
     * Set when the article was already rendered before the first draw of the view.
     */
    private boolean mHitPreRender;
    /**
     * Taken at construction; render time and failure stats are measured from this moment.
     */
    private long mEnterPageTs = SystemClock.elapsedRealtime();
    private @ArticleState
    int mArticleState = ArticleState.LOADING;
    private String mLoadFailedMessage;
    private int mWebViewReusedTimes;

    public ArticleViewModel(Application application) {
        super(application);
        EventBus.getDefault().register(this);
    }

    @Override
    protected ListPageModel<Comment> model() {
        // The anonymous model is built once; its callbacks read mArticleId and mJumpCommentId at
        // request time, so setArticleIdAndCommentId changes what the next page fetches.
        if (null == mCommentListPageModel) {
            mCommentListPageModel = new ListPageModel<Comment>() {

                @Override
                protected Observable<ListData<Comment>> loadPage(final int pageIndex, int pageSize) {
                    // Fetches on the io scheduler, unwraps the data, and switches to the main
                    // thread before the side effects run; paging itself stays with the base class.
                    return ApiClient.getInstance().getApiService()
                            .getCommentList(7, mArticleId, mJumpCommentId, pageIndex, pageSize)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).compose(ResponseTransformers.<ListData<Comment>>extractData())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnNext(handleLoadSucceeded(pageIndex)).doOnError(handleLoadFailed(pageIndex));
                }

                private Consumer<ListData<Comment>> handleLoadSucceeded(final int pageIndex) {
                    return commentList -> {
                        // Only the first page sets the total and the load state; later pages just
                        // extend the list.
                        if (pageIndex == 1) {
                            postSafe(() -> updateCommentList(commentList));
                        }
                    };
                }

                private void updateCommentList(ListData<Comment> commentList) {
                    // The header total is raised to the list size when the list is longer; for
                    // example a header total of 3 with 5 items gives 5.
                    int totalCount = commentList.header != null ? commentList.header.total : 0;

                    if (commentList != null && commentList.list != null) {
                        totalCount = Math.max(totalCount, commentList.list.size());
                    }
                    updateCommentCount(totalCount);

                    mLoadCommentListState = LoadCommentListState.SUCCEEDED;
                    // The section event waits for a rendered article; if none yet,
                    // onRenderSucceeded fires it later from mLoadCommentListState.
                    if (isRenderedArticleValid()) {
                        fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, totalCount > 0);
                    }
                }

                private Consumer<Throwable> handleLoadFailed(final int pageIndex) {
                    return t -> {
                        if (pageIndex == 1) {
                            postSafe(() -> markCommentListFailed());
                        }
                    };
                }

                // A failed first page zeroes the article's comment count and hides the section
                // when the article is already rendered; otherwise only the state is kept for
                // onRenderSucceeded.
                private void markCommentListFailed() {
                    mLoadCommentListState = LoadCommentListState.FAILED;
                    if (isRenderedArticleValid()) {
                        mArticle.commentCount = 0;
                        fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, false);
                    }
                }
            };
        }
        return mCommentListPageModel;
    }

    @Override
    public void onLikeComment(Comment comment, int position, Comment topComment) {
        // indexOf on the top-level list decides the case: when topComment is found, position
        // indexes its sub-comment list and only that row's sub list is updated; when not found,
        // position indexes the top-level list.
        int topCommentIndex = getParentCommentPosition(topComment);
        if (topCommentIndex != -1) {
            setBindingValue("dataList", UpdateSingle.createUpdater(topCommentIndex, "k_sub_comment_list",
                    (Comment c) -> UpdateSingle.createValueAt(position, comment)));
        } else {
            setBindingValue("dataList", UpdateSingle.createValueAt(position, comment));
        }
    }

    @Override
    public void onPrepareToReplyToComment(Comment comment, int position, Comment topComment) {
        // Carries the article id, replied comment id and the replied user's nickname, and keeps
        // position and topComment so the success callback can place the reply.
        PublishCommentViewModel.PublishCommentData data =
                new PublishCommentViewModel.PublishCommentData(7, mArticleId, comment.id,
                        comment.fromUserInfo.nickName, position, topComment);
        fireEvent(VME_REPLY_COMMENT, data);
    }

    @Override
    public void onPrepareToReportComment(Comment comment) {
        fireEvent(VME_PREPARE_TO_REPORT_COMMENT, comment);
    }

    /**
     * The list is cleared and the first page requested when the id changes or the list is empty;
     * the same id with loaded comments keeps them. An id of 0 or less clears the list without
     * loading.
     */
    public void setArticleIdAndCommentId(long articleId, long commentId) {
        long oldId = mArticleId;
        mArticleId = articleId;
        mJumpCommentId = commentId;

        List<Comment> articles = (List<Comment>) getBindingValue("dataList");
        if (oldId != articleId || articles.isEmpty()) {
            setBindingValue("dataList", Collections.emptyList());
            if (articleId > 0) {
                loadMore(); // 切换了不同的文章，先清空列表数据，加载新的评论列表
            }
        }
    }

    public long getArticleId() {
        return mArticleId;
    }

    public Article getArticle() {
        return mArticle;
    }

    public long getJumpCommentId() {
        return mJumpCommentId;
    }

    /**
     * Each loaded page is appended to the bound list; a null page is ignored.
     */
    @Override
    protected void onRefreshList(List<Comment> list) {
        if (null != list) {
            setBindingValue("dataList", AppendList.create(list));
        }
    }

    /**
     * Only the first call acts: if the article is already set at that moment, it counts as a
     * pre-render hit. Always returns true.
     */
    public boolean onFirstDraw() {
        if (!mFirstViewDrawed) {
            mFirstViewDrawed = true;
            if (mArticle != null) {
                // 预渲染
                if (!mHitPreRender) {
                    mHitPreRender = true;
                    AppLogger.debug("article onFirstDraw, %s", "hit pre render");
                }
            } else {
                AppLogger.debug("article onFirstDraw, still rendering");
            }
        }
        return true;
    }

    /**
     * replyCommentId of -1 marks a top-level comment on the article; any other value is a reply.
     * Both paths then add one to the comment count and show the comment section.
     */
    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData data, Comment comment) {
        if (data.replyCommentId != -1L) {
            Stat.customHit("post_detail", "comment_suc").put("qe_post_id", getArticleId())
                    .put("qe_comment_id", data.replyCommentId).put("qe_type", 7).send2();

            // 清除回复评论时保存的草稿
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("comment", data.replyCommentId);

            if (data.replyComment != null) {
                int topCommentPosition = getParentCommentPosition(data.replyComment);
                // If the replied top comment is no longer in the list, nothing is inserted, though
                // the count below still increases.
                if (topCommentPosition != -1) {
                    setBindingValue("dataList", UpdateSingle.createUpdater(topCommentPosition,
                            "k_sub_comment_list", (Comment c) -> InsertSingle.create(data.sourceType, comment)));
                }
            } else {
                // Without a replyComment, data.sourceType is used as the row index; the new
                // comment goes to the front of that row's model list and its bound sub list.
                setBindingValue("dataList", UpdateSingle.createUpdater(data.sourceType,
                        "k_sub_comment_list", (Comment c) -> {
                            if (c.subCommentList == null) {
                                c.subCommentList = new ArrayList<>();
                            }
                            c.subCommentList.add(0, comment);
                            return PrependSingle.create(comment);
                        }));
            }
        } else {
            Stat.customHit("post_detail", "comment_suc").put("qe_post_id", getArticleId())
                    .put("qe_type", 7).send2();

            // 清除评论文章时保存的草稿
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("article", getArticleId());

            // A top-level comment goes to the head of the list.
            setBindingValue("dataList", PrependSingle.create(comment));
        }

        incrementCommentCount();
        fireEvent(VME_PUBLISH_COMMENT_SUCCEEDED);
        // Shown as true whatever the earlier load state, since at least one comment now exists.
        fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, true);
    }

    /**
     * Returns -1 when the list is unset or the comment is not in it; matching relies on Comment
     * equality.
     */
    private int getParentCommentPosition(Comment topComment) {
        int topCommentIndex = -1;
        List<Comment> allComments = (List<Comment>) getBindingValue("dataList");
        if (allComments != null) {
            topCommentIndex = allComments.indexOf(topComment);
        }
        return topCommentIndex;
    }

    /**
     * Saves drafts under the same keys the success path deletes, so the typed text survives a
     * retry. With null data the event still fires but no draft is saved.
     */
    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData data) {
        fireEvent(VME_PUBLISH_COMMENT_FAILED, data);
        // 评论失败时保存草稿
        if (data != null) {
            if (data.replyCommentId != -1L) {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("comment", data.replyCommentId,
                        data.content);
            } else {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("article", getArticleId(), data.content);
            }
        }
    }

    /**
     * Has no effect before a read has started.
     */
    public void resetStartTsWhenBringToTop() {
        if (mStartReadTs > 0) {
            // 切到后台再返回前台后，重置当前开始阅读时间
            mStartReadTs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Render time counts from page entry; it is reported as 0 on a pre-render hit. For example,
     * entering at 1000 ms and rendering at 1450 ms reports 450 unless hit.
     */
    private void statArticleReadStart(long articleId) {
        long renderTs = SystemClock.elapsedRealtime() - mEnterPageTs;
        AppLogger.info("rendered article ts:%d ms, hit preRender:%d", renderTs, mHitPreRender ? 1 : 0);
        Stat.customHit("post_detail", "read_start").put("qe_post_id", articleId).put("qe_type", 7)
                .put("qe_render_ts", mHitPreRender ? 0 : renderTs).put("hit_pre_render", mHitPreRender)
                .property("qe_detail_from", mArticleFrom).send2();
    }

    /**
     * Stay time counts from mStartReadTs, which moves forward each time the page returns to the
     * foreground, so only time since the last return is counted; the same duration and ratio also
     * go to ContentLoader.
     */
    public void statArticleReadEnd(float ratio) {
        if (mStartReadTs > 0 && mArticle != null && mArticle.id > 0) {
            long articleId = mArticle.id;
            // 记录用户在页面上停留的时长
            long stayDuration = SystemClock.elapsedRealtime() - mStartReadTs;
            AppLogger.info("Article (post_id:%d) read end stat, ts:%d ms, hit preRender:%d", getArticleId(), stayDuration,
                    mHitPreRender ? 1 : 0);
            Stat.customHit("post_detail", "read_end").put("qe_post_id", articleId).put("qe_post_ts", stayDuration)
                    .property("qe_post_ratio", String.valueOf(ratio)).put("qe_type", 7)
                    .put("hit_pre_render", mHitPreRender).property("qe_detail_from", mArticleFrom).send2();

            ContentLoader.getInstance().loadContent(7, mArticle.id, stayDuration, ratio);
        }
    }

    public void setArticleId(long articleId) {
        mArticleId = articleId;
    }

    public void setWebViewReusedTimes(int times) {
        mWebViewReusedTimes = times;
    }

    public void setArticleFrom(String fromUs) {
        mArticleFrom = fromUs;
    }

    /**
     * Only the first successful render sets state, starts the read timer, sends stats and fills
     * bindings; later renders just replace mArticle.
     */
    @Override
    public void onRenderSucceeded(long articleId, Article article) {
        if (mArticle != null) {
            mArticle = article;
            return;
        }

        mArticleState = ArticleState.RENDER_SUCCEEDED;
        printArticleState();

        mStartReadTs = SystemClock.elapsedRealtime();
        // A render that finishes before the first draw is also a pre-render hit.
        if (!mFirstViewDrawed) {
            mHitPreRender = true;
        }
        statArticleReadStart(articleId);

        // Applies a comment total that came in before the article.
        if (mCachedCommentCount > 0) {
            article.commentCount = mCachedCommentCount;
            mCachedCommentCount = 0;
        }
        mArticle = article;
        AppLogger.debug("onRenderSucceeded " + mArticle.toString());


        User publishUser = article.userInfo;

        // 通过userId比较作者和当前用户
        User currUser = UserManager.getInstance().getUser();
        boolean isMyArticle = false;
        if (currUser != null) {
            isMyArticle = currUser.userId == article.userInfo.userId;
        }

        // The like state shows as liked only when a user is logged in and the article flag is 1.
        setBindingValue(BINDING_KEY_LIKE_STATE,
                UserManager.getInstance().isLoggedIn() && article.isLiked == 1);
        setBindingValue(BINDING_KEY_LIKE_COUNT, article.likeCount);
        setBindingValue(BINDING_KEY_COMMENT_COUNT, article.commentCount);
        setBindingValue(BINDING_KEY_SHARE_COUNT, article.shareCount);

        fireEvent(VME_LOAD_ARTICLE_SUCCEEDED, article);

        // If the comment page already resolved, the section event fires now; for example SUCCEEDED
        // with a count of 0 sends false.
        if (mLoadCommentListState != LoadCommentListState.PENDING) {
            fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION,
                    mLoadCommentListState == LoadCommentListState.SUCCEEDED && mArticle.commentCount > 0);
        }
    }

    @Override
    public void onRenderFailed(long articleId) {
        // LOAD_FAILED is kept so exit stats report the load failure rather than the render
        // failure.
        if (mArticleState != ArticleState.LOAD_FAILED) {
            mArticleState = ArticleState.RENDER_FAILED;
            printArticleState();
        }
        fireEvent(VME_LOAD_ARTICLE_FAILED);
        // The error message is shown only for a positive id that the web view manager does not
        // mark as not found.
        if (articleId > 0 && !ArticleWebViewManager.getInstance().isNotFound(articleId)) {
            fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
        }
    }

    private @ArticleState
    int articleState() {
        return mArticleState;
    }

    /**
     * Logs the stage name; an unknown value logs an empty name.
     */
    private void printArticleState() {
        String state = "";
        switch (mArticleState) {
            case ArticleState.LOADING:
                state = "loading";
                break;
            case ArticleState.LOAD_FAILED:
                state = "load_failed";
                break;
            case ArticleState.RENDERING:
                state = "rendering";
                break;
            case ArticleState.RENDER_SUCCEEDED:
                state = "render_succeed";
                break;
            case ArticleState.RENDER_FAILED:
                state = "render_failed";
                break;
            default:
                break;
        }
        AppLogger.debug("article state:%s, articleId:%d", state, mArticleId);
    }

    /**
     * Only records the stage; the article itself is stored by the render callbacks. The error
     * message is kept for the load_failed exit stat.
     */
    public void onLoadArticle(Article article, String errMessage) {
        if (article == null) {
            mArticleState = ArticleState.LOAD_FAILED;
            mLoadFailedMessage = errMessage;
        } else { // 不需要保存article到成员变量，因为onRenderxx会触发
            mArticleState = ArticleState.RENDERING;
            mLoadFailedMessage = "";
        }
        printArticleState();
    }

    /**
     * Builds the shared failure hit with the render time since entry; callers add stage-specific
     * fields and send it.
     */
    private Stat.HitBuilder statFailed(String failedReason) {
        Stat.HitBuilder builder =
                Stat.performHit("post_detail", "read_failed").property("failed_reason", failedReason).put("qe_post_id",
                        getArticleId()).put("qe_render_ts", SystemClock.elapsedRealtime() - mEnterPageTs).put("qe_type",
                        7);
        return builder.property("qe_detail_ver", ResManager.getInstance().getDetailPageId())
                .property("qe_detail_from", mArticleFrom);
    }

    /**
     * Reports the stage the page was in when it was left blank; the web view reuse count and
     * isJsReady are sent only for the rendering and render_failed stages.
     */
    public void onExitWithBlank(boolean isJsReady) {
        switch (articleState()) {
            case ArticleState.LOADING:
                statFailed("loading").put("loading_count", ArticleWebViewManager.getInstance().getLoadingCount()).send2();
                break;
            case ArticleState.LOAD_FAILED:
                statFailed("load_failed").property("qe_http_err", mLoadFailedMessage == null ? "" : mLoadFailedMessage)
                        .send2();
                break;
            case ArticleState.RENDERING:
                statFailed("rendering").put("wv_reused_times", mWebViewReusedTimes).put("js_ready", isJsReady).send2();
                break;
            case ArticleState.RENDER_SUCCEEDED:
                statFailed("view_empty").send2();
                break;
            case ArticleState.RENDER_FAILED:
                statFailed("render_failed").put("wv_reused_times", mWebViewReusedTimes).put("js_ready", isJsReady)
                        .send2();
                break;
            default:
                break;
        }
    }

    /**
     * Writes into the article and its binding when the article exists; otherwise caches the total
     * for onRenderSucceeded.
     */
    private void updateCommentCount(int totalCount) {
        if (mArticle != null) {
            mArticle.commentCount = totalCount;
            setBindingValue(BINDING_KEY_COMMENT_COUNT, mArticle.commentCount);
        } else {
            mCachedCommentCount = totalCount;
        }
    }

    /**
     * Does nothing before the article is set, since nothing is cached on this path.
     */
    private void incrementCommentCount() {
        if (mArticle != null) {
            mArticle.commentCount++;
            setBindingValue(BINDING_KEY_COMMENT_COUNT, mArticle.commentCount);
        }
    }

    /**
     * Returns false without a request when there is no article (only the binding changes) or a
     * like is pending, and true once a request is sent. isLiked is set before the reply; success
     * adds plus or minus one to the count (10 becomes 11 for a like) and failure sets isLiked back
     * to the opposite value.
     */
    public boolean likeArticle(boolean shouldLike) {
        if (mArticle == null) {
            setBindingValue(BINDING_KEY_LIKE_STATE, shouldLike);
            return false;
        }

        if (mHasPendingLikeAction) {
            return false;
        }

        Stat.controlHit("post_detail", "post_like").put("qe_post_id", mArticle.id).put("qe_type", 7)
                .send2();

        mHasPendingLikeAction = true;
        mArticle.isLiked = shouldLike ? 1 : 0;
        mDisposableList.add(ApiClient.getInstance().getApiService()
                .likeArticle(mArticle.id, shouldLike ? 1 : -1).compose(
                        ResponseTransformers.<Response>checkSuccess()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(
                        io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(response -> {
                    mHasPendingLikeAction = false;
                    mArticle.isLiked = shouldLike ? 1 : 0;
                    mArticle.likeCount += (shouldLike ? 1 : -1);
                    setBindingValue(BINDING_KEY_LIKE_COUNT, mArticle.likeCount);
                    setBindingValue(BINDING_KEY_LIKE_STATE, shouldLike);
                }, e -> {
                    mHasPendingLikeAction = false;
                    mArticle.isLiked = shouldLike ? 0 : 1;
                    setBindingValue(BINDING_KEY_LIKE_STATE, mArticle.isLiked == 1);
                    fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试");
                }));
        return true;
    }

    /**
     * Reports the article with type 7 and the article id; reportComment below uses type 8 with the
     * comment id.
     */
    public void reportArticle(String reason) {
        Stat.controlHit("post_detail", "post_report").put("qe_post_id", mArticleId).put("qe_type", 7)
                .send2();
        report(7, mArticleId, reason);
    }

    public void reportComment(long commentId, String reason) {
        Stat.controlHit("post_detail", "post_report_comment").put("qe_comment_id", commentId)
                .put("qe_type", 7).send2();
        report(8, commentId, reason);
    }

    /**
     * Both outcomes end in a VME_OPERATION_RESULT message for the view.
     */
    private void report(int innerType, long postIdOrCommentId, String reason) {
        mDisposableList.add(new ReportService().buildReportRequest(postIdOrCommentId, innerType, reason).subscribe(
                resp -> fireEvent(VME_OPERATION_RESULT, "举报成功"), e -> fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试")));
    }

    /**
     * Reads mArticle.id, so the article must be set before this is called.
     */
    public void ban() {
        Stat.controlHit("post_detail", "post_shield").put("qe_post_id", mArticle.id).put("qe_type", 7)
                .send2();
        BanManager banManager = new BanManager();
        mDisposableList.add(banManager.banUser(mArticle.id, 7).subscribe(
                resp -> fireEvent(VME_OPERATION_RESULT, "屏蔽成功"), e -> fireEvent(VME_OPERATION_RESULT, "出错了，请稍后重试")));

    }

    /**
     * True only for a set article with a positive id.
     */
    public boolean isRenderedArticleValid() {
        return mArticle != null && mArticle.id > 0;
    }

    /**
     * Compares the article author's id with the logged-in user's id.
     */
    public boolean isMyArticle() {
        return mArticle != null && mArticle.userInfo.userId == UserManager.getInstance().getUserId();
    }

    public boolean isCommentsLoaded() {
        return mLoadCommentListState != LoadCommentListState.PENDING;
    }

    public boolean isCommentsLoadFailed() {
        return mLoadCommentListState == LoadCommentListState.FAILED;
    }

    public ShareInfo createArticleShareInfo() {
        if (mArticle != null) {
            return ShareInfoFactory.fromArticle(mArticle);
        }
        return null;
    }


    public void statShareClick() {
        Stat.controlHit("post_detail", "post_share").put("qe_post_id", mArticle.id).put("qe_type", 7)
                .send2();
    }

    public void statCommentClick() {
        Stat.controlHit("post_detail", "post_comment").put("qe_post_id", mArticle.id).put("qe_type", 7)
                .send2();
    }

    /**
     * Acts only on events for the current article id that carry an Article. For state 6 the
     * article is cached, marked with publishState 0, and the changed, succeeded and empty-section
     * events fire; for 7 publishState becomes 3; other states update progress only while
     * publishing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onArticlePublishing(PublishArticleEvent event) {
        if (event.localArticleId != mArticleId) {
            return;
        }
        if (!(event.article instanceof Article)) {
            return;
        }

        switch (event.articlePublishInfo.state) {
            case 6:
                // After this, mArticleId holds the new article's id, so later events carrying the
                // old local id are ignored.
                mArticleId = event.article.id;
                mArticle = (Article) event.article;
                mArticle.publishState = 0;
                ArticleWebViewManager.getInstance().putCachedArticle(mArticle);

                fireEvent((VME_PUBLISH_ARTICLE_STATE_CHANGED), mArticle);
                fireEvent((VME_PUBLISH_ARTICLE_SUCCEEDED), mArticle);
                fireEvent(VME_READY_TO_SHOW_COMMENT_SECTION, false);
                break;

            case 7:
                mArticle = (Article) event.article;
                mArticle.publishState = 3;
                fireEvent((VME_PUBLISH_ARTICLE_STATE_CHANGED), mArticle);
                break;

            default:
                if (event.articlePublishInfo.isPublishing()) {
                    mArticle = (Article) event.article;
                    mArticle.publishState = 1;
                    mArticle.progress = event.articlePublishInfo.currentProgress;
                    fireEvent((VME_PUBLISH_ARTICLE_STATE_CHANGED), mArticle);
                }
                break;
        }
    }

    /**
     * Unregisters from EventBus, disposes every tracked request, and resets the sentence request
     * flag.
     */
    @Override
    protected void onClearBindings() {
        EventBus.getDefault().unregister(this);

        for (Disposable d : mDisposableList) {
            d.dispose();
        }
        isRequesting = false;
    }

    /**
     * Keeps the cached author's follow status in step when the event names the article's author.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowStatusUpdate(FollowEvent followEvent) {
        if (followEvent == null || mArticle == null) {
            return;
        }
        if (followEvent.userId == mArticle.userInfo.userId) {
            mArticle.userInfo.followStatus = followEvent.status;
        }
    }

    /**
     * Counts a share only for type 7 with the current article id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareSucceeded(ShareEvent shareEvent) {
        if (shareEvent.bizType == 7 && mArticle != null && shareEvent.bizId == mArticleId) {
            mArticle.shareCount++;
            setBindingValue(BINDING_KEY_SHARE_COUNT, mArticle.shareCount);
        }
    }

    /**
     * Shared only with requestChangeLikeStatus, allowing one sentence like request at a time.
     */
    private boolean isRequesting = false;

    /**
     * Ignored while a request is running; sends 1 to like and -1 to unlike. On success a like adds
     * one, sets isSaying and appends the user's avatar (empty string without a user); an unlike
     * subtracts one, clears isSaying at 0 or below, and removes one matching avatar. The article
     * is then stored back into the web view cache.
     */
    public void requestChangeLikeStatus(Article.Sentence sentence, boolean isLike) {
        final Article.Sentence requestSentence = sentence;
        final boolean requestIsLike = isLike;
        if (isRequesting) {
            return;
        }
        isRequesting = true;
        int isLikeState = isLike ? 1 : -1;
        fireEvent(VME_CHANGE_SAYING_LIKE_STATUS_START, requestSentence.id);
        mDisposableList.add(ApiClient.getInstance().getApiService().likeArticleSentence(21, requestSentence.id, isLikeState)
                .compose(ResponseTransformers.checkSuccess()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                        (Consumer<Response>) stringResponse -> {
                            isRequesting = false;
                            // 在本地更新句子的点赞状态
                            if (requestSentence != null) {
                                String userAvatar =
                                        UserManager.getInstance().getUser() == null ? "" : UserManager.getInstance().getUser().avatarUrl;
                                if (requestIsLike) {
                                    requestSentence.likeNum++;
                                    requestSentence.isSaying = 1;
                                    if (requestSentence.likeUserAvatarList == null) {
                                        requestSentence.likeUserAvatarList = new ArrayList<>();
                                    }
                                    requestSentence.likeUserAvatarList.add(userAvatar);
                                    requestSentence.isLiked = 1;
                                } else {
                                    requestSentence.likeNum--;
                                    if (requestSentence.likeNum <= 0) {
                                        requestSentence.isSaying = 0;
                                    }
                                    if (!CollectionUtil.isEmpty(requestSentence.likeUserAvatarList)) {
                                        requestSentence.likeUserAvatarList.remove(userAvatar);
                                    }
                                    requestSentence.isLiked = 0;
                                }
                                // Removing and re-adding moves the sentence to the end of the
                                // list.
                                if (mArticle.sentenceList.contains(requestSentence)) {
                                    // 存在入参应该删除
                                    mArticle.sentenceList.remove(requestSentence);
                                    // 再添入，刷新UI
                                    mArticle.sentenceList.add(requestSentence);
                                }
                                // 更新缓存
                                ArticleWebViewManager.getInstance().putCachedArticle(mArticle);
                            }
                            fireEvent(VME_CHANGE_SAYING_LIKE_STATUS_SUCCESS, requestSentence);
                        }, throwable -> {
                            fireEvent(VME_CHANGE_SAYING_LIKE_STATUS_ERROR, requestSentence);
                            isRequesting = false;
                        }));
    }

    /**
     * Forwards the dialog dismissal to the view with the sentence involved.
     */
    public void onSayingActionDialogDismiss(Article.Sentence sentence) {
        fireEvent(VME_SAYING_ACTION_DIALOG_DISMISS, sentence);
    }
}
