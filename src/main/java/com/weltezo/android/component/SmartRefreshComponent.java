/*
 * Connects a SmartRefreshLayout and a view delegate to a ListPageViewModel. Pull-to-refresh and
 * load-more gestures call the view model. Changes to the view model's "dataLoadingState" then
 * drive the layout's animations and decide whether the delegate shows loading, content, empty or
 * error. The constructor installs the gesture listener at once. State observation starts only when
 * observeLoadingState or bindLoadingStateHandler is called. An optional handler sees each state
 * first and can take it over.
 */
package com.weltezo.android.component;

import androidx.annotation.NonNull;

import com.weltezo.android.util.ToastUtil;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.log.AppLogger;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.StateObserver;

public class SmartRefreshComponent {

    private SmartRefreshLayout refreshLayout;
    private ListPageViewModel viewModel;
    private ViewDelegate viewDelegate;

    public SmartRefreshComponent(SmartRefreshLayout refreshLayout, ViewDelegate view, ListPageViewModel viewModel) {
        this.refreshLayout = refreshLayout;
        this.viewModel = viewModel;
        this.viewDelegate = view;
        // From this point a pull or a scroll to the footer reaches the view model, even before any
        // state is observed.
        bindRefreshListener();
    }

    private void bindRefreshListener() {
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                viewModel.loadMore();
            }

            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                viewModel.refresh();
            }
        });
    }

    /**
     * Binds the observer with only the default handling, with no handler in front of it.
     */
    public void observeLoadingState() {
        bindLoadingStateHandler(null);
    }

    /**
     * The handler's true return skips the switch for that state, while false lets the default run
     * as well. For example, DefaultLoadingStateHandler returns true for STATE_ERROR, so the error
     * view and the finishing of animations below never happen for it.
     */
    public void bindLoadingStateHandler(final LoadingStateChangeHandler changeHandler) {

        viewModel.bind("dataLoadingState", new StateObserver<ListPageViewModel.State>() {

            @Override
            protected void onChanged(ListPageViewModel.State state) {
                AppLogger.log("loading state: " + state);
                if (changeHandler != null && changeHandler.handleStateChange(state, refreshLayout, viewDelegate)) {
                    return;
                }
                switch (state) {
                    case STATE_INIT_REFRESHING:
                        viewDelegate.showLoading();
                        break;
                    // A refresh started by the view model instead of by a pull leaves the layout
                    // idle, so the header animation is started here. When the user pulled, the
                    // layout is already Refreshing and is left alone.
                    case STATE_DOWN_REFRESHING:
                        if (!(isRefreshing())) {
                            refreshLayout.autoRefreshAnimationOnly();
                        }
                        viewDelegate.showContent();
                        break;
                    // Each finish call is guarded by the layout's state, so only an animation that
                    // is actually running is stopped.
                    case STATE_LOAD_MORE_ERROR:
                        if (isLoading()) {
                            refreshLayout.finishLoadMore();
                        }
                        ToastUtil.showShortText("加载失败");
                        break;
                    case STATE_REFRESH_ERROR:
                        if (isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                        ToastUtil.showShortText("刷新失败");
                        break;
                    // Load-more is turned off for an empty list and is turned back on only by
                    // STATE_SUCCESS.
                    case STATE_NO_DATA:
                        if (isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                        if (isLoading()) {
                            refreshLayout.finishLoadMore();
                        }
                        refreshLayout.setEnableLoadMore(false);
                        viewDelegate.showEmpty();
                        break;
                    case STATE_ERROR:
                        if (isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                        if (isLoading()) {
                            refreshLayout.finishLoadMore();
                        }
                        viewDelegate.showError();
                        break;
                    // The no-more-data flag is set directly only after a refresh.
                    // finishLoadMoreWithNoMoreData then marks the footer as exhausted in every
                    // case.
                    case STATE_NO_MORE_DATA:

                        viewDelegate.showContent();
                        if (isRefreshing()) {
                            refreshLayout.finishRefresh();
                            refreshLayout.setNoMoreData(true);
                        }
                        refreshLayout.finishLoadMoreWithNoMoreData();
                        break;
                    case STATE_SUCCESS:
                        viewDelegate.showContent();
                        if (isRefreshing()) {
                            refreshLayout.finishRefresh();
                        }
                        if (isLoading()) {
                            // A delay of 0 closes the footer at once.
                            refreshLayout.finishLoadMore(0);
                        }
                        // Turns load-more back on after an earlier STATE_NO_DATA.
                        refreshLayout.setEnableLoadMore(true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * True only while the header refresh runs. Loading, checked below, is the footer's load-more
     * state.
     */
    private boolean isRefreshing() {
        return refreshLayout.getState() == RefreshState.Refreshing;
    }

    private boolean isLoading() {
        return refreshLayout.getState() == RefreshState.Loading;
    }

    /**
     * Lets a screen replace the default reaction to chosen states. It receives the layout and
     * delegate so that it can drive them itself.
     */
    public interface LoadingStateChangeHandler {

        boolean handleStateChange(ListPageViewModel.State state, SmartRefreshLayout refreshLayout, ViewDelegate view);
    }
}
