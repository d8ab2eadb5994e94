/*
 * Sets up a scrolling content list page. onPageInit finds the RecyclerView and SmartRefreshLayout,
 * lets subclasses add item binders through doRecyclerViewBinding, attaches the click listener and
 * binds "dataList" from vm(), then registers one handler per named event. Each handler routes a
 * tapped item to a Navigator call, DeepLinkRouter or a dialog. A scroll listener asks vm() to
 * preload around the visible range when scrolling stops, and to load more near the end. Subclasses
 * choose a card set with bindNormalRecyclerViewBinding or bindHomeRecyclerViewBinding, and
 * mSubItemDetailSingleMode is passed on to question, vote and answer detail pages.
 */
package com.draratro.android.module.base;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators.EaseInterpolator;
import com.draratro.android.R;
import com.draratro.android.article.pojo.Article;
import com.draratro.android.audio.pojo.AudioDetail;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.log.AppLogger;
import com.draratro.android.edit.draft.ArticlePublishManager;
import com.draratro.android.edit.pojo.BaseArticleInfo;
import com.draratro.android.module.home.binding.ContentPlaceholderCard;
import com.draratro.android.module.home.binding.NetworkErrorCard;
import com.draratro.android.module.home.binding.NormalAudioCard;
import com.draratro.android.module.home.binding.QuestionItemBinder;
import com.draratro.android.module.home.viewmodel.ArticleListViewModel;
import com.draratro.android.module.user.item.AnswerItemAdapter;
import com.draratro.android.module.user.item.OneCoverArticleItemAdapter;
import com.draratro.android.module.user.item.QuestionItemAdapter;
import com.draratro.android.module.user.item.ThreeCoverArticleItemAdapter;
import com.draratro.android.module.user.item.VoteItemAdapter;
import com.draratro.android.module.user.item.VoteItemBinder;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.pojo.AdContentItem;
import com.draratro.android.pojo.AnswerContentItem;
import com.draratro.android.pojo.ArticleContentItem;
import com.draratro.android.pojo.AudioArticleContentItem;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.popup.MenuDialog;
import com.draratro.android.stat.Stat;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public abstract class ArticleListFragment<T extends ArticleListViewModel>
        extends WeltezoBaseFragment<T> {

    /**
     * Paging threshold: more items are requested once the last visible position is within this
     * many items of the count, and only when that position is already past this number.
     */
    public static final int LAST_COUNT_TO_LOAD_MORE = 3;

    protected RecyclerView mRecyclerView;
    protected SmartRefreshLayout mSmartRefreshLayout;

    /**
     * Read when the vote binder is built in bindNormalRecyclerViewBinding, so a subclass must set
     * it before doBinding for that binder to see the change; the navigate methods read it at each
     * tap.
     */
    protected boolean mSubItemDetailSingleMode = true;

    @Override
    protected void onPageInit() {
        // Order matters: views are found before doBinding uses mRecyclerView, and the binding
        // exists before initPageData starts loading, so loaded data reaches the list.
        super.onPageInit();
        initView(getView());

        doBinding();

        initPageData();

        // Checked after the load request, so placeholders are set only if vm() still reports no
        // items at that point.
        if (vm().getCount() == 0) {
            vm().setPlaceHolderList();
        }
    }

    /**
     * Default first load; subclasses override this to load differently or not at all.
     */
    protected void initPageData() {
        vm().refresh();
    }

    protected void initView(View pageView) {
        mRecyclerView = pageView.findViewById(R.id.recycler_view);
        mSmartRefreshLayout = pageView.findViewById(R.id.refresh_layout);
        // 设置手指离开屏幕阻尼缓慢回到顶部的动画
        mSmartRefreshLayout.setReboundInterpolator(
                fraction -> EaseInterpolator.getInterpolation(fraction));
        // With the item animator removed, list changes are applied without animation.
        mRecyclerView.setItemAnimator(null);
    }

    protected void doBinding() {
        addExposureViewContainer(mRecyclerView);

        // The layout manager must be set here because the scroll listener below casts it to
        // LinearLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // 设置 RecyclerView 绑定
        RecyclerViewBinding.Builder recyclerViewBindingBuilder =
                new RecyclerViewBinding.Builder().setRecyclerView(mRecyclerView);

        // 设置子类差异的绑定器
        doRecyclerViewBinding(recyclerViewBindingBuilder);
        // 设置点击事件
        RecyclerViewBinding recyclerViewBinding =
                recyclerViewBindingBuilder.setOnItemClickListener("view_event_click_item", vm())
                .build();
        // 绑定数据
        vm().bind("dataList", recyclerViewBinding);

        // Handlers are keyed by event name strings, and the item type in each cast must match what
        // vm() sends under that name.
        vm().bindVmEventHandler("vm_event_item_popup_report_dialog",
                (VmEventHandler<ContentItem>) this::showMenuDialog);
        // With publishInfo present, the article is built locally from it and opened from that
        // object, with publishState forced to 3 for state 7 or to 1 while publishing; otherwise
        // only the id is passed and the detail is loaded by id.
        vm().bindVmEventHandler("vm_event_item_nav_to_article", (VmEventHandler<ArticleContentItem>) item -> {
                    if (item.publishInfo != null) {
                        BaseArticleInfo baseArticleInfo = ArticlePublishManager.getInstance().buildArticleInfo(item.publishInfo);
                        if (item.publishInfo.state == 7) {
                            baseArticleInfo.publishState = 3;
                        } else if (item.publishInfo.isPublishing()) {
                            baseArticleInfo.publishState = 1;
                        }
                        // The cast requires the built BaseArticleInfo to be an Article at runtime.
                        Navigator.openArticle(getContext(), (Article)baseArticleInfo, true, pageName());
                    } else {
                        Navigator.openArticleById(getContext(), item.articleInfo.id, pageName());
                    }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_qa",
                (VmEventHandler<QuestionContentItem>) this::navigateToQADetail);
        vm().bindVmEventHandler("vm_event_item_nav_to_vote",
                (VmEventHandler<VoteContentItem>) this::navigateToVoteDetail);
        vm().bindVmEventHandler("vm_event_item_nav_to_tag",
                (VmEventHandler<HashTagInfo>) this::navigateToTagDetail);
        vm().bindVmEventHandler("vm_event_item_nav_to_user",
                (VmEventHandler<ContentItem>) item -> {
                    Navigator.openUser(getContext(), item.userInfo);
        });
        vm().bindVmEventHandler("vm_event_item_nav_article_comment", new VmEventHandler<ArticleContentItem>() {
            @Override
            public void onEvent(ArticleContentItem listCardItem) {
                // hotComment must be non-null here, since its id is read to open the article at
                // that comment.
                AppLogger.log("hotComment " + listCardItem.articleInfo.hotComment);
                Navigator.openArticleWithComment(getContext(), listCardItem.articleInfo.id,
                                             listCardItem.articleInfo.hotComment.id, ArticleListFragment.this.pageName());
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_ad",
                (VmEventHandler<AdContentItem>) item -> {
                    DeepLinkRouter.openUri(getContext(), item.advertisingInfo.getJumpUrl(), false);
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_audio_article", (VmEventHandler<AudioArticleContentItem>) item -> {
            // Ids of zero or below open a detail built locally from the item; positive ids open
            // the detail by id.
            if (item.getData().id <= 0) { // 临时音频文章
                AudioDetail audioArticle = ArticlePublishManager.getInstance().buildAudioDetail(item.getData());
                Navigator.openAudioDetail(getContext(), audioArticle);
            } else {
                Navigator.openAudioDetailForComment(getContext(), item.getData().id, 0);
            }
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_audio_course", (VmEventHandler<AudioArticleContentItem>) item -> {
            Navigator.openAudioDetailForReply(getContext(), item.getData().id, 0);
        });
        vm().bindVmEventHandler("vm_event_item_nav_to_question_answer",
                                (VmEventHandler<AnswerContentItem>) this::navigateToAnswerItem);

        // Runs on scroll state changes only, not on every scrolled frame.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Stepping back one position, floored at 0, lets preloading also cover the item
                // just above the screen.
                int firstVisibleItemPosition = Math.max(layoutManager.findFirstVisibleItemPosition() - 1, 0);
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    vm().preLoadArticles(firstVisibleItemPosition, lastVisibleItemPosition);
                }
                final int count = vm().getCount();
                // Example: with 20 items, last visible position 17 passes (17 > 3 and 17 >= 17),
                // so loadMore runs; with 4 items, position 3 fails the first test; an empty list
                // reports -1 and fails too. Placeholder lists never trigger it, and the check
                // repeats at each state change while near the end.
                if ((lastVisibleItemPosition > ArticleListFragment.LAST_COUNT_TO_LOAD_MORE)
                        && (lastVisibleItemPosition >= count - ArticleListFragment.LAST_COUNT_TO_LOAD_MORE)
                        && !vm().isPlaceHolder()) {
                    vm().loadMore();
                }
            }
        });
    }

    protected void navigateToQADetail(QuestionContentItem item) {
        Navigator.openQuestionWithTheme(getContext(), item.questionInfo.id, 0, item.mMainColorTheme,
                                        mSubItemDetailSingleMode);
    }

    protected void navigateToVoteDetail(VoteContentItem item) {
        Navigator.openVoteInfo(getContext(), item.voteInfo, mSubItemDetailSingleMode);
    }

    protected void navigateToAnswerItem(AnswerContentItem item) {
        // Does nothing when the answer or its question is missing, since the question id is
        // required.
        if (item.getData() != null && item.getData().questionInfo != null) {
            Navigator.openQuestionWithAnswer(getContext(), item.getData().questionInfo.id,
                    item.getData().id, mSubItemDetailSingleMode);
        }
    }

    protected void navigateToTagDetail(HashTagInfo item) {
        Navigator.openTagDetail(getContext(), item);
    }

    /**
     * Card type given to the normal item adapters; subclasses override it to change their layout.
     */
    protected int cardType() {
        return 3;
    }

    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        // Retrying after an error reloads the list from the start.
        vm().refresh();
    }

    /**
     * Empty hook, so a subclass that does not override it registers no item binders.
     */
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {}

    private void showReportDialog(ContentItem listCardItem) {
        PopupHelper.showItemDialog(getContext(), (pos, text) -> {
            vm().report(listCardItem, text);
        });
    }

    private void showMenuDialog(ContentItem listCardItem) {
        new MenuDialog(getContext())
                .addItems(MenuDialog.BLOCK_ITEM, MenuDialog.REPORT_ITEM)
                .setItemClickListener((position, text) -> {
            // Positions follow the addItems order, 0 for block and 1 for report, so reordering the
            // items means changing these checks.
            if (position == 0) {
                // The click is recorded before the ban itself; report likewise records the click,
                // then opens the reason picker whose chosen text goes to vm().report.
                vm().clickBan(listCardItem);
                vm().ban(listCardItem);
            } else if (position == 1) {
                vm().clickReport(listCardItem);
                showReportDialog(listCardItem);
            }
        }).show();
    }

    protected void bindNormalRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        // Card set for ordinary lists; each binder gets vm() and, where it takes one, cardType().
        builder.addItemBinder(new OneCoverArticleItemAdapter(vm(), cardType()))
        .addItemBinder(new ThreeCoverArticleItemAdapter(vm(), cardType()))
        .addItemBinder(new QuestionItemAdapter(vm()))
        .addItemBinder(new AnswerItemAdapter(vm(), cardType()))
        .addItemBinder(new VoteItemBinder(vm(), cardType(), mSubItemDetailSingleMode))
        .addItemBinder(new VoteItemAdapter(vm(), cardType()))
        .addItemBinder(new NormalAudioCard(vm(), cardType()));
    }

    protected boolean showBigCoverArticle() {
        return false;
    }

    protected void bindHomeRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        // Card set for home-style lists, including placeholder and network error cards; the big
        // cover card is told whether to show via showBigCoverArticle().
        builder
                .addItemBinder(new ContentPlaceholderCard())
                .addItemBinder(new NetworkErrorCard())
                .addItemBinder(new com.draratro.android.module.home.binding.BigCoverArticleCard(vm(), showBigCoverArticle()))
                .addItemBinder(new com.draratro.android.module.home.binding.OneImageArticleCard(vm()))
                .addItemBinder(new com.draratro.android.module.home.binding.ThreeImageArticleCard(vm()))
                .addItemBinder(new QuestionItemBinder(vm()))
                .addItemBinder(new com.draratro.android.module.home.binding.VoteItemBinder(vm()))
                .addItemBinder(new com.draratro.android.module.home.binding.NewVoteCard(vm()))
                .addItemBinder(new com.draratro.android.module.home.binding.AudioArticleCard(vm()));
    }

    public void scrollToTop() {
        ViewUtils.scrollToTop(mRecyclerView);
    }

    protected void scrollToTopAndRefresh() {
        ViewUtils.scrollToTop(mRecyclerView);
        // Scrolls first so the refreshed list is shown from its top.
        vm().refresh();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // Each time the page shows, audio playback is pointed at this page, and a list whose last
        // load ended in an error or a refresh error reloads. Any exception here is swallowed so
        // the page still shows.
        try {
            // 设置音频数据源为当前页面
            GlobalPlayController.getInstance().setPlaySource(Stat.pageNameOf(this));

            ListPageViewModel.State loadingState = vm().getLoadingState();
            if (loadingState == ListPageViewModel.State.STATE_ERROR
                    || loadingState == ListPageViewModel.State.STATE_REFRESH_ERROR) {
                vm().refresh();
            }
        } catch (Throwable ignored) {
        }
    }
}
