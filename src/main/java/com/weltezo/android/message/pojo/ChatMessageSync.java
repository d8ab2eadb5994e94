package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;

import java.util.List;

/**
 * Body of syncMsgResp. A full sync (syncType 1) carries sessionList, each session with its recent
 * messages and unread count; an incremental sync (syncType 2) carries msgList. seqId is the new
 * sync position.
 */
public class ChatMessageSync {
    public int syncType;
    public long seqId;
    public List<ChatMessage> msgList;
    public List<ChatSessionExt> sessionList;

    public static class ChatSessionExt extends ChatSession {
        public List<ChatMessage> msgList;
    }
}
