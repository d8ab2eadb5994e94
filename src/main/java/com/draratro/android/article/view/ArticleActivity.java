/*
 * Shows one article in a reusable web view with its comment list below it. The web view sits in
 * the first header of a RecyclerView. Two more headers follow it: a loading or no-comments notice,
 * then the comment title. Comment items come after them. onCreate reads the article id and an
 * optional comment id to jump to from the intent. It builds the comment section first, because the
 * web view setup adds into its container and reads its binding. Events from the view model then
 * drive the rest: article load success or failure, publishing, comments becoming ready, and
 * saying-like results passed back to the web page's JavaScript handler. When the window detaches,
 * the web view is handed back to ArticleWebViewManager.
 */
package com.draratro.android.article.view;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.share.ShareActivity;
import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.LoginGuard;
import com.weltezo.android.util.Navigator;
import com.melbelio.easylib.network.NetworkUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.article.cache.ArticleWebView;
import com.draratro.android.article.cache.ArticleWebViewManager;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.SayingActionResult;
import com.draratro.android.article.viewmodel.ArticleViewModel;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.dsbridge.CompletionHandler;
import com.draratro.android.dsbridge.pojo.ResultForJs;
import com.draratro.android.guide.NewbieGuideManager;
import com.draratro.android.log.AppLogger;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.draratro.android.stat.PageName;
import com.draratro.android.stat.Stat;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;
import java.util.Map;

@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
@PageName("post_detail")
public class ArticleActivity extends WeltezoBaseActivity<ArticleViewModel> {

    /**
     * Intent extra keys. The article id and the jump comment id are read as longs that default to
     * 0. The "from" value is read as a string and may be null.
     */
    public static final String EXTRA_ARTICLE_ID = "extra_article_id";
    public static final String EXTRA_JUMP_COMMENT_ID = "extra_jump_comment_id";
    public static final String EXTRA_ARTICLE_FROM = "extra_article_from";

    /**
     * A static scratch rectangle filled by getLocalVisibleRect in onStop, so each stop reuses it
     * instead of allocating a new one.
     */
    private static final Rect mTempRect = new Rect();

    private RecyclerView mRecyclerView;
    private View mHeaderView;
    private View mFooterView;
    private View mViewCommentHeader;
    private ArticleWebView mArticleWebView;
    private ViewGroup mLayoutContentContainer;
    /**
     * One header view that switches between a progress spinner and a no-comments or failure text.
     * It is also the click target for retrying a failed comment load.
     */
    private View mLayoutLoadingOrNoCommentsNotice;
    /**
     * The JavaScript completion handler from the most recent saying click. Like-status results are
     * sent through it as intermediate results until the action dialog is dismissed with a
     * sentence, which completes it. onDestroy clears it.
     */
    private CompletionHandler<ResultForJs> mSayingClickHandler;
    private SayingActionDialogFragment mSayingActionDialogFragment;
    private RecyclerViewBinding mRvBinding;
    /**
     * Kept in a field so onDestroy can remove the listener if the web view never reached a
     * non-zero height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mWebViewLayoutListener;


    @Override
    protected int getLayoutResID() {
        return R.layout.qx_activity_article_container;
    }

    @Override
    protected boolean showDefaultHeaderView() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading stays visible until the article load succeeded or failed event swaps it for
        // content or the error view.
        getViewDelegate().showLoading();
        long articleId = getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0);
        long commentIdToJump = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0);
        vm().setArticleId(articleId);
        // The same 7 is sent as qe_type in the page statistics and passed to the publish-comment
        // dialog.
        CommentModel model = new CommentModel(7, articleId, commentIdToJump);
        model.setCommentAction(vm());
        // This must run before setupArticleWebView. It creates mLayoutContentContainer,
        // mRecyclerView, mHeaderView, mFooterView and mRvBinding, and the web view setup and its
        // layout listeners use all of them.
        initCommentSection(model);
        setupArticleWebView(articleId);

        // Read only after setupArticleWebView, because that is where the web view is obtained from
        // the manager.
        vm().setWebViewReusedTimes(mArticleWebView.getReusedTimes());
        vm().setArticleFrom(getIntent().getStringExtra(EXTRA_ARTICLE_FROM));
        // On recreation from saved state the article is re-rendered into the web view and loading
        // restarts. setArticleIdAndCommentId therefore runs here and again at the end of onCreate.
        if (savedInstanceState != null) {
            reloadArticle();
        }

        // A plain reference to this activity, captured by the lambdas below.
        ArticleActivity activity = this;
        // Each count label shows its fixed prefix followed by the count only when the count is
        // positive. For example, 0 shows just the prefix and 12 shows the prefix followed by "12".
        // The like checkbox is bound twice: once for its text and once for its checked state.
        vm().bind("k_comment_count", new ValueBinding<>(findViewById(R.id.tv_comment_count),
                (TextView tvCommentCount, Integer commentCount) -> tvCommentCount.setText(new StringBuilder("评论").append(commentCount > 0 ? String.valueOf(commentCount) : "").toString())))
                .bind("k_share_count", new ValueBinding<>(findViewById(R.id.tv_share),
                        (TextView tvShareCount, Integer shareCount) -> tvShareCount.setText(new StringBuilder("分享").append(shareCount > 0 ? String.valueOf(shareCount) : "").toString())))
                .bind("k_like_count", new ValueBinding<>(findViewById(R.id.cb_like_count),
                        (CheckBox cbLikeCount, Integer likeCount) -> cbLikeCount.setText(new StringBuilder("喜欢").append(likeCount > 0 ? String.valueOf(likeCount) : "").toString())))
                .bind("k_like_state", new ValueBinding<>(findViewById(R.id.cb_like_count),
                        (CheckBox cbLikeCount, Boolean isLiked) -> cbLikeCount.setChecked(isLiked)))
                .bindVmEventHandler("vme_nav_to_user_page", (VmEventHandler<Article>) article -> Navigator.openUser(activity, article.userInfo))
                .bindVmEventHandler("vme_load_article_succeeded", (VmEventHandler<Article>) article -> {
                    // The "more" button is shown only for a valid rendered article that does not
                    // belong to the current user.
                    activity.getViewDelegate().showContent();
                    if (vm().isRenderedArticleValid()) {
                        if (!vm().isMyArticle()) {
                            activity.findViewById(R.id.iv_more).setVisibility(View.VISIBLE);
                        }
                        // If comments have not loaded yet, the notice header shows the spinner.
                        if (!vm().isCommentsLoaded()) {
                            showLoadingOrNoComments(true, false);
                        }
                        // The jump id is read again when the task runs rather than captured here.
                        // The comments-ready handler resets it to 0 after 250 ms, so this scroll
                        // happens only if a non-zero id is still present after 200 ms.
                        AppGlobals.getMainHandler().postDelayed(() -> {
                            final long commentId = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0);
                            if (commentId > 0) {
                                scrollToCommentSection();
                            }
                        }, 200);
                    }
                    // Sharing is disabled for anonymous articles. The publish-succeeded handler
                    // below does the same.
                    if(article.isAnonymous == 1) {
                        activity.findViewById(R.id.tv_share).setEnabled(false);
                    }
                    // The like guide is attempted on every successful load. Whether it appears is
                    // decided by NewbieGuideManager.
                    tryToShowLikeGuide();
                })
                .bindVmEventHandler("vme_load_article_failed", o -> activity.getViewDelegate().showError())
                .bindVmEventHandler("vme_operation_result", o -> ToastUtil.showShortText(o.toString()))
                .bindVmEventHandler("vme_publish_article_state_changed", (VmEventHandler<Article>) article -> ArticleWebViewManager.getInstance().setArticleToView(article, mArticleWebView))
                .bindVmEventHandler("vme_publish_article_succeeded", (VmEventHandler<Article>) article -> {
                    // The published article's id is written back into the intent. reloadArticle,
                    // statPageShowPublicParams and onErrorViewShown all read the id from there.
                    activity.getIntent().putExtra(EXTRA_ARTICLE_ID, article.id);
                    // Passing false, false shows the no-comments text, since a newly published
                    // article has no comments to load.
                    activity.showLoadingOrNoComments(false, false);
                    activity.getViewDelegate().showContent();
                    if(article.isAnonymous == 1) {
                        activity.findViewById(R.id.tv_share).setEnabled(false);
                    }
                    ToastUtil.showShortText("发表故事成功");
                })
                .bindVmEventHandler("vme_read_to_show_comment_section", (VmEventHandler<Boolean>) hasComments -> {
                    // When hasComments is true, the notice hides and the comment title shows. When
                    // it is false, the no-comments text shows.
                    activity.showLoadingOrNoComments(false, hasComments);
                    final long commentId = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0);
                    if (commentId > 0) {
                        // The jump id is reset to 0 after 250 ms, so later reads of the extra (the
                        // delayed scroll, a reload, a recreation) no longer jump. The comment
                        // model is activated at once.
                        AppGlobals.getMainHandler().postDelayed(() -> activity.getIntent().putExtra(EXTRA_JUMP_COMMENT_ID, 0),
                                250);
                        model.setActive(true);
                    }
                })
                .bindVmEventHandler("vme_change_saying_like_status_success",
                        (VmEventHandler<Article.Sentence>) result -> activity.handleChangeSayingLikeStatusResult(true, result, false))
                .bindVmEventHandler("vme_change_saying_like_status_error",
                        (VmEventHandler<Article.Sentence>) result -> activity.handleChangeSayingLikeStatusResult(false, result, false))
                .bindVmEventHandler("vme_saying_action_dialog_dismiss", (VmEventHandler<Article.Sentence>) result -> {
                    // Dismissing the dialog with a sentence completes the JavaScript handler. A
                    // null result leaves the handler open.
                    if (result != null) {
                        activity.handleChangeSayingLikeStatusResult(true, result, true);
                    }
                });

        setListeners();
        vm().setArticleIdAndCommentId(articleId, commentIdToJump);
    }

    /**
     * Returns whether the guide was shown, anchored on the like checkbox.
     */
    private boolean tryToShowLikeGuide() {
        return NewbieGuideManager.getInstance().showArticleLikeGuide(findViewById(R.id.cb_like_count));
    }

    /**
     * Called for like-status success and error with isEnd false, and on dialog dismiss with isEnd
     * true. The success flag travels inside SayingActionResult, while the wrapper is always a
     * success ResultForJs. result is logged before anything else, so it must not be null. Nothing
     * is sent when no saying click has stored a handler.
     */
    private void handleChangeSayingLikeStatusResult(boolean success, Article.Sentence result, boolean isEnd) {
        AppLogger.log("result: " + result.toString());
        if (mSayingClickHandler != null) {
            SayingActionResult sayingActionResult = new SayingActionResult(success, result);
            if (isEnd) {
                mSayingClickHandler.complete(ResultForJs.newSuccessInstance(sayingActionResult));
            } else {
                mSayingClickHandler.intermediateResult(ResultForJs.newSuccessInstance(sayingActionResult));
            }
        }
    }

    private void setupArticleWebView(long articleId) {
        ArticleActivity activity = this;
        // The web view may be reused from an earlier screen. Load results are forwarded to the
        // view model's onLoadArticle.
        mArticleWebView = ArticleWebViewManager.getInstance().obtainWebView(articleId,
                (article, hasArticle) -> activity.vm().onLoadArticle(article, hasArticle));
        mArticleWebView.setRenderArticleListener(vm());
        // A reused web view may still be attached to another parent. Android throws if a view with
        // a parent is added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mArticleWebView.getParent();
        if (parent != null) {
            parent.removeView(mArticleWebView);
        }
        mLayoutContentContainer.addView(mArticleWebView);
        // The comment list is made visible only after the web view has a non-zero height. The
        // listener removes itself at that point, so this runs once.
        mWebViewLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mArticleWebView.getHeight() > 0) {
                    mArticleWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // WebView 有高度后再显示 RecyclerView
                    mRvBinding.getTarget().setVisibility(View.VISIBLE);
                }
            }
        };
        mArticleWebView.getViewTreeObserver().addOnGlobalLayoutListener(mWebViewLayoutListener);
        // Clicks on a null sentence are ignored. Otherwise the handler is stored so that later
        // like results can reach the page.
        mArticleWebView.setOnSayingClickListener((isAnonymous, sentence, articleAuthorId, clickHandler) -> {
            if (sentence == null) return;
            activity.mSayingClickHandler = clickHandler;
            activity.showSayingActionDialogFragment(sentence, articleAuthorId, isAnonymous);
        });

        // The view model is told about the first draw of the window only once.
        ViewUtils.addOnceDrawListener(getWindow().getDecorView(), () -> activity.vm().onFirstDraw());

        // On the list's first layout, the web view's display height is set to the real screen
        // height minus the header and footer heights. For example, 2340 − 150 − 130 = 2060 px.
        ViewUtils.addOnceGlobalLayoutListener(mRecyclerView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mArticleWebView != null) {
                    int rvHeight = ScreenUtils.getRealHeight() - mHeaderView.getHeight() - mFooterView.getHeight();
                    mArticleWebView.setDisplayHeight(rvHeight);
                }
            }
        });
    }

    private void initCommentSection(CommentModel model) {
        SmartRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        // Pull-down refresh is off. Load-more is enabled only when the article id is positive.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(vm().getArticleId() > 0);
        // 内容未填满屏幕时不允许上拉加载
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);

        ArticleActivity activity = this;
        SmartRefreshComponent smartRefreshComponent = new SmartRefreshComponent(refreshLayout, getViewDelegate(), vm());
        // Returns true when this handler has dealt with the loading state and false otherwise.
        smartRefreshComponent.bindLoadingStateHandler((loadingState, refreshLayout1, viewDelegate) -> {
            switch (loadingState) {
                // On error, both indicators stop and load-more is disabled. If the article itself
                // rendered, the content stays and the notice shows a failure text. That text
                // depends on whether the network is available and tells the user to tap to retry.
                // If the article did not render, false is returned.
                case STATE_ERROR:
                    refreshLayout1.finishLoadMore(0);
                    refreshLayout1.finishRefresh(0);
                    refreshLayout1.setEnableLoadMore(false);
                    if (vm().isRenderedArticleValid()) {
                        viewDelegate.showContent();
                        TextView tvNoComments = mLayoutLoadingOrNoCommentsNotice.findViewById(R.id.tv_no_comments);
                        if (tvNoComments != null) {
                            tvNoComments.setText(NetworkUtils.isNetworkAvailable(activity.getApplicationContext()) ? "发生异常,评论加载失败" : "网络异常,点击重试");
                        }
                        return true;
                    }
                    return false;
                // Initial and pull-down refresh need no change in this view and are reported as
                // handled.
                case STATE_INIT_REFRESHING:
                case STATE_DOWN_REFRESHING:
                    return true;
                // With no data at all, only the indicator currently running is finished, and
                // load-more is turned off.
                case STATE_NO_DATA:
                    if (refreshLayout1.getState() == RefreshState.Refreshing) {
                        refreshLayout1.finishRefresh(0);
                    } else if (refreshLayout1.getState() == RefreshState.Loading) {
                        refreshLayout1.finishLoadMore(0);
                    }
                    refreshLayout1.setEnableLoadMore(false);
                    return true;
                // With no more data, the footer switches to its no-more-data state instead of
                // disabling load-more.
                case STATE_NO_MORE_DATA:
                    refreshLayout1.finishRefresh(0);
                    refreshLayout1.setNoMoreData(true);
                    refreshLayout1.finishLoadMoreWithNoMoreData();
                    return true;
                default:
                    return false;
            }
        });

        mRecyclerView = findViewById(R.id.rv_list);
        // No item animator, so comment list updates are applied without change animations.
        mRecyclerView.setItemAnimator(null);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);

        mHeaderView = findViewById(R.id.layout_header);
        ViewUtils.setScrollToTopOnClick(mHeaderView, mRecyclerView);
        mFooterView = findViewById(R.id.layout_footer);

        LayoutInflater inflater = getLayoutInflater();

        // 文章内容的容器View
        View contentContainer = inflater.inflate(R.layout.qx_layout_article_content_container,
                mRecyclerView, false);
        // The header is inflated with the RecyclerView as parent but not attached, so it gets the
        // list's layout params and is added by the binding below.
        mLayoutContentContainer = contentContainer.findViewById(R.id.layout_content_container);

        // 评论标题View
        View viewCommentHeader = inflater.inflate(R.layout.qx_layout_article_comment_header,
                mRecyclerView, false);
        // The comment title stays as set in the layout until showLoadingOrNoComments reveals it or
        // reloadArticle hides it.
        mViewCommentHeader = viewCommentHeader.findViewById(R.id.view_comment_header);

        // 加载评论的遮罩或者无评论的提示View
        View loadingOrNoCommentsNoticeLayout = inflater.inflate(R.layout.qx_layout_article_loading_or_no_comments_notice,
                mRecyclerView, false);
        // Header order is content, then this notice, then the comment title.
        // scrollToCommentSection relies on position 1 being this notice.
        mLayoutLoadingOrNoCommentsNotice = loadingOrNoCommentsNoticeLayout
                .findViewById(R.id.layout_loading_or_no_comments_notice);

        // 加载评论失败后点击重试
        ViewUtils.setDebouncedClickListener(mLayoutLoadingOrNoCommentsNotice, clickedView -> {
            // Taps act only after a failed comment load. They show the spinner and refresh the
            // view model, which loads the comments again.
            if (vm().isCommentsLoadFailed()) {
                activity.showLoadingOrNoComments(true, false);
                activity.vm().refresh(); // 重刷内部再次加载评论列表
            }
        });

        // Item actions, reply on click and report on long click all go through the comment model.
        // Actions and replies are wrapped in a login check and deferred through setDelayAction.
        mRvBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .addHeaderView(contentContainer, true)
                .addHeaderView(loadingOrNoCommentsNoticeLayout, true)
                .addHeaderView(viewCommentHeader, true)
                .addItemBinder(new CommentItem(model, false,
                        (action) -> activity.setDelayAction(LoginGuard.withLoginCheck(activity, (loggedHasLogin) -> action.run(loggedHasLogin)))))
                .setOnItemClickListener(null, (ListItemViewEventHandler<Comment>) (s, position, comment, view, prevValue) -> {
                    // Replying to a comment requires login. The reply data goes through the model
                    // and comes back as the vme_reply_comment event.
                    activity.setDelayAction(LoginGuard.withLoginCheck(activity,
                            (hasLoggedIn) -> model.prepareReply(comment, position,null)));
                })
                .setOnItemLongClickListener(null, ((ListItemViewEventHandler<Comment>) (stringRef, position, comment, itemView, prevValue) -> {
                    // A long press prepares a report. The model then raises
                    // vme_prepare_to_report_comment, which opens the report menu.
                    model.prepareReport(comment);
                }))
                .build();

        // The list starts empty. Items arrive through the view model's dataList key.
        vm().bind("dataList", Collections.emptyList(), mRvBinding);

        // A null param from vme_reply_comment means a comment on the article itself.
        // showPublishCommentDialog handles both cases.
        vm().bindVmEventHandler("vme_reply_comment", (VmEventHandler<PublishCommentViewModel.PublishCommentData>) param -> activity.showPublishCommentDialog(param))
                .bindVmEventHandler("vme_pub_comment_finished", o ->
                        Toast.makeText(activity, "发表评论成功", Toast.LENGTH_SHORT).show())
                .bindVmEventHandler("vme_pub_comment_failed", (VmEventHandler<PublishCommentViewModel.PublishCommentData>) param ->
                        Toast.makeText(activity, "发表评论失败", Toast.LENGTH_SHORT).show())
                .bindVmEventHandler("vme_prepare_to_report_comment", (VmEventHandler<Comment>) comment -> activity.showReportCommentDialog(comment));
    }

    /**
     * The resulting states are as follows. If isLoading is true, the spinner shows, the text hides
     * and the notice is visible. If it is false with notifyToShow true, the notice hides and the
     * comment title shows. If both are false, the text shows and the spinner hides. The comment
     * title is never hidden here.
     */
    private void showLoadingOrNoComments(boolean isLoading, boolean notifyToShow) {
        mLayoutLoadingOrNoCommentsNotice.findViewById(R.id.tv_no_comments).setVisibility(
                isLoading || notifyToShow ? View.GONE : View.VISIBLE);
        mLayoutLoadingOrNoCommentsNotice.findViewById(R.id.pb_loading).setVisibility(
                isLoading ? View.VISIBLE : View.GONE);

        if (!isLoading && notifyToShow) {
            mLayoutLoadingOrNoCommentsNotice.setVisibility(View.GONE);
            mViewCommentHeader.setVisibility(View.VISIBLE);
        } else {
            mLayoutLoadingOrNoCommentsNotice.setVisibility(View.VISIBLE);
        }
    }

    private void showPublishCommentDialog(PublishCommentViewModel.PublishCommentData param) {
        String replyTarget;
        long targetId;
        // A null param targets the article. Otherwise the reply targets param.replyCommentId, and
        // the dialog hint is built from the reply target's name.
        if (param == null) {
            replyTarget = "article";
            targetId = vm().getArticleId();
        } else {
            replyTarget = "comment";
            targetId = param.replyCommentId;
        }
        Stat.customHit("post_detail", "enter_answer")
                .put("qe_post_id", vm().getArticleId())
                .property("reply_target", replyTarget)
                .send2();
        PublishCommentDialog dialog = PublishCommentDialog.newInstance(7,
                replyTarget, targetId, param != null ? "回复" + param.replyToName : null);
        ArticleActivity activity = this;
        // When replying to the article, fresh publish data is built from the current article id
        // each time the dialog asks for it.
        dialog.setPublishCommentDataProvider(() -> param != null ? param : new PublishCommentViewModel.PublishCommentData(7, activity.vm().getArticleId()));
        dialog.setCallbackProvider(() -> activity.vm());
        // Cancelling sends the same reply_target as the entry statistic above.
        dialog.setOnCancelListener(dialogFragment -> {
            Stat.customHit("post_detail", "cancel_answer")
                    .put("qe_post_id", activity.vm().getArticleId())
                    .property("reply_target", replyTarget)
                    .send2();
        });
        dialog.showFragment(getSupportFragmentManager());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Called every time the activity comes back to the foreground.
        vm().resetStartTsWhenBringToTop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // getLocalVisibleRect fills mTempRect in the web view's own coordinates. The read
        // proportion is bottom divided by height, capped at 1. For example, 1000 / 4000 = 0.25. A
        // negative bottom counts as fully read. A zero-height web view is skipped, which also
        // avoids dividing by zero.
        mArticleWebView.getLocalVisibleRect(mTempRect);
        if (mArticleWebView.getHeight() > 0) {
            float readProportion = mTempRect.bottom >= 0
                    ? Math.min(1, (float) mTempRect.bottom / mArticleWebView.getHeight())
                    : 1;
            vm().statArticleReadEnd(readProportion);
        }
    }

    @Override
    protected Map<String, String> statPageShowPublicParams() {
        Map<String, String> map = super.statPageShowPublicParams();
        // The id is taken from the intent, which is updated after publishing. The "from" value may
        // be null.
        map.put("qe_post_id", String.valueOf(getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0)));
        map.put("qe_type", String.valueOf(7));
        map.put("qe_detail_from", getIntent().getStringExtra(EXTRA_ARTICLE_FROM));
        return map;
    }

    /**
     * Used on state restore and on error retry. It hides the notice and the comment title,
     * re-renders the article into the existing web view without a callback, and restarts loading.
     */
    private void reloadArticle() {
        long articleId = getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0);
        long commentIdToJump = getIntent().getLongExtra(EXTRA_JUMP_COMMENT_ID, 0);
        mLayoutLoadingOrNoCommentsNotice.setVisibility(View.GONE);
        mViewCommentHeader.setVisibility(View.GONE);
        ArticleWebViewManager.getInstance().renderArticle(articleId, mArticleWebView, null);
        getViewDelegate().showLoading();
        vm().setArticleIdAndCommentId(articleId, commentIdToJump);
    }

    private void setListeners() {
        Drawable bg = DrawableUtils.createSolidDrawable(getResources().getColor(R.color.default_background1),
                ScreenUtils.dpToPx(16));
        TextView tvPrepareComment = findViewById(R.id.tv_prepare_comment);
        tvPrepareComment.setBackground(bg);

        ArticleActivity activity = this;

        // Does nothing until the article has rendered. Otherwise it records the click and scrolls
        // to the comments, and once logged in it opens the dialog for a comment on the article.
        ViewUtils.setDebouncedClickListener(tvPrepareComment, clickedView -> {
            if (!activity.vm().isRenderedArticleValid()) {
                return;
            }
            activity.vm().statCommentClick();
            activity.scrollToCommentSection();
            activity.setDelayAction(LoginGuard.withLoginCheck(activity,
                    (hasLoggedIn) -> activity.showPublishCommentDialog(null)));
        });

        CheckBox cbLikeCount = findViewById(R.id.cb_like_count);

        // isPressed filters out programmatic checks, such as those from the like-state binding and
        // the reverts below, so they never start a like request. A logged-out user is unchecked at
        // once. If likeArticle returns false, the box reverts to its previous state.
        cbLikeCount.setOnCheckedChangeListener((cb, checked) -> {
            if (cb.isPressed()) {
                NewbieGuideManager.getInstance().dismissArticleLikeGuide();
                if (!UserManager.getInstance().isLoggedIn()) {
                    cb.setChecked(false);
                }
                activity.setDelayAction(LoginGuard.withLoginCheck(activity, hasLoggedIn -> {
                    if (!activity.vm().likeArticle(checked)) {
                        cb.setChecked(!checked);
                    }
                }));
            }
        });

        ViewUtils.setDebouncedClickListener(findViewById(R.id.tv_comment_count),
                clickedView -> activity.scrollToCommentSection());
        ViewUtils.setDebouncedClickListener(findViewById(R.id.iv_more), clickedView -> {
            PopupItem reportItem = new PopupItem<>(activity.getString(R.string.report), null);
            PopupItem banItem = new PopupItem<>(activity.getString(R.string.ban), null);
            // Item positions follow this array: 0 is report and 1 is ban.
            PopupItem[] items = {reportItem, banItem};
            SimplePopupWindow popupWindow = new SimplePopupWindow(activity, items);
            popupWindow.setItemClickListener((position, item) -> {
                // Reporting asks for a reason first. Banning asks for confirmation and then closes
                // the screen.
                switch (position) {
                    case 0:
                        // 举报
                        PopupHelper.showItemDialog(activity, (pos, reason) -> activity.vm().reportArticle(reason));
                        break;
                    case 1:
                        // 屏蔽
                        DialogUtils.createBuilder(activity)
                                .setTitle("屏蔽故事？")
                                .setOnConfirmListener((di, which) -> {
                                    activity.vm().ban();
                                    activity.finish();
                                })
                                .create()
                                .show();
                        break;
                }
            });
            popupWindow.showAt(clickedView);
        });

        findViewById(R.id.tv_share).setOnClickListener(clickedView -> {
            // Sharing is allowed only for a valid rendered article.
            if (activity.vm().isRenderedArticleValid()) {
                activity.vm().statShareClick();
                ShareActivity.openShareActivity(activity, activity.vm().createArticleShareInfo(), true);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(clickedView -> activity.finish());
    }

    private void showReportCommentDialog(Comment comment) {
        ArticleActivity activity = this;
        new MenuDialog(this)
                .addItems(MenuDialog.REPORT_ITEM)
                .setItemClickListener((position, stringRef) -> {
                    // Only the first menu item starts a report. It is then sent with the chosen
                    // reason text for this comment's id.
                    if (position == 0) {
                        PopupHelper.showItemDialog(activity, (whichTypeReason, reasonStr) ->
                                activity.vm().reportComment(comment.id, reasonStr));
                    }
                }).show();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NewbieGuideManager.getInstance().dismissArticleLikeGuide();
        // A web view that never gained height is reported as an exit with a blank page. The web
        // view then loses its render listener and is returned to the manager for reuse.
        if (mArticleWebView.getHeight() <= 0) {
            vm().onExitWithBlank(mArticleWebView.isSetArticleEventRegistered());
        }
        mArticleWebView.clearRenderArticleListener();
        ArticleWebViewManager.getInstance().recycleWebView(mArticleWebView);
    }

    /**
     * When position 0 (the article) is first visible, the list scrolls by the article header's
     * bottom edge, which is its height plus its top. Anything beyond 1500 dp is jumped instantly
     * and the rest is smooth-scrolled. For example, at 3x density the cap is 4500 px, so a bottom
     * edge of 10000 px jumps 5500 and smooth-scrolls 4500. Otherwise the list smooth-scrolls to
     * position 1, the notice that starts the comments.
     */
    private void scrollToCommentSection() {
        RecyclerView recyclerView = mRvBinding.getTarget();
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int pos = layoutManager.findFirstVisibleItemPosition();
        if (pos == 0) {
            final View firstItemView = recyclerView.getChildAt(0);
            final int maxHeightToOffsetToCommentSection = ScreenUtils.dpToPx(1500);
            final int height = firstItemView.getHeight() + firstItemView.getTop();
            int scrollDistance = height;
            if (height > maxHeightToOffsetToCommentSection) {
                scrollDistance = height - maxHeightToOffsetToCommentSection;
                recyclerView.scrollBy(0, scrollDistance);
                scrollDistance = maxHeightToOffsetToCommentSection;
            }
            recyclerView.smoothScrollBy(0, scrollDistance);
        } else {

            recyclerView.smoothScrollToPosition(1);
        }
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        // A not-found article shows a deleted message and hides the button. Any other failure
        // shows a retry button.
        boolean is404 = ArticleWebViewManager.getInstance().isNotFound(getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0));
        if (is404) {
            EmptyErrorViews.getErrorIconView(errorView).setImageResource(R.drawable.user_article_list_empty);
            EmptyErrorViews.getErrorView(errorView).setText("故事已被删除");
            EmptyErrorViews.getErrorButton(errorView).setVisibility(View.GONE);
        } else {
            EmptyErrorViews.getErrorView(errorView).setText("加载失败");
            EmptyErrorViews.getErrorButton(errorView).setText("重试");
        }
    }

    @Override
    public void onErrorClick(View errorView) {
        // 加载文章失败后点击重试
        reloadArticle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only listeners still attached here are removed. The layout listener may already have
        // removed itself after the web view gained height.
        if (mArticleWebView != null) {
            mArticleWebView.clearOnSayingClickListener();
            if (mWebViewLayoutListener != null) {
                mArticleWebView.getViewTreeObserver().removeOnGlobalLayoutListener(mWebViewLayoutListener);
                mWebViewLayoutListener = null;
            }
        }
        dismissSayingActionDialogFragment();
        mSayingClickHandler = null;
    }

    private void showSayingActionDialogFragment(Article.Sentence sentence, String articleAuthorId, boolean isAnonymous) {
        AppLogger.log("showSayingActionDialogFragment: " + sentence.toString());
        // Any earlier dialog is dismissed first, so at most one saying dialog is tracked at a
        // time.
        dismissSayingActionDialogFragment();
        mSayingActionDialogFragment = SayingActionDialogFragment.newInstance(
                vm(), sentence, articleAuthorId, isAnonymous
        );
        mSayingActionDialogFragment.show(getSupportFragmentManager(), "saying_action");
    }

    private void dismissSayingActionDialogFragment() {
        if (mSayingActionDialogFragment != null) {
            // The reference is dropped whether or not the dialog was still showing.
            if (mSayingActionDialogFragment.isShowing()) {
                mSayingActionDialogFragment.dismiss();
            }
            mSayingActionDialogFragment = null;
        }
    }
}
