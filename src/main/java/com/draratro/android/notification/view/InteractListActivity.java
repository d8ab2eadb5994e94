package com.draratro.android.notification.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.component.SmartRefreshComponent;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;
import com.draratro.android.notification.pojo.InteractNotification;
import com.draratro.android.notification.viewmodel.InteractListViewModel;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import java.util.Collections;

/**
 * Interaction notices (likes, follows, votes), opened from the notification list's first entry.
 */
public class InteractListActivity extends WeltezoBaseActivity<InteractListViewModel> {

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_common_smart_refresh_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHeaderView().setTitle("互动通知");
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
                .setOnItemClickListener(InteractListViewModel.VE_ITEM_CLICK, vm())
                .addItemBinder(new InteractNotificationBinder())
                .build();
        vm().bind("dataList", Collections.emptyList(), listBinding)
                .bindVmEventHandler(InteractListViewModel.VME_NAV_TO_ARTICLE_PAGE,
                        (VmEventHandler<InteractNotification>) this::openEntity);

        vm().initDataList();
    }

    /**
     * Follows open the follower; other notices open what was liked or voted on.
     */
    private void openEntity(InteractNotification notification) {
        int type = notification.type;
        if (type == 12) {
            Navigator.openUser(this, notification.userInfo);
        } else if (type == 10 || type == 18) {
            Navigator.openQuestionWithAnswer(this, notification.entityId, notification.refBizId, true);
        } else if (type == 11 || type == 19) {
            Navigator.openVoteById(this, notification.entityId, true);
        } else if (type == 13 || type == 15) {
            Navigator.openAudioDetailForComment(this, notification.entityId, 0L);
        } else if (type == 14 || type == 16) {
            Navigator.openAudioDetailForReply(this, notification.entityId, 0L);
        } else {
            Navigator.openArticleWithComment(this, notification.entityId, type == 8 ? notification.refBizId : 0L, pageName());
        }
    }

    @Override
    protected void onEmptyViewShown(View emptyView) {
        super.onEmptyViewShown(emptyView);
        EmptyErrorViews.getEmptyView(emptyView).setVisibility(View.GONE);
        EmptyErrorViews.getEmptyInfoView(emptyView).setText("还没有互动通知");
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
