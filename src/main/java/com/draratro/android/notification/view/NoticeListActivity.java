package com.draratro.android.notification.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.EmptyErrorViews;
import com.draratro.android.R;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.base.WeltezoBaseActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;

/**
 * One kind of notices, opened from the notice centre: a titled list that pages on scrolling, with
 * no pull-to-refresh, and an empty state.
 */
abstract class NoticeListActivity<T extends ListPageViewModel<?>> extends WeltezoBaseActivity<T> {
    private final String mTitle;
    private final String mEmptyText;

    NoticeListActivity(String title, String emptyText) {
        mTitle = title;
        mEmptyText = emptyText;
    }

    /** Binds the list's items; the view model's "ve_item_click" event is their click. */
    protected abstract RecyclerItemBinder<?> itemBinder();

    /** Binds what the view model asks of the page, then loads the first page. */
    protected abstract void start();

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHeaderView().setTitle(mTitle);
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
                .setOnItemClickListener("ve_item_click", vm())
                .addItemBinder(itemBinder())
                .build();
        vm().bind("dataList", Collections.emptyList(), listBinding);
        start();
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.GONE);
        EmptyErrorViews.getEmptyInfoView(emptyView).setText(mEmptyText);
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
