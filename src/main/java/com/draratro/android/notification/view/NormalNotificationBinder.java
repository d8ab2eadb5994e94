package com.draratro.android.notification.view;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.draratro.android.R;
import com.draratro.android.notification.pojo.NormalNotification;

public class NormalNotificationBinder extends RecyclerItemBinder<NormalNotification> {

    @Override
    public int getLayoutResId() {
        return R.layout.qx_layout_normal_notif_item;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding b) {
        Drawable bgDrawable = DrawableUtils.createSolidDrawable(recyclerView.getResources()
                .getColor(R.color.constant_white), ScreenUtils.dpToPx(12.0F));
        b.getItemView().findViewById(R.id.layout_content_container).setBackground(bgDrawable);
        b.bind(R.id.iv_unread_indicator, new ValueBinding<>(b.getItemView().findViewById(R.id.iv_unread_indicator),
                NormalNotificationBinder::setUnreadIndicatorVisibility));
        b.bind(R.id.tv_time, (RecyclerViewBinding.ValueConverter<Long, String>) TimeFormatUtil::formatRelativeTime);
    }

    private static void setUnreadIndicatorVisibility(View v, Boolean read) {
        v.setVisibility(read ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding b, NormalNotification data, int position) {
        b.setData(R.id.tv_time, data.createTime);
        b.setData(R.id.tv_content, data.content);
        b.setData(R.id.iv_unread_indicator, data.isRead == 1L);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return NormalNotificationBinder::isNotNull;
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }
}
