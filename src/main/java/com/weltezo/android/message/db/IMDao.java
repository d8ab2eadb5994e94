/*
 * Room data-access interface over the chat_message, chat_session and sync_seq_id tables. Message
 * updates are keyed by clientMsgId. Chat-wide reads, counts and deletes select on the (chatType,
 * receiver) pair, which is also chat_session's primary key. sync_seq_id is read as the single row
 * with id 0.
 */
package com.weltezo.android.message.db;

import static androidx.room.OnConflictStrategy.IGNORE;
import static androidx.room.OnConflictStrategy.REPLACE;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.db.entity.SyncSeqId;

import java.util.List;

@Dao
public interface IMDao {

    /**
     * A row whose clientMsgId or (chatType, receiver, serverMsgId) is already stored hits a unique
     * index and is skipped, so a message delivered again does not duplicate.
     */
    @Insert(onConflict = IGNORE)
    void saveIncomingChatMessageList(List<ChatMessage> chatMessageList);

    /**
     * Returns the new rowid, or -1 when the insert is ignored because that clientMsgId already
     * exists.
     */
    @Insert(onConflict = IGNORE)
    long saveOutgoingChatMessage(ChatMessage chatMessage);

    @Query("SELECT * FROM chat_message WHERE clientMsgId=:clientMsgId")
    ChatMessage queryChatMessage(String clientMsgId);

    /**
     * Writes the server-assigned fields onto the row for clientMsgId. Like the other clientMsgId
     * updates, it returns the count of rows changed, 0 when no row has that id.
     */
    @Query("UPDATE chat_message" +
            " SET state=:state, serverMsgId=:serverMsgId, timestamp=:timestamp," +
            " msgContent=:msgContent, extendedContent=:extendedContent" +
            " WHERE clientMsgId=:clientMsgId")
    int updateSucceededChatMessage(String clientMsgId, int state,
                                   long serverMsgId, long timestamp, String msgContent, String extendedContent);

    @Query("UPDATE chat_message SET state=:state WHERE clientMsgId=:clientMsgId")
    int updateChatMessageState(String clientMsgId, int state);

    @Query("UPDATE chat_message SET state=:state, extendedContent=:extendedContent WHERE clientMsgId=:clientMsgId")
    int updateChatMessageStateAndExtendedContent(String clientMsgId, int state, String extendedContent);

    @Query("UPDATE chat_message SET msgContent=:msgContent WHERE clientMsgId=:clientMsgId")
    int updateChatMessageContent(String clientMsgId, String msgContent);

    @Query("UPDATE chat_message SET msgContent=:msgContent, extendedContent=:extendedContent WHERE clientMsgId=:clientMsgId")
    int updateChatMessageContentAndExtendedContent(String clientMsgId, String msgContent, String extendedContent);

    /**
     * Rows are sorted by descending serverMsgId, so rows still at serverMsgId 0 come after every
     * positive id.
     */
    @Query("SELECT * FROM chat_message WHERE chatType=:chatType AND receiver=:receiver ORDER BY serverMsgId DESC")
    List<ChatMessage> queryChatMessageList(int chatType, long receiver);

    /**
     * Counts only rows with a positive serverMsgId, the same set that deleteOldChatMessages trims.
     */
    @Query("SELECT COUNT(*) FROM chat_message WHERE chatType=:chatType AND receiver=:receiver AND serverMsgId>0")
    int queryChatMessageCount(int chatType, long receiver);

    @Query("DELETE FROM chat_message WHERE chatType=:chatType AND receiver=:receiver")
    void deleteChatMessages(int chatType, long receiver);

    // Keeps only the newest recordsToKeep server-acknowledged messages of the chat
    @Query("DELETE FROM chat_message WHERE chatType=:chatType AND receiver=:receiver AND serverMsgId > 0 AND serverMsgId < " +
            "(SELECT MIN(t.serverMsgId) FROM (SELECT serverMsgId FROM chat_message " +
            "WHERE chatType=:chatType AND receiver=:receiver AND serverMsgId>0 ORDER BY serverMsgId DESC LIMIT :recordsToKeep) t)")
    int deleteOldChatMessages(int chatType, long receiver, int recordsToKeep);

    /**
     * Yields one row per (chatType, receiver) pair, with chats ordered by their highest
     * serverMsgId, descending.
     */
    @Query("SELECT * FROM chat_message GROUP BY chatType, receiver ORDER BY MAX(serverMsgId) DESC")
    List<ChatMessage> queryLastChatMessageList();

    /**
     * Selects rows whose timeout has passed. With timestamp 1000, timeout 500 and nowMills 1600,
     * 1500 < 1600, so the row is returned; at nowMills 1500 it is not.
     */
    @Query("SELECT * FROM chat_message WHERE sender=:sender AND state=:state AND timestamp+:timeout<:nowMills")
    List<ChatMessage> queryMyPendingChatMessageList(long sender, int state, int timeout, long nowMills);

    @Query("SELECT chatType, receiver FROM chat_session")
    List<ChatSessionMinimal> queryChatSessionIdList();

    /**
     * REPLACE deletes any row with the same (chatType, receiver) and inserts this one, so every
     * column, unreadMsgCount included, takes the object's values.
     */
    @Insert(onConflict = REPLACE)
    long saveOrReplaceChatSession(ChatSession chatSession);

    /**
     * Matches on the (chatType, receiver) primary key and returns the count of rows changed, 0
     * when the session is absent.
     */
    @Update(onConflict = IGNORE)
    int updateChatSession(ChatSession chatSession);

    @Query("SELECT * FROM chat_session WHERE chatType=:chatType AND receiver=:receiver")
    ChatSession queryChatSession(int chatType, long receiver);

    @Query("UPDATE chat_session SET name=:name, icon=:avatar WHERE chatType=:chatType AND receiver=:receiver")
    int updateChatSessionNameAndAvatar(int chatType, long receiver, String name, String avatar);

    /**
     * Adds the delta to the stored count: 3 plus an unreadMsgCount of 2 gives 5. Nothing is
     * inserted if the session row is missing.
     */
    @Query("UPDATE chat_session SET unreadMsgCount=unreadMsgCount+:unreadMsgCount WHERE chatType=:chatType AND receiver=:receiver")
    int updateChatSessionAndIncrementUnreadMsgCount(int chatType, long receiver, int unreadMsgCount);

    @Query("UPDATE chat_session SET unreadMsgCount=0 WHERE chatType=:chatType AND receiver=:receiver")
    int clearChatSessionUnreadMsgCount(int chatType, long receiver);

    @Query("DELETE FROM chat_session WHERE chatType=:chatType AND receiver=:receiver")
    void deleteChatSession(int chatType, long receiver);

    @Query("SELECT * FROM chat_session")
    List<ChatSession> queryChatSessionList();

    @Insert(onConflict = REPLACE)
    long saveOrReplaceSyncSeqId(SyncSeqId syncSeqId);

    /**
     * Returns null until a row with id 0 has been saved through saveOrReplaceSyncSeqId.
     */
    @Query("SELECT id, seqId, timestamp FROM sync_seq_id WHERE id=0")
    SyncSeqId queryChatMessageSync();
}
