package com.draratro.android.notification.view;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.draratro.android.R;
import com.draratro.android.notification.pojo.ExpandedNotification;
import com.draratro.android.notification.viewmodel.NotificationListViewModel;

public class ExpandedNotificationBinder extends NotificationItemBinder<ExpandedNotification> {

    private NotificationListViewModel viewModel;

    public ExpandedNotificationBinder(NotificationListViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding b) {
        super.bindItemView(recyclerView, b);
        b.getView(R.id.tv_content).setVisibility(View.VISIBLE);
        b.bindViewEvent(R.id.btn_reply, "ev_reply",
                ViewEventWrappers.debouncedClick, viewModel);

        Drawable bgDrawable = DrawableUtils.createSolidDrawable(recyclerView.getResources()
                .getColor(R.color.constant_white), ScreenUtils.dpToPx(12.0F));
        b.getItemView().findViewById(R.id.layout_content_container).setBackground(bgDrawable);

        b.bind(R.id.tv_event, (RecyclerViewBinding.ValueConverter<ExpandedNotification, String>) ExpandedNotificationBinder::describeAction);
    }

    private static String describeAction(ExpandedNotification notification) {
        if (notification.type == 7 ||
                notification.type == 13 ||
                notification.type == 14) {
            return "评论了你故事";
        } else if (notification.type == 9) {
            return "回答了你的问题";
        } else if (notification.type == 11) {
            return "评论了你的投票";
        } else if (notification.type == 10) {
            return "评论了你的回答";
        } else if (notification.type == 18) {
            return "点亮了你的回答";
        }
        return "回复了你评论";
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding b, ExpandedNotification data, int position) {
        super.bindItemData(recyclerView, b, data, position);
        b.getView(R.id.btn_reply).setVisibility(data.canEntityBeReplied() ? View.VISIBLE : View.GONE);
    }
}
