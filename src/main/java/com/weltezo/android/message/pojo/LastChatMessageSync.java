package com.weltezo.android.message.pojo;

/**
 * Body of setLastReadMsg: the last message of a session the current user has read.
 */
public class LastChatMessageSync {
    public int chatType;
    public long receiver;
    public long msgId;

    public LastChatMessageSync(int chatType, long receiver, long msgId) {
        this.chatType = chatType;
        this.receiver = receiver;
        this.msgId = msgId;
    }
}
