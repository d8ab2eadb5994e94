/*
 * Pairs a post with the time and target user of a reply.
 */
package com.weltezo.android.polo;

/**
 *  表示当前说说是你给 某人 回复的
 */
public class UserReply {
    public ShuoshuoInfo publishInfo;
    public long replyTime;
    public User replyToUserInfo;
}
