package com.draratro.android.notification.view;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.draratro.android.R;
import com.draratro.android.base.WeltezoBaseActivity;

/**
 * Full-screen host of the notification list.
 */
public class NotificationListActivity extends WeltezoBaseActivity {

    @Override
    protected int getContentLayoutResId() {
        return R.layout.qx_activity_notification_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getHeaderView().setTitle("消息通知");
        getHeaderView().setBackClickListener(v -> finish());

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new NotificationListFragment())
                    .commit();
        }
    }
}
