package com.draratro.android.notification.pojo;

import com.draratro.android.http.ListData;

/**
 * One page of the notification list together with the unread counters.
 */
public class CommentNotificationWrapper {
    public ListData<ExpandedNotification> noticeList;
    public int unReadExpandedNoticeCount;
    public int unReadLikeCount;
    public int unReadNoticeCount;
}
