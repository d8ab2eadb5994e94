package com.draratro.android.notification.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.EmptyErrorViews;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.notification.viewmodel.NormalNotificationListViewModel;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;

/**
 * System notices, opened from the notification list's second entry.
 */
public class NormalNotificationListActivity extends WeltezoBaseActivity<NormalNotificationListViewModel> {

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHeaderView().setTitle("系统通知");
        getHeaderView().setBackClickListener(v -> finish());

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        SmartRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setEnableRefresh(false);
        new SmartRefreshComponent(refreshLayout, getViewDelegate(), vm()).bindLoadingStateHandler((state, layout, delegate) -> {
            switch (state) {
                case STATE_NO_DATA:
                    if (layout.getState() == RefreshState.Refreshing) {
                        layout.finishRefresh();
                    } else if (layout.getState() == RefreshState.Loading) {
                        layout.finishLoadMore();
                    }
                    layout.setEnableLoadMore(false);
                    delegate.showEmpty();
                    return true;
            }
            return false;
        });

        final RecyclerViewBinding listBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(recyclerView)
                .setOnItemClickListener(NormalNotificationListViewModel.VE_ITEM_CLICK, vm())
                .addItemBinder(new NormalNotificationBinder())
                .build();
        vm().bind("dataList", Collections.emptyList(), listBinding);

        vm().initDataList();
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.GONE);
        EmptyErrorViews.getEmptyInfoView(emptyView).setText("还没有系统通知");
    }

    @Override
    public void onErrorClick(View view) {
        vm().refresh();
    }

    @Override
    public void onEmptyClick(View view) {
        vm().refresh();
    }
}
