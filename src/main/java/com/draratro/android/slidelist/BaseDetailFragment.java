/*
 * Base fragment for a detail page that shows one item, wiring a refresh layout, a list, a header
 * and a footer according to the fragment arguments. onViewCreated reads those arguments to choose
 * single mode or paging mode, enables pull-down and pull-up to match, and binds the layout's
 * loading states to the view model through SmartRefreshComponent. setHeaderView and setFooterView
 * attach click handlers that call abstract hooks implemented by subclasses. The host calls
 * onPageSelected and onPageUnselected, which reset the arguments when the item changes and pass
 * the selection on to the view model.
 */
package com.draratro.android.slidelist;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.report.PopupHelper;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.pojo.ContentItem;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

/**
 * description: 指定position的item的详情Fragment的基类
 */
public abstract class BaseDetailFragment<T extends BaseDetailViewModel> extends WeltezoBaseFragment<T> {

    /**
     * 是否是单数据模式
     */
    public static final String EXTRA_SINGLE_MODE = "extra_single_mode";
    
    /**
     * 指定的position in 当前的list, 小于0表示没有当前的list
     */
    public static final String EXTRA_POSITION_IN_LIST = "extra_position_in_list";

    /**
     * 是否显示自定义的Header了，默认显示
     */
    public static final String EXTRA_SHOW_CUSTOM_HEADER = "extra_show_custom_header";

    /**
     * 是否显示自定义的Footer了，默认显示
     */
    public static final String EXTRA_SHOW_CUSTOM_FOOTER = "extra_show_custom_footer";

    /**
     * 刷新加载组件
     */
    protected NestedSmartRefreshLayout mSmartRefreshLayout;

    /**
     * 列表
     */
    protected RecyclerView mRecyclerView;

    /**
     * 头布局
     */
    protected View mHeaderView;
    /**
     * 尾布局
     */
    protected View mFooterView;

    /**
     * 数据源的Uri
     */
    protected Uri mUriData;

    /**
     * Attached to the refresh layout only outside single mode, and only if it was set through
     * setRefreshReleasedListener before onViewCreated runs; setting it later does not reach an
     * already created view.
     */
    protected NestedSmartRefreshLayout.RefreshPullListener mRefreshReleasedListener;

    public void setUriData(Uri uriData) {
        mUriData = uriData;
    }

    public void setRefreshReleasedListener(NestedSmartRefreshLayout.RefreshPullListener refreshReleasedListener) {
        mRefreshReleasedListener = refreshReleasedListener;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final BaseDetailFragment<T> self = this;
        // Single mode defaults to false when the argument is absent, and outside single mode the
        // fragment starts out marked as not visible to the user.
        final boolean singleMode = getArgumentsSafe().getBoolean(EXTRA_SINGLE_MODE, false);
        if(!singleMode) {
            setUserVisibleHint(false);
        }

        mSmartRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRecyclerView = view.findViewById(R.id.rv_list);
        if (mSmartRefreshLayout != null) {
            if(!singleMode) {
                mSmartRefreshLayout.enableSlideHeaderFooter();
                if (mRefreshReleasedListener != null) {
                    mSmartRefreshLayout.setRefreshPullListener(mRefreshReleasedListener);
                }
            }

            // 下拉刷新
            final int positionInList = getArgumentsSafe().getInt(EXTRA_POSITION_IN_LIST, -1);
            // Pull-down is enabled only for positions above zero, so position 0 and the no-list
            // value -1 cannot pull down, while position 3 can; pull-up on content that does not
            // fill the screen is allowed only outside single mode with a position of 0 or more.
            mSmartRefreshLayout.setEnableRefresh(positionInList > 0);
            // 上拉加载
            mSmartRefreshLayout.setEnableLoadMoreWhenContentNotFull(!singleMode && positionInList >= 0);
            // 绑定到UI上
            new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), (ListPageViewModel)vm())
                    .bindLoadingStateHandler((state, layout, delegate) -> {
                        // Returns true for the initial-refresh, down-refresh, no-more-data and
                        // no-data states, and false for ERROR and for any state not listed.
                        switch (state) {
                            case STATE_INIT_REFRESHING: {
                                // An initial refresh switches load-more back on, undoing a disable
                                // left by an earlier error or no-data state in single mode, and
                                // shows the full-page loading view.
                                layout.setEnableLoadMore(true);
                                self.getViewDelegate().showLoading();
                                return true;
                            }
                            case STATE_DOWN_REFRESHING: {
                                return true;
                            }
                            case STATE_ERROR: {
                                if(singleMode){
                                    layout.setEnableLoadMore(false);
                                }
                                return false;
                            }
                            case STATE_NO_MORE_DATA: {
                                // Load-more is finished with zero delay before the no-more-data
                                // flag is set, so the footer leaves its loading state.
                                layout.finishLoadMore(0);
                                layout.setNoMoreData(true);
                                return true;
                            }
                            case STATE_NO_DATA:
                                // Whichever animation is running, refresh or load-more, is ended
                                // before no-more-data is flagged; in single mode load-more is also
                                // turned off entirely.
                                if (layout.getState() == RefreshState.Refreshing) {
                                    layout.finishRefresh(0);
                                } else if (layout.getState() == RefreshState.Loading) {
                                    layout.finishLoadMore(0);
                                }
                                if(singleMode){
                                    layout.setEnableLoadMore(false);
                                }
                                // 没有数据了
                                layout.setNoMoreData(true);
                                return true;
                        }
                        return false;
                    });

            // 上拉加载更多；下拉只结束刷新
            mSmartRefreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
                @Override
                public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                    // Pull-up asks the view model for the next page.
                    T viewModel = vm();
                    viewModel.loadMore();
                }

                @Override
                public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                    // 只结束刷新状态，不重新请求数据
                    mSmartRefreshLayout.finishRefresh(0);
                }
            });
        }

        if (mRecyclerView != null) {
            // Item animations are turned off and the list uses a vertical layout with a fixed
            // size; the list is made visible here whatever its state in the layout file.
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        View headerView = view.findViewById(R.id.layout_header);
        // The header and footer are shown unless their argument is explicitly false. When the
        // header is hidden, setHeaderView is not called, so mHeaderView stays null and the back,
        // more and scroll-to-top handlers are never attached.
        if (!getArgumentsSafe().getBoolean(EXTRA_SHOW_CUSTOM_HEADER, true)) {
            if (headerView != null) {
                headerView.setVisibility(View.GONE);
            }
        } else {
            setHeaderView(headerView);
        }

        View footerView = view.findViewById(R.id.layout_footer);
        if (!getArgumentsSafe().getBoolean(EXTRA_SHOW_CUSTOM_FOOTER, true)) {
            if (footerView != null) {
                footerView.setVisibility(View.GONE);
            }
        } else {
            if (footerView != null) {
                View tvHint = footerView.findViewById(R.id.tv_prepare_answer);
                // The hint view is looked up without a null check, so the footer layout needs a
                // tv_prepare_answer view; it gets a solid background with a 16dp corner radius.
                tvHint.setBackground(DrawableUtils.createSolidDrawable(getResources().getColor(R.color.default_background1)
                        , ScreenUtils.dpToPx(16f)));
            }
            setFooterView(footerView);
        }
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * The back button finishes the host by casting the context to an Activity, and iv_back is
     * expected in the header. Scroll-to-top on a header click is wired only if mRecyclerView
     * already exists, which holds when this is called from onViewCreated.
     */
    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        if (mHeaderView != null) {
            final BaseDetailFragment self = this;
            View viewBack = mHeaderView.findViewById(R.id.iv_back);
            viewBack.setOnClickListener(v -> ((Activity) self.getContext()).finish());

            initMoreButton();

            if (mRecyclerView != null) {
                ViewUtils.setScrollToTopOnClick(mHeaderView, mRecyclerView);
            }
        }
    }

    protected abstract boolean canShowMoreButton();

    /**
     * Can be called again to update visibility after canShowMoreButton changes; the hidden branch
     * clears the listener, so a hidden button keeps no earlier handler. The header needs an
     * iv_more view.
     */
    protected void initMoreButton() {
        if (mHeaderView != null) {
            View ivMore = mHeaderView.findViewById(R.id.iv_more);
            if (canShowMoreButton()) {
                ivMore.setVisibility(View.VISIBLE);
                final BaseDetailFragment self = this;
                ivMore.setOnClickListener(view -> {
                    // The popup has a single entry at index 0, the report item; choosing it opens
                    // the reason dialog, and the chosen string is passed to onReportReasonClick.
                    PopupItem<String>[] items =
                            new PopupItem[]{
                                    new PopupItem(self.getString(R.string.report), null)
                            };
                    SimplePopupWindow popupWindow = new SimplePopupWindow(self.getContext(), items);
                    popupWindow.setItemClickListener((i, item) -> {
                        if (i == 0) {
                            PopupHelper.showItemDialog(
                                    self.getContext(),
                                    (j, data) -> self.onReportReasonClick(data));
                        }
                    });
                    popupWindow.showAt(view);
                });
            } else {
                ivMore.setVisibility(View.GONE);
                ivMore.setOnClickListener(null);
            }
        }
    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * Both footer buttons use debounced listeners, so rapid taps reach the hooks once, and the
     * footer needs both tv_prepare_answer and tv_share views.
     */
    public void setFooterView(View footerView) {
        mFooterView = footerView;
        if (mFooterView != null) {
            final BaseDetailFragment self = this;
            ViewUtils.setDebouncedClickListener(mFooterView.findViewById(R.id.tv_prepare_answer)
                    , view -> {
                        self.onPrepareCommentClick();
                    });
            ViewUtils.setDebouncedClickListener(mFooterView.findViewById(R.id.tv_share)
                    , view -> {
                        self.onFooterShareClick();
                    });
        }
    }

    /** 点击填写备选回复 */
    protected abstract void onPrepareCommentClick();

    /** Footer分享按钮的点击事件 */
    protected abstract void onFooterShareClick();

    /** 举报选项的点击事件 */
    protected abstract void onReportReasonClick(String data);

    /** 当前页面被选中 */
    public void onPageSelected(ContentItem data, boolean forceRefresh) {
        // For a different item, the arguments are rebuilt with position -1 and the forceRefresh
        // flag. For the same item, pull-up is marked finished when the view model reports no more
        // pages. In both cases the list then scrolls to the top and the view model is told of the
        // selection.
        if (!isSameData(data)) {
            // 不是同一数据就重新设置参数
            setArgumentFromItemData(data, -1, forceRefresh);
        } else {
            // 同一数据且没有更多时，不再支持上拉
            if (!((BaseDetailViewModel) vm()).hasMore()) {
                mSmartRefreshLayout.setNoMoreData(true);
            }
        }
        if (vm() != null) {
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }

            ((BaseDetailViewModel)vm()).onPageSelected(data);
        }
    }

    /**
     * 当前页面不再被选中
     */
    public void onPageUnselected() {
        ((BaseDetailViewModel)vm()).onPageUnselected();
    }

    /**
     * 是否是相同的数据源
     */
    public abstract boolean isSameData(ContentItem data);

    /**
     * 根据item数据设置参数
     *
     * @param data            数据
     * @param positionInList  在列表中的位置
     */
    public abstract void setArgumentFromItemData(ContentItem data, int positionInList, boolean swipeState);
}
