package com.draratro.android.notification.pojo;

/**
 * Total of unread notices; posted on the EventBus when the counters change.
 */
public class UnreadNotificationCount {
    public int count;

    public UnreadNotificationCount(int count) {
        this.count = count;
    }
}
