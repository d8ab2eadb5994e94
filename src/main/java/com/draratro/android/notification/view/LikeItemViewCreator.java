package com.draratro.android.notification.view;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.notification.pojo.LikeNotification;

/**
 * Row of the received-likes list: the notification row with the like described as its event.
 */
public class LikeItemViewCreator extends NotificationItemBinder<LikeNotification> {

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding b) {
        super.bindItemView(recyclerView, b);
        b.bind(R.id.tv_event, (RecyclerViewBinding.ValueConverter<LikeNotification, String>) LikeItemViewCreator::describeAction);
    }

    private static String describeAction(LikeNotification notification) {
        return notification.refBizType == 8 ? "喜欢你的评论" : "喜欢你的故事";
    }
}
