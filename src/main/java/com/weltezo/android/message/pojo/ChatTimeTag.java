package com.weltezo.android.message.pojo;

/**
 * Row of the chat list that shows the time above the messages that follow it.
 */
public class ChatTimeTag {
    public long timestamp;

    public ChatTimeTag(long timestamp) {
        this.timestamp = timestamp;
    }
}
