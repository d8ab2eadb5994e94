package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;

import java.util.List;

/**
 * Data of loadHistoryChatMsg: older messages of one session, oldest first.
 */
public class ChatMessageHistory {
    public List<ChatMessage> msgList;
}
