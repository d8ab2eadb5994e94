/*
 * Shows a vertically scrolling list of votes fed by VoteListViewModel, which publishes "dataList"
 * into a RecyclerViewBinding that renders each item with a multi-option or a two-option binder.
 * onViewCreated sizes the inflated header, then initView assigns the refresh layout and
 * mRecyclerView, and only then wires header taps and bindings, since both need mRecyclerView. The
 * scroll listener asks the view model for more items near the end of the list. View-model events
 * either animate the first load or toast and jump to the top for later prepends, scroll to a
 * position, or open a user page. The list refreshes on creation only when it is still empty, and
 * on a retry tap from the error view.
 */
package com.draratro.android.module.vote.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtil;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.ease.EaseInterpolators;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.edit.MainEditEntryUtil;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.vote.binding.MultiOptionVoteBinding;
import com.draratro.android.module.vote.binding.TwoOptionVoteBinding;
import com.draratro.android.module.vote.pojo.VoteContentItem;
import com.draratro.android.module.vote.viewmodel.VoteListViewModel;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.stat.ContentStat;
import com.draratro.android.stat.PageName;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.util.Collections;

@PageName("vote_list")
public class VoteListFragment extends WeltezoBaseFragment<VoteListViewModel> implements MainTabClickListener {
    /**
     * Distance from the end that triggers loadMore; with 20 items, stopping at position 17 loads
     * more, since 17 > 3 and 17 >= 20 - 3.
     */
    public static final int LAST_COUNT_TO_LOAD_MORE = 3;
    protected SmartRefreshLayout mSmartRefreshLayout;
    private RecyclerView mRecyclerView;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_vote_list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Header gets a 50dp end margin and its height from a dimension resource; the layout
        // params are edited in place, so the cast requires MarginLayoutParams.
        View headerView = getViewDelegate().inflateHeader(R.layout.layout_vote_list_header);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
        layoutParams.setMarginEnd(ScreenUtils.dpToPx(50));
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.weltezo_header_height2);
        // Must run before setScrollToTopOnClick and doBinding, because mRecyclerView is null until
        // initView assigns it.
        initView(view);
        ViewUtils.setScrollToTopOnClick(headerView, mRecyclerView);
        doBinding();
    }

    public void initView(View view) {
        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        // The component observes the view model's loading state to drive the refresh layout's
        // refreshing and loading indicators.
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm()).observeLoadingState();
        mSmartRefreshLayout.setReboundInterpolator(f -> EaseInterpolators.EaseInterpolator.getInterpolation(f));
        mRecyclerView = view.findViewById(R.id.recycler_view);
        this.addExposureViewContainer(mRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // The size lambda ignores position and count and returns 6dp for every gap;
        // decorateLastOne also adds it after the final item.
        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(ContextCompat.getColor(getContext(), R.color.default_background1), 8, (position, childCount, parent) -> ScreenUtils.dpToPx(6));
        itemDecoration.decorateLastOne(true);
        // No item animator, so binding updates redraw rows at once instead of running
        // RecyclerView's default change animations.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The cast relies on the LinearLayoutManager set above; the check runs on every
                // scroll state change, not only when scrolling stops.
                int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                int count = vm().getCount();
                // The first clause stops short lists from paging: with 5 items and position 3
                // visible, 3 > 3 is false, so no loadMore.
                if (lastVisiblePosition > LAST_COUNT_TO_LOAD_MORE && lastVisiblePosition >= count - LAST_COUNT_TO_LOAD_MORE) {
                    vm().loadMore();
                }
            }
        });
        MainEditEntryUtil.addSwipeListener(mRecyclerView);
    }

    private void doBinding() {
        VoteListFragment self = this;
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setOnItemClickListener("", (ListItemViewEventHandler<VoteContentItem>) (cmd, position, item, info, state) -> {
                    // Sends a click stat for the tapped item, then opens the vote list screen
                    // starting at the same adapter position.
                    ContentStat.buildEvent(item, "vote_list", "vote_click").send2();
                    Navigator.openVoteListAt(self.getContext(), position);
                }).addItemBinder(new MultiOptionVoteBinding(vm()))
                .addItemBinder(new TwoOptionVoteBinding(vm()))
                .build();
        // Starts "dataList" as an empty list; the view model later replaces or incrementally
        // updates it through this binding.
        vm().bind("dataList", Collections.emptyList(), binding);
        vm().bindVmEventHandler("vme_on_prepend_list", (VmEventHandler<Integer>) prependCount -> {
            // Equality means every item present was just prepended: 10 prepended of 10 animates,
            // while 5 prepended of 25 takes the toast branch.
            if (prependCount == self.vm().getCount()) {
                //因为是第一次加载数据，直接执行列表变化动画
                AnimationSet animationSet = new AnimationSet(true);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                animationSet.addAnimation(alphaAnimation);
                // Rows slide up from 15% of the list's own height to their place while fading in
                // over 800ms; setFillBefore holds the start state before the animation begins.
                TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0.15f,
                        Animation.RELATIVE_TO_SELF, 0);
                animationSet.addAnimation(translate);
                animationSet.setDuration(800);
                animationSet.setInterpolator(f -> EaseInterpolators.EaseInterpolator.getInterpolation(f));
                animationSet.setFillBefore(true);
                self.mRecyclerView.startAnimation(animationSet);
            } else {
                // The toast reports how many votes were prepended and is shown only while this
                // page is visible, but the jump back to the top happens either way.
                if (self.isPageShow()) {
                    ToastUtil.showShortText(String.format("已为您更新了%d个投票", prependCount));
                }
                AppGlobals.runOnMainThread(() -> self.mRecyclerView.scrollToPosition(0));
            }
        });
        vm().bindVmEventHandler("vme_scroll_to", (VmEventHandler<Integer>) position -> self.mRecyclerView.scrollToPosition(position));
        vm().bindVmEventHandler("vm_event_item_nav_to_user", (VmEventHandler<ContentItem>) item -> Navigator.openUser(self.getContext(), item.userInfo));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A view model that already holds items is not reloaded, so recreating the view keeps the
        // current list.
        if (vm().getCount() == 0) {
            vm().refresh();
        }
    }

    @Override
    protected void onEmptyViewShown(View page) {
        super.onEmptyViewShown(page);
        // Fills the empty page's message and button label; tapping that button goes through
        // onEmptyClick to the vote editor.
        EmptyErrorViews.getEmptyInfoView(page).setText("还没有投票,你可以发起投票看看哦～～");
        EmptyErrorViews.getEmptyView(page).setText("我要发起");
    }

    @Override
    public void onEmptyClick(View emptyView) {
        super.onEmptyClick(emptyView);
        Navigator.openVoteEditor(getContext());
    }

    @Override
    protected void onErrorViewShown(View page) {
        super.onErrorViewShown(page);
    }

    @Override
    public void onErrorClick(View errorView) {
        super.onErrorClick(errorView);
        // Retries from the error page by calling the same refresh used on first creation.
        vm().refresh();
    }

    @Override
    public void onTabClick() {
        // Tapping this tab again scrolls the list back to the top.
        ViewUtils.scrollToTop(mRecyclerView);
    }
}
