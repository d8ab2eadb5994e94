/*
 * Shows a user's browsing history in a list backed by UserHistoryListViewModel. Only the user id
 * travels through arguments, and onViewCreated sets it on the view model. Unlike the article list,
 * the swipe listener and error layout are registered for every user, and the empty view has one
 * fixed style. Long presses on items are handed straight to the view model instead of being
 * handled by the fragment.
 */
package com.draratro.android.module.user.view;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.edit.MainEditEntryUtil;
import com.draratro.android.module.base.ArticleListFragment;
import com.draratro.android.module.home.listener.MainTabClickListener;
import com.draratro.android.module.user.viewmodel.UserHistoryListViewModel;
import com.melbelio.easylib.widget.SpaceItemDecoration;

public class UserHistoryListFragment extends ArticleListFragment<UserHistoryListViewModel>
        implements MainTabClickListener {

    /**
     * The user id is stored under key_user_id, the key that onViewCreated reads.
     */
    public static UserHistoryListFragment newInstance(long userId) {
        UserHistoryListFragment fragment = new UserHistoryListFragment();
        Bundle argument = new Bundle();
        argument.putLong("key_user_id", userId);
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        long userId = getArgumentsSafe().getLong("key_user_id");
        vm().setUserId(userId);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Pull-to-refresh is disabled, and SmartRefreshComponent observes the view model's loading
        // state for the refresh layout.
        mSmartRefreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(mSmartRefreshLayout, getViewDelegate(), vm())
                .observeLoadingState();
        // Added for every user here, whereas UserArticleListFragment adds it only for the host
        // user.
        MainEditEntryUtil.addSwipeListener(mRecyclerView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the error state layout is registered, under key 1; the empty view is adjusted in
        // onEmptyViewShown instead.
        getViewDelegate().registerStateView(R.layout.layout_user_article_list_error, 1);
    }

    @Override
    protected void doBinding() {
        super.doBinding();
    }

    @Override
    protected void doRecyclerViewBinding(RecyclerViewBinding.Builder builder) {
        super.doRecyclerViewBinding(builder);
        // bindNormalRecyclerViewBinding runs before the layout manager, decoration and long-press
        // handler are set below.
        bindNormalRecyclerViewBinding(builder);

        int space8 = ScreenUtils.dpToPx(8.0F);
        // A vertical LinearLayoutManager is used, and every gap is 8 dp regardless of position.
        // Long presses tagged view_event_long_click_item go to the view model.
        builder.setLayoutManager(new LinearLayoutManager(getActivity()))
                .setItemDecoration(new SpaceItemDecoration(ContextCompat.getColor(getContext(), R.color.default_background1),
                        8, (position, parent, itemCount) -> {
                    return space8;
                }))
                .setOnItemLongClickListener("view_event_long_click_item", vm())
        ;
    }

    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        // Retries by reloading through the view model after the base error handling has run.
        vm().refresh();
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void onEmptyViewShown(View errorView) {
        super.onEmptyViewShown(errorView);
        // Sets the empty icon and a no-history message, and hides the view returned by
        // getEmptyView.
        EmptyErrorViews.getEmptyIconView(errorView).setImageResource(R.drawable.user_article_list_empty);
        EmptyErrorViews.getEmptyInfoView(errorView).setText("还没有浏览记录");
        EmptyErrorViews.getEmptyView(errorView).setVisibility(View.GONE);
    }


    @Override
    protected void onLoadingViewShown(View errorView) {
        super.onLoadingViewShown(errorView);
        // As in UserArticleListFragment, this centers the progress bar horizontally and ignores
        // any failure, leaving the default placement.
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) EmptyErrorViews.getProgressBar(errorView).getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onTabClick() {
        scrollToTopAndRefresh();
    }
}
