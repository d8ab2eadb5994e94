package com.draratro.android.notification.view;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;

import com.draratro.android.notification.viewmodel.NormalNotificationListViewModel;

/**
 * System notices, opened from the notification list's second entry.
 */
public class NormalNotificationListActivity extends NoticeListActivity<NormalNotificationListViewModel> {

    public NormalNotificationListActivity() {
        super("系统通知", "还没有系统通知");
    }

    @Override
    protected RecyclerItemBinder<?> itemBinder() {
        return new NormalNotificationBinder();
    }

    @Override
    protected void start() {
        vm().initDataList();
    }
}
