/*
 * Shows a vertically scrolling, page-snapping list of questions bound to a QAListViewModel, with
 * an optional full-screen ad overlay on top. onViewCreated sets up the header, refresh layout and
 * RecyclerView, then doBinding links the list, the ad value and two view-model events to the
 * views. onActivityCreated starts the first refresh when the model holds no items. While
 * scrolling, the first item of a settled scroll is reported as the selected position, and more
 * items are requested near the end. The ad runs initAdView, then showAdCover; only a loaded cover
 * attaches the overlay through addAdView, and removeAdView, a tab switch or back press detach it.
 */
package com.draratro.android.qa;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.polo.AD;
import com.weltezo.android.polo.HashTagInfo;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.edit.MainEditEntryUtil;
import com.draratro.android.event.AdVisibilityEvent;
import com.draratro.android.guide.NewbieGuideManager;
import com.draratro.android.module.home.listener.MainFragmentSwitchListener;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.pojo.QuestionContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.stat.PageName;
import com.draratro.android.widget.recycler.PagerSnapStartHelper;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.base.vm.StateObserver;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

@PageName("qa_list")
public class QAListFragment extends WeltezoBaseFragment<QAListViewModel> implements MainFragmentSwitchListener, MainTabClickListener {

    protected SmartRefreshLayout mSmartRefreshLayout;

    private RecyclerView mRecyclerView;

    /**
     * Shared with QAListViewModel: more items are loaded once the last visible position is within
     * 3 of the end, but only past position 3.
     */
    public static final int LAST_COUNT_TO_LOAD_MORE = 3;

    private View mAdView;

    /**
     * The previous scroll state seen by the listener, kept so a settling-to-idle transition can be
     * detected.
     */
    private int mRecyclerViewState;

    private PagerSnapStartHelper mSnapHelper;
    /**
     * -1 means nothing is pending; otherwise it is a position scrolled to while the page was
     * hidden, which onPageShow aligns with the snap helper.
     */
    private int mSnapPositionWhenShow = -1;

    public QAListFragment() {
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_qa_fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View headerView = getViewDelegate().inflateHeader(R.layout.layout_qa_list_header);

        // The cast requires the header's parent to give it margin-carrying layout params; the end
        // margin becomes 50dp and the height the header dimension.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();

        marginLayoutParams.setMarginEnd(ScreenUtils.dpToPx(50.0f));
        marginLayoutParams.height = getResources().getDimensionPixelSize(R.dimen.weltezo_header_height2);

        // initViews must run before setScrollToTopOnClick and doBinding, because both use
        // mRecyclerView.
        initViews(view);

        ViewUtils.setScrollToTopOnClick(headerView, mRecyclerView);

        doBinding();
    }

    private void initViews(View view) {
        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm())
                .observeLoadingState();
        // The refresh rebound uses the same ease curve as the prepend animation in doBinding.
        mSmartRefreshLayout.setReboundInterpolator(f -> EaseInterpolators.EASE.getInterpolation(f));

        mRecyclerView = view.findViewById(R.id.recycler_view);
        addExposureViewContainer(mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The lambda returns 24dp for every index, column and orientation, so all item gaps are
        // the same.
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(0, 8, (int index, int column, int orientation) -> {
            return ScreenUtils.dpToPx(24.0f);
        });
        spaceItemDecoration.decorateLastOne(true);

        // With no item animator, the prepends, appends and single-item updates from the view model
        // redraw without the default change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addItemDecoration(spaceItemDecoration);

        // Kept in a field because onPageShow reuses it to compute a correcting scroll.
        mSnapHelper = new PagerSnapStartHelper();
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int count = vm().getCount();

                // The selection changes only when a settling scroll, such as a snap, comes to
                // rest; the first visible item becomes selected.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mRecyclerViewState == RecyclerView.SCROLL_STATE_SETTLING) {
                    vm().updateSelectedPosition(layoutManager.findFirstVisibleItemPosition());
                }

                // Example: with 20 items, loadMore fires once the last visible position reaches
                // 17. A list of 4 items never triggers it, since its last position, 3, is not
                // above 3. This runs on every scroll state change, so loadMore can be asked for
                // more than once.
                if (lastVisibleItemPosition > LAST_COUNT_TO_LOAD_MORE && lastVisibleItemPosition >= count - LAST_COUNT_TO_LOAD_MORE) {
                    vm().loadMore();
                }

                mRecyclerViewState = newState;
            }
        });

        MainEditEntryUtil.addSwipeListener(mRecyclerView);
    }

    private void doBinding() {
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setOnItemClickListener("", (ListItemViewEventHandler<QuestionContentItem>) (event, itemViewBindingIndex, data, relatedView, relatedObj) -> {
                    // A click sends a stat event, then opens the question list at the tapped row's
                    // binding index.
                    ContentStat.buildEvent(data, "qa_list", "qa_click").send2();

                    // 打开问题列表
                    Navigator.openQuestionListAt(getContext(), itemViewBindingIndex);
                })
                .addItemBinder(new QAListAdapter(vm()))
                .build();

        // The bound list starts empty; the view model then feeds PrependList, AppendList and
        // UpdateSingle values under this same key.
        vm().bind("dataList", Collections.emptyList(), binding);
        vm().bind(QAListViewModel.KEY_AD, new StateObserver<AD>() {
            @Override
            protected void onChanged(AD t) {
                // Only a non-empty ad that arrives while no overlay exists is used; later ad
                // values are ignored until removeAdView clears mAdView. A retry count of 1 allows
                // one reload of the cover.
                if (t != null && !t.isEmpty() && mAdView == null) {
                    initAdView(t);
                    showAdCover(t, 1);
                }
            }
        });

        vm().bindVmEventHandler(QAListViewModel.VME_ON_PREPEND_LIST, (VmEventHandler<Integer>) (Integer newItemCount) -> {
            // getCount already includes the new items, so equality means the list was empty
            // before. Example: 10 items into an empty list gives 10 == 10, and the list fades in
            // and slides up from 15% of its height over 800 ms. Example: 5 items onto 20 gives 5
            // != 25, so the user gets a toast (only while the page is shown) and the list jumps to
            // the top.
            if (newItemCount == vm().getCount()) {
                AnimationSet animationSet = new AnimationSet(true);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                animationSet.addAnimation(alphaAnimation);

                TranslateAnimation slideAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                        TranslateAnimation.RELATIVE_TO_SELF, 0.15f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
                animationSet.addAnimation(slideAnimation);

                animationSet.setDuration(800);
                animationSet.setInterpolator(f -> EaseInterpolators.EASE.getInterpolation(f));

                // Fill-before applies the start values (alpha 0, shifted down) before the
                // animation begins, so the list does not first appear at full opacity.
                animationSet.setFillBefore(true);

                mRecyclerView.startAnimation(animationSet);
            } else {
                if (isPageShow()) {
                    ToastUtil.showShortText(String.format("已为您更新了%d个问答", newItemCount));
                }

                AppGlobals.runOnMainThread(() -> mRecyclerView.scrollToPosition(0));
            }

            // In both cases the first item becomes the selected one.
            vm().updateSelectedPosition(0);
        });
        // The view model sends this when a detail page selects a position. scrollToPosition does
        // not snap, so while the page is hidden the position is kept for onPageShow to align.
        vm().bindVmEventHandler(QAListViewModel.VME_SCROLL_TO, (VmEventHandler<Integer>) position -> {
            mRecyclerView.scrollToPosition(position);
            if(!isPageShow()) {
                mSnapPositionWhenShow = position;
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only an empty view model triggers a refresh here, so a recreated view reuses items the
        // view model already holds.
        if (vm().getCount() == 0) {
            vm().refresh();
        }
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        vm().onPageShow();
        NewbieGuideManager.getInstance().setQaTabGuideShown(true);

        if(mSnapPositionWhenShow != -1) {
            // Deferred and rechecked with isPageShow, since the page may be hidden again before
            // this runs. If the target is not laid out, findViewByPosition gives null and no
            // correction is made, but the pending position is cleared either way. Example: a
            // reported distance of (0, 120) scrolls the list 120 px vertically so the item lines
            // up.
            AppGlobals.runOnMainThread(() -> {
                if(isPageShow()) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    int position = mSnapPositionWhenShow;
                    View targetView = layoutManager.findViewByPosition(position);
                    if(targetView != null) {
                        int[] distance = mSnapHelper.calculateDistanceToFinalSnap(layoutManager, targetView);
                        if(distance[0] != 0 || distance[1] != 0) {
                            mRecyclerView.scrollBy(distance[0], distance[1]);
                        }
                    }

                    mSnapPositionWhenShow = -1;
                }
            });
        }
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        vm().onPageHide();
    }

    private void initAdView(AD ad) {
        if(mAdView == null) {
            // Without a root view nothing is created, and showAdCover then does nothing because
            // mAdView stays null.
            if(getView() == null) return;

            ViewGroup containerView = (ViewGroup) getView();
            // Inflated without attaching, so the overlay appears only once addAdView runs after
            // the cover has loaded.
            mAdView = LayoutInflater.from(getContext()).inflate(R.layout.layout_qa_list_ad, containerView, false);

            // Tapping the cover opens the ad's jump URL and closes the overlay; the close button
            // only closes it.
            ViewUtils.setDebouncedClickListener(mAdView.findViewById(R.id.iv_ad_cover), v -> {
                DeepLinkRouter.openUri(getContext(), ad.getJumpUrl(), false);
                removeAdView();
            });

            ViewUtils.setDebouncedClickListener(mAdView.findViewById(R.id.iv_ad_close), v -> {
                removeAdView();
            });
        }
    }

    private void addAdView() {
        ViewGroup containerView = (ViewGroup) getView();
        if(containerView != null) {
            // The overlay fills the fragment's root view, which must be a ViewGroup, and its
            // visibility is announced on the EventBus.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            containerView.addView(mAdView, lp);

            // 通知
            EventBus.getDefault().post(new AdVisibilityEvent(true));
        }
    }

    /**
     * Clears mAdView so a later ad can be shown, and detaches the ad view if it is attached.
     */
    private void removeAdView() {
        if(mAdView == null) return;

        View adView = mAdView;
        mAdView = null;

        ViewGroup containerView = (ViewGroup) adView.getParent();
        // An ad view that was never attached is released here without posting a hidden event; the
        // event is posted only after a real removal.
        if(containerView == null) return;

        containerView.removeView(adView);

        EventBus.getDefault().post(new AdVisibilityEvent(false));
    }

    private void showAdCover(AD ad, int retryCount) {
        if(mAdView != null) {
            ImageView coverView = mAdView.findViewById(R.id.iv_ad_cover);
            // The cover stays invisible until its first layout, so it is never shown at the wrong
            // height.
            coverView.setVisibility(View.INVISIBLE);

            ViewUtils.addOnceGlobalLayoutListener(coverView, () -> {
                ViewGroup.LayoutParams lps = coverView.getLayoutParams();
                // The height is 4/3 of the width: for example, 300 px wide becomes 400 px tall.
                lps.height = coverView.getWidth() * 4 / 3;

                coverView.setLayoutParams(lps);
                coverView.setVisibility(View.VISIBLE);
            });

            // The image is preloaded, and the listener puts the drawable into the cover itself, so
            // the overlay is attached only after a successful load.
            Glide.with(coverView)
                    .load(ad.bgImgUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            // On failure, the whole method runs again with one fewer try; at zero
                            // the pending overlay is dropped.
                            if(retryCount > 0) {
                                showAdCover(ad, retryCount - 1);
                            } else {
                                removeAdView();
                            }

                            // Returning false leaves Glide's default handling of the target in
                            // place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            coverView.setImageDrawable(drawable);

                            addAdView();

                            // Recording the id lets the view model skip this same ad on a later
                            // refresh.
                            vm().setAdShown(ad.id);

                            return false;
                        }
                    }).preload();
        }
    }

    // ---------------------------------------------
    // 空/错 回调
    // ---------------------------------------------
    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        // Fills in the empty state's info text and button label; onEmptyClick opens the question
        // editor with a null hashtag.
        EmptyErrorViews.getEmptyInfoView(emptyView).setText("还没有发布问题,你可以提个问题看看哦～～");
        EmptyErrorViews.getEmptyView(emptyView).setText("我要提问");
    }

    @Override
    public void onEmptyClick(View v) {
        super.onEmptyClick(v);
        Navigator.openQuestionEditor(getContext(), (HashTagInfo) null);
    }

    @Override
    protected void onErrorViewShown(View errorView) {
        super.onErrorViewShown(errorView);
    }

    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        // A retry from the error view runs a full refresh, which also fetches the ad again when
        // none is held.
        vm().refresh();
    }
    // ---------------------------------------------
    // 空/错 回调 结束
    // ---------------------------------------------

    @Override
    public void onTabClick() {
        // A click on the already-selected tab scrolls the list back to its top.
        ViewUtils.scrollToTop(mRecyclerView);
    }

    @Override
    public void onSwitchHide() {
        // Leaving the tab dismisses a shown ad so it does not stay over another page. An ad whose
        // cover is still loading is kept: it joins this page's hidden root and shows on return.
        if(mAdView != null && mAdView.getParent() != null) {
            removeAdView();
        }
    }

    @Override
    public void onSwitchShow() {
    }

    @Override
    public boolean onBackPressed() {
        // Back closes an attached ad overlay and consumes the press; an ad whose cover is still
        // loading does not block back.
        if(mAdView != null && mAdView.getParent() != null) {
            removeAdView();
            return true;
        } else {
            return super.onBackPressed();
        }
    }
}
