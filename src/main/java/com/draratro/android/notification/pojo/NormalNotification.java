package com.draratro.android.notification.pojo;

/**
 * A system notice. isRead is 0 while unread and 1 once read.
 */
public class NormalNotification {
    public String content;
    public long createTime;
    public long isRead;
}
