package com.draratro.android.notification;

import android.annotation.SuppressLint;

import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.log.AppLogger;
import com.draratro.android.notification.pojo.CommonNotification;
import com.draratro.android.notification.pojo.NewUnreadNotificationEvent;
import com.draratro.android.notification.pojo.UnreadNotificationCount;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Keeps the total of unread notices for the badge. The total comes from the server on refresh, from
 * the counts the notification list posts, and is fetched again when a new notice arrives.
 */
public class UnreadNotificationManager {

    public interface UnreadCountListener {
        void onUnreadCountChanged(int count);
    }

    private static class InstanceHolder {
        private static final UnreadNotificationManager INSTANCE = new UnreadNotificationManager();
    }

    private int unreadCount;
    private UnreadCountListener listener;

    private UnreadNotificationManager() {
        EventBus.getDefault().register(this);
    }

    public static UnreadNotificationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void setUnreadCountListener(UnreadCountListener listener) {
        this.listener = listener;
    }

    @SuppressLint("CheckResult")
    public void refreshUnreadCount() {
        ApiClient.getInstance().getApiService()
                .getUnreadNotificationCount(CommonNotification.getInteractNoticeTypesAsString())
                .subscribeOn(Schedulers.io())
                .compose(ResponseTransformers.extractData())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> setUnreadCount(count.count),
                        e -> AppLogger.warn("refresh unread notification count failed:%s", e));
    }

    public void clearUnreadCount() {
        setUnreadCount(0);
    }

    private void setUnreadCount(int count) {
        unreadCount = count;
        if (listener != null) {
            listener.onUnreadCountChanged(unreadCount);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnreadNotificationCount(UnreadNotificationCount event) {
        setUnreadCount(event.count);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewUnreadNotification(NewUnreadNotificationEvent event) {
        refreshUnreadCount();
    }
}
