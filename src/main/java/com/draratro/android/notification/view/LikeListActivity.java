/*
 * Screen listing received likes. It builds a vertical RecyclerView inside a SmartRefreshLayout,
 * binds the view model's "dataList" to it, and opens the liked article when the view model fires
 * its navigation event. Loading states go through SmartRefreshComponent, with a custom handler
 * only for the no-data state. The list binding and event handler are set up before initDataList()
 * starts the first load. Taps on the empty or error view reload through refresh().
 */
package com.draratro.android.notification.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.notification.pojo.LikeNotification;
import com.draratro.android.notification.viewmodel.LikeListViewModel;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;

public class LikeListActivity extends WeltezoBaseActivity<LikeListViewModel> {

    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHeaderView().setTitle("收到的喜欢");
        getHeaderView().setBackClickListener(v -> finish());

        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mRefreshLayout = findViewById(R.id.refresh_layout);
        // Pull-down refresh is off, so reloads come from initDataList() and the empty or error
        // taps.
        mRefreshLayout.setEnableRefresh(false);
        mRefreshLayout.setFitsSystemWindows(true);

        final SmartRefreshComponent component =
                new SmartRefreshComponent(mRefreshLayout,
                        getViewDelegate(),
                        vm());
        // 无数据时结束刷新/加载并显示空视图，其余状态不拦截
        component.bindLoadingStateHandler((state, layout, delegate) -> {
            switch (state) {
                case STATE_NO_DATA:
                    // Only the operation currently in progress is finished, checked against the
                    // layout's state; when idle, neither finish call runs.
                    if (layout.getState() == RefreshState.Refreshing) {
                        layout.finishRefresh();
                    } else if (layout.getState() == RefreshState.Loading) {
                        layout.finishLoadMore();
                    }
                    // Disabling load-more stops further page requests once the empty view is
                    // shown.
                    layout.setEnableLoadMore(false);
                    delegate.showEmpty();
                    return true;
            }
            return false;
        });

        // Blank spacer added as the list footer; dpToPx converts 8dp to pixels for the screen
        // density.
        View footerView = new View(this);
        footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(8.0F)));

        // Item clicks are forwarded to the view model as VE_ITEM_CLICK. There they mark the item
        // read and fire the navigation event handled below.
        final RecyclerViewBinding listBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .footerView(footerView, true)
                .setOnItemClickListener(LikeListViewModel.VE_ITEM_CLICK, vm())
                .addItemBinder(new LikeItemViewCreator())
                .build();
        // Starts with an empty list so the adapter has data to bind before the first page arrives.
        vm().bind("dataList", Collections.emptyList(), listBinding)
                .bindVmEventHandler(LikeListViewModel.VME_NAV_TO_ARTICLE_PAGE, (VmEventHandler<LikeNotification>) like -> {
                    // refBizId is passed only when refBizType is 8, otherwise 0L; for example,
                    // type 8 with id 42 passes 42, and type 3 with id 42 passes 0.
                    Navigator.openArticleWithComment(LikeListActivity.this, like.articleId, like.refBizType == 8 ? like.refBizId : 0L, pageName());
                });

        // Called last so the list binding and navigation handler already exist when the first
        // result is delivered.
        vm().initDataList();
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        // Default empty view setup runs first. The icon and info text are then replaced, and the
        // view from getEmptyView is hidden.
        super.onEmptyViewShown(emptyView);
        EmptyErrorViews.getEmptyIconView(emptyView).setImageResource(R.drawable.ic_like_empty_big);
        EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.GONE);
        EmptyErrorViews.getEmptyInfoView(emptyView).setText("还没收到喜欢");
    }

    @Override
    public void onErrorClick(View view) {
        // Both retry paths run refresh(), the same call initDataList() makes.
        vm().refresh();
    }

    @Override
    public void onEmptyClick(View view) {
        vm().refresh();
    }
}
