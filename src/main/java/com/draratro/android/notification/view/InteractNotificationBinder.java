package com.draratro.android.notification.view;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.draratro.android.R;
import com.draratro.android.notification.pojo.InteractNotification;

public class InteractNotificationBinder extends NotificationItemBinder<InteractNotification> {

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding b) {
        super.bindItemView(recyclerView, b);
        b.bind(R.id.tv_event, (RecyclerViewBinding.ValueConverter<InteractNotification, String>) InteractNotificationBinder::describeAction);
    }

    private static String describeAction(InteractNotification notification) {
        String action = "";
        switch (notification.type) {
            case 7:
            case 13:
                action = "喜欢你的故事";
                break;
            case 8:
            case 15:
            case 16:
            case 19:
                action = "喜欢你的评论";
                break;
            case 12:
                action = "关注了你";
                break;
            case 11:
                action = "参与了投票";
                break;
            case 10:
                action = "喜欢你的回答";
                break;
            case 14:
                action = "喜欢你的微课";
                break;
            case 20:
                action = "喜欢这句话";
                break;
            case 18:
                action = "点亮你的回答";
                break;
            default:
                break;
        }
        return action;
    }
}
