/*
 * Stores and reads chat messages, chat sessions and a sync sequence record in the chat_message,
 * chat_session and sync_seq_id tables of the RoomDatabase passed to the constructor. The
 * constructor builds one insertion, update or shared statement object per kind of write, each
 * holding a fixed SQL string, and every write method later reuses them inside a transaction of its
 * own. Methods using shared statements bind their arguments first, run the statement in the
 * transaction, and release the statement in the same finally block that ends the transaction. Read
 * methods borrow a pooled RoomSQLiteQuery, walk a cursor and copy each row into a new entity, then
 * close the cursor and release the query. The msgContent, extendedContent and properties columns
 * pass through DatabaseTypeConverters in both directions, while the other columns are bound and
 * read directly.
 */
package com.weltezo.android.message.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.db.entity.SyncSeqId;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IMDao on one RoomDatabase. All statement objects are created once in the constructor
 * and shared by every later call on this instance.
 */
public final class ChatDao implements IMDao {
    /**
     * Target of every adapter, statement and query below, and the source of the beginTransaction
     * and endTransaction calls wrapped around each write.
     */
    private final RoomDatabase database;
    /**
     * Writes ChatMessage rows with INSERT OR IGNORE. A row that hits a key or uniqueness conflict
     * is skipped, and the stored row is kept unchanged.
     */
    private final EntityInsertionAdapter chatMessageInsertAdapter;
    /**
     * Writes ChatSession rows with INSERT OR REPLACE. Saving a session whose key already exists
     * overwrites that row instead of failing.
     */
    private final EntityInsertionAdapter chatSessionInsertAdapter;
    /**
     * Writes the SyncSeqId row with INSERT OR REPLACE. Saving again with the same id replaces the
     * earlier seqId and timestamp.
     */
    private final EntityInsertionAdapter syncSeqIdInsertAdapter;
    /**
     * Rewrites a whole ChatSession row, found by its chatType and receiver pair.
     */
    private final EntityDeletionOrUpdateAdapter chatSessionUpdateAdapter;
    /**
     * Each SharedSQLiteStatement field holds one fixed SQL string. acquire hands out a compiled
     * statement and release gives it back for reuse, so every method that acquires one releases it
     * in a finally block.
     */
    private final SharedSQLiteStatement updateSucceededMessageStatement;
    private final SharedSQLiteStatement updateMessageStateStatement;
    private final SharedSQLiteStatement updateMessageContentStatement;
    private final SharedSQLiteStatement updateMessageContentAndExtendedStatement;
    private final SharedSQLiteStatement updateMessageStateAndExtendedStatement;
    /**
     * Trims one conversation down to its newest server-numbered messages; the cutoff is worked
     * through in deleteOldChatMessages.
     */
    private final SharedSQLiteStatement deleteOldMessagesStatement;
    private final SharedSQLiteStatement deleteMessagesStatement;
    private final SharedSQLiteStatement incrementUnreadCountStatement;
    private final SharedSQLiteStatement updateSessionNameAndIconStatement;
    private final SharedSQLiteStatement clearUnreadCountStatement;
    private final SharedSQLiteStatement deleteSessionStatement;


    /**
     * Only builds the adapters and statement objects. Each SQL string comes from its createQuery
     * override, and nothing runs against the database here.
     */
    public ChatDao(RoomDatabase db) {
        this.database = db;
        this.chatMessageInsertAdapter = new EntityInsertionAdapter<ChatMessage>(db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so a message whose id is still 0 is
                // stored without an explicit id value. Any other id is written as given and can
                // collide, in which case OR IGNORE skips the row.
                return "INSERT OR IGNORE INTO `chat_message`(`id`,`chatType`,`clientMsgId`,`serverMsgId`,`sender`,`receiver`," +
                        "`msgType`,`msgContent`,`state`,`flags`,`timestamp`,`extendedContent`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatMessage value) {
                // Bind indexes 1 to 12 follow the column list in createQuery one for one. Adding
                // or reordering a column means changing both places together.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.chatType);
                // A null clientMsgId is stored as SQL NULL. Such a row can never be found by the
                // clientMsgId lookups and updates below, because clientMsgId=NULL is never true in
                // SQL.
                if (value.clientMsgId == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.clientMsgId);
                }
                stmt.bindLong(4, value.serverMsgId);
                stmt.bindLong(5, value.sender);
                stmt.bindLong(6, value.receiver);
                stmt.bindLong(7, value.msgType);
                // Message content is turned into a string by DatabaseTypeConverters.convert. A
                // null result is bound as NULL, because bindString does not accept null.
                String _tmp = DatabaseTypeConverters.convert(value.getMsgContent());
                if (_tmp == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp);
                }
                stmt.bindLong(9, value.state);
                stmt.bindLong(10, value.flags);
                stmt.bindLong(11, value.timestamp);
                // Extended content is written through convert, but on the way back it is read
                // through convertExtended.
                String _tmp_1 = DatabaseTypeConverters.convert(value.getExtendedContent());
                if (_tmp_1 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp_1);
                }
            }

        };
        this.chatSessionInsertAdapter = new EntityInsertionAdapter<ChatSession>(db) {
            @Override
            public String createQuery() {
                // The primary key of chat_session is not in this file. Whatever conflict triggers
                // the REPLACE removes the old row and inserts this one in its place.
                return "INSERT OR REPLACE INTO `chat_session`" +
                        "(`chatType`,`receiver`,`name`,`icon`,`expireTime`,`style`,`unreadMsgCount`,`flags`,`properties`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatSession value) {
                // Nullable strings get bindNull, and numeric fields are always bound. Indexes 1 to
                // 9 follow the column list in createQuery.
                stmt.bindLong(1, value.chatType);
                stmt.bindLong(2, value.receiver);
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.icon == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.icon);
                }
                stmt.bindLong(5, value.expireTime);
                stmt.bindLong(6, value.style);
                stmt.bindLong(7, value.unreadMsgCount);
                stmt.bindLong(8, value.flags);
                // properties is stored as the string produced by DatabaseTypeConverters.convert,
                // or as NULL when that result is null.
                String _tmp = DatabaseTypeConverters.convert(value.properties);
                if (_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp);
                }
            }

        };
        this.syncSeqIdInsertAdapter = new EntityInsertionAdapter<SyncSeqId>(db) {
            @Override
            public String createQuery() {
                // The id is written as given, with no nullif. queryChatMessageSync reads back only
                // the row whose id is 0.
                return "INSERT OR REPLACE INTO `sync_seq_id`(`id`,`seqId`,`timestamp`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SyncSeqId value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.seqId);
                stmt.bindLong(3, value.timestamp);
            }
        };
        this.chatSessionUpdateAdapter = new EntityDeletionOrUpdateAdapter<ChatSession>(db) {
            @Override
            public String createQuery() {
                // Every column is set from the session, and the row is matched on the same
                // chatType and receiver. As a result the key columns are rewritten with their
                // current values. OR IGNORE skips a change that would break a constraint instead
                // of raising an error.
                return "UPDATE OR IGNORE `chat_session` SET `chatType` = ?,`receiver` = ?,`name` = ?,`icon` = ?," +
                        "`expireTime` = ?,`style` = ?,`unreadMsgCount` = ?,`flags` = ?,`properties` = ? WHERE `chatType` = ? AND `receiver` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ChatSession value) {
                stmt.bindLong(1, value.chatType);
                stmt.bindLong(2, value.receiver);
                if (value.name == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.name);
                }
                if (value.icon == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.icon);
                }
                stmt.bindLong(5, value.expireTime);
                stmt.bindLong(6, value.style);
                stmt.bindLong(7, value.unreadMsgCount);
                stmt.bindLong(8, value.flags);
                String _tmp = DatabaseTypeConverters.convert(value.properties);
                if (_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, _tmp);
                }
                // Parameters 10 and 11 feed the WHERE clause and come from the same session as
                // parameters 1 and 2. The update therefore only touches the row already keyed by
                // that pair and cannot move it to another key.
                stmt.bindLong(10, value.chatType);
                stmt.bindLong(11, value.receiver);
            }

        };
        this.updateSucceededMessageStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Sets the server-side fields of a message found by clientMsgId. msgContent and
                // extendedContent are taken here as plain strings, without conversion.
                return "UPDATE chat_message SET state=?, serverMsgId=?, timestamp=?, msgContent=?, extendedContent=? WHERE clientMsgId=?";
            }
        };
        this.updateMessageStateStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Changes only the state column. Content, timestamps and server ids stay as
                // stored.
                return "UPDATE chat_message SET state=? WHERE clientMsgId=?";
            }
        };
        this.updateMessageContentStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Replaces only the stored msgContent string of the matching message.
                return "UPDATE chat_message SET msgContent=? WHERE clientMsgId=?";
            }
        };
        this.updateMessageContentAndExtendedStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Replaces both content columns in a single statement, so neither column can end
                // up updated without the other.
                return "UPDATE chat_message SET msgContent=?, extendedContent=? WHERE clientMsgId=?";
            }
        };
        this.updateMessageStateAndExtendedStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Changes state and extendedContent together in one statement.
                return "UPDATE chat_message SET state=?, extendedContent=? WHERE clientMsgId=?";
            }
        };
        this.deleteOldMessagesStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Deletes the server-numbered messages below the smallest serverMsgId among the
                // newest LIMIT ones. For example, with serverMsgIds 1 to 10 and LIMIT 3, the
                // sub-select keeps 10, 9 and 8, MIN gives 8, and ids 1 to 7 are removed. Rows with
                // serverMsgId 0 or below are never deleted. If the conversation has LIMIT rows or
                // fewer, nothing lies below MIN and nothing is deleted.
                return "DELETE FROM chat_message WHERE chatType=? AND receiver=? AND serverMsgId > 0 AND serverMsgId < " +
                        "(SELECT MIN(t.serverMsgId) FROM (SELECT serverMsgId FROM chat_message WHERE chatType=? AND receiver=? AND " +
                        "serverMsgId>0 ORDER BY serverMsgId DESC LIMIT ?) t)";
            }
        };
        this.deleteMessagesStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Removes every message of one conversation, including those whose serverMsgId is
                // 0 or below.
                return "DELETE FROM chat_message WHERE chatType=? AND receiver=?";
            }
        };
        this.incrementUnreadCountStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Adds the argument inside SQL, so the new count never depends on a value read
                // earlier by the caller. A negative argument lowers the count.
                return "UPDATE chat_session SET unreadMsgCount=unreadMsgCount+? WHERE chatType=? AND receiver=?";
            }
        };
        this.updateSessionNameAndIconStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Both columns are always written. A null argument stores NULL rather than keeping
                // the old value.
                return "UPDATE chat_session SET name=?, icon=? WHERE chatType=? AND receiver=?";
            }
        };
        this.clearUnreadCountStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Sets the counter to 0 whatever its current value is.
                return "UPDATE chat_session SET unreadMsgCount=0 WHERE chatType=? AND receiver=?";
            }
        };
        this.deleteSessionStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // Removes only the session row. Messages of the same conversation stay until
                // deleteChatMessages is called.
                return "DELETE FROM chat_session WHERE chatType=? AND receiver=?";
            }
        };

    }

    @Override
    public long saveOutgoingChatMessage(ChatMessage msg) {
        long result = 0;

        // endTransaction in the finally block commits only if setTransactionSuccessful was
        // reached. If the insert throws, the transaction is rolled back and the exception leaves
        // the method.
        database.beginTransaction();
        try {
            result = chatMessageInsertAdapter.insertAndReturnId(msg);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    @Override
    public void saveIncomingChatMessageList(List<ChatMessage> msgList) {
        database.beginTransaction();
        try {
            chatMessageInsertAdapter.insert(msgList);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public long saveOrReplaceChatSession(ChatSession session) {
        long result = 0;

        database.beginTransaction();
        try {
            result = chatSessionInsertAdapter.insertAndReturnId(session);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    @Override
    public long saveOrReplaceSyncSeqId(SyncSeqId seqId) {
        long result = 0;

        database.beginTransaction();
        try {
            result = syncSeqIdInsertAdapter.insertAndReturnId(seqId);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    @Override
    public int updateChatSession(ChatSession session) {
        int result = 0;

        database.beginTransaction();
        try {
            // handle binds the session through the update adapter and runs the UPDATE once.
            result += chatSessionUpdateAdapter.handle(session);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return result;
    }

    @Override
    public int updateSucceededChatMessage(String clientMsgId,
                                          int state, long serverMsgId, long timestamp,
                                          String msgContent, String extendedContent) {
        int result = 0;
        // The statement is bound before the transaction starts. release sits in the same finally
        // block as endTransaction, so the shared statement goes back for reuse even when the
        // update throws.
        final SupportSQLiteStatement _stmt = updateSucceededMessageStatement.acquire();

        _stmt.bindLong(1, state);
        _stmt.bindLong(2, serverMsgId);
        _stmt.bindLong(3, timestamp);
        if (msgContent == null) {
            _stmt.bindNull(4);
        } else {
            _stmt.bindString(4, msgContent);
        }
        if (extendedContent == null) {
            _stmt.bindNull(5);
        } else {
            _stmt.bindString(5, extendedContent);
        }
        // A null clientMsgId binds NULL, which matches no row, so the method returns 0 without
        // changing anything.
        if (clientMsgId == null) {
            _stmt.bindNull(6);
        } else {
            _stmt.bindString(6, clientMsgId);
        }

        database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of affected rows. The count is above 1 if
            // several messages share the same clientMsgId.
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateSucceededMessageStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public int updateChatMessageState(String clientMsgId, int state) {
        int result = 0;
        final SupportSQLiteStatement _stmt = updateMessageStateStatement.acquire();

        _stmt.bindLong(1, state);
        if (clientMsgId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, clientMsgId);
        }

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateMessageStateStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public int updateChatMessageContent(String clientMsgId, String msgContent) {
        int result = 0;
        final SupportSQLiteStatement _stmt = updateMessageContentStatement.acquire();

        if (msgContent == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, msgContent);
        }
        if (clientMsgId == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, clientMsgId);
        }

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateMessageContentStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public int updateChatMessageContentAndExtendedContent(String clientMsgId, String msgContent, String extendedContent) {
        int result = 0;
        final SupportSQLiteStatement _stmt = updateMessageContentAndExtendedStatement.acquire();

        if (msgContent == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, msgContent);
        }
        if (extendedContent == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, extendedContent);
        }
        if (clientMsgId == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, clientMsgId);
        }

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateMessageContentAndExtendedStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public int updateChatMessageStateAndExtendedContent(String clientMsgId, int state, String extendedContent) {
        int result = 0;
        final SupportSQLiteStatement _stmt = updateMessageStateAndExtendedStatement.acquire();

        _stmt.bindLong(1, state);
        if (extendedContent == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, extendedContent);
        }
        if (clientMsgId == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, clientMsgId);
        }

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateMessageStateAndExtendedStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public int deleteOldChatMessages(int chatType, long receiver, int count) {
        int result = 0;
        final SupportSQLiteStatement _stmt = deleteOldMessagesStatement.acquire();

        // chatType and receiver are bound twice because the outer DELETE and the inner sub-select
        // each have their own placeholders. Parameters 3 and 4 must equal 1 and 2, or the cutoff
        // would be taken from a different conversation.
        _stmt.bindLong(1, chatType);
        _stmt.bindLong(2, receiver);
        _stmt.bindLong(3, chatType);
        _stmt.bindLong(4, receiver);
        // count is the LIMIT. A count of 0 gives an empty sub-select, MIN is NULL, the comparison
        // is never true, and nothing is deleted. In SQLite a negative LIMIT means no limit, so MIN
        // covers every row and again nothing is deleted.
        _stmt.bindLong(5, count);

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteOldMessagesStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public void deleteChatMessages(int chatType, long receiver) {
        final SupportSQLiteStatement _stmt = deleteMessagesStatement.acquire();

        _stmt.bindLong(1, chatType);
        _stmt.bindLong(2, receiver);

        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteMessagesStatement.release(_stmt);
        }
    }

    @Override
    public int updateChatSessionAndIncrementUnreadMsgCount(int chatType, long receiver, int incrCount) {
        int result = 0;
        final SupportSQLiteStatement _stmt = incrementUnreadCountStatement.acquire();

        _stmt.bindLong(1, incrCount);
        _stmt.bindLong(2, chatType);
        _stmt.bindLong(3, receiver);

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            incrementUnreadCountStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public int updateChatSessionNameAndAvatar(int chatType, long receiver, String name, String icon) {
        int result = 0;
        final SupportSQLiteStatement _stmt = updateSessionNameAndIconStatement.acquire();

        if (name == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, name);
        }
        if (icon == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, icon);
        }
        _stmt.bindLong(3, chatType);
        _stmt.bindLong(4, receiver);

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateSessionNameAndIconStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public int clearChatSessionUnreadMsgCount(int chatType, long receiver) {
        int result = 0;
        final SupportSQLiteStatement _stmt = clearUnreadCountStatement.acquire();

        _stmt.bindLong(1, chatType);
        _stmt.bindLong(2, receiver);

        database.beginTransaction();
        try {
            result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearUnreadCountStatement.release(_stmt);
        }

        return result;
    }

    @Override
    public void deleteChatSession(int chatType, long receiver) {
        final SupportSQLiteStatement _stmt = deleteSessionStatement.acquire();

        _stmt.bindLong(1, chatType);
        _stmt.bindLong(2, receiver);

        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteSessionStatement.release(_stmt);
        }
    }

    @Override
    public List<ChatMessage> queryChatMessageList(int chatType, long receiver) {
        String sql = "SELECT * FROM chat_message WHERE chatType=? AND receiver=? ORDER BY serverMsgId DESC";
        int _argIndex = 1;
        // A pooled query sized for exactly two arguments. _argIndex advances 1, then 2, in the
        // order of the placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 2);

        _statement.bindLong(_argIndex++, chatType);
        _statement.bindLong(_argIndex++, receiver);

        // The cursor must be closed. Everything after this point sits in a try whose finally block
        // closes it.
        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            // Column positions are looked up once, before the loop. getColumnIndexOrThrow fails at
            // once if the table lacks a column, before any row is read.
            int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfChatType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chatType");
            int _cursorIndexOfClientMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
            int _cursorIndexOfServerMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
            int _cursorIndexOfSender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
            int _cursorIndexOfReceiver = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver");
            int _cursorIndexOfMsgType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
            int _cursorIndexOfMsgContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgContent");
            int _cursorIndexOfState = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            int _cursorIndexOfFlags = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfExtendedContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extendedContent");
            // The list capacity is the row count, so the list does not grow while rows are copied.
            List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatMessage _item;
                _item = new ChatMessage();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.chatType = _cursor.getInt(_cursorIndexOfChatType);
                // getString returns null for a NULL column, so a message stored without a
                // clientMsgId comes back with a null one.
                _item.clientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
                _item.serverMsgId = _cursor.getLong(_cursorIndexOfServerMsgId);
                _item.sender = _cursor.getLong(_cursorIndexOfSender);
                _item.receiver = _cursor.getLong(_cursorIndexOfReceiver);
                _item.msgType = _cursor.getInt(_cursorIndexOfMsgType);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfMsgContent);
                // Stored content goes back through DatabaseTypeConverters.convert before it is set
                // on the message.
                _item.setMsgContent(DatabaseTypeConverters.convert(_tmp));
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _item.flags = _cursor.getInt(_cursorIndexOfFlags);
                _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfExtendedContent);
                // extendedContent is read through convertExtended, not convert.
                _item.setExtendedContent(DatabaseTypeConverters.convertExtended(_tmp_1));
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released back to the pool.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ChatMessage> queryMyPendingChatMessageList(long sender, int state, int timeOffset, long now) {
        String sql = "SELECT * FROM chat_message WHERE sender=? AND state=? AND timestamp+?<?";
        int _argIndex = 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 4);

        _statement.bindLong(_argIndex++, sender);
        _statement.bindLong(_argIndex++, state);
        // timeOffset and now are bound as plain numbers. The comparison only makes sense if the
        // caller uses the same time unit as the stored timestamp.
        _statement.bindLong(_argIndex++, timeOffset);
        _statement.bindLong(_argIndex++, now);

        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfChatType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chatType");
            int _cursorIndexOfClientMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
            int _cursorIndexOfServerMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
            int _cursorIndexOfSender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
            int _cursorIndexOfReceiver = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver");
            int _cursorIndexOfMsgType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
            int _cursorIndexOfMsgContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgContent");
            int _cursorIndexOfState = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            int _cursorIndexOfFlags = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfExtendedContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extendedContent");
            List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatMessage _item;
                _item = new ChatMessage();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.chatType = _cursor.getInt(_cursorIndexOfChatType);
                _item.clientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
                _item.serverMsgId = _cursor.getLong(_cursorIndexOfServerMsgId);
                _item.sender = _cursor.getLong(_cursorIndexOfSender);
                _item.receiver = _cursor.getLong(_cursorIndexOfReceiver);
                _item.msgType = _cursor.getInt(_cursorIndexOfMsgType);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfMsgContent);
                _item.setMsgContent(DatabaseTypeConverters.convert(_tmp));
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _item.flags = _cursor.getInt(_cursorIndexOfFlags);
                _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfExtendedContent);
                _item.setExtendedContent(DatabaseTypeConverters.convertExtended(_tmp_1));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ChatMessage queryChatMessage(String clientMsgId) {
        final String _sql = "SELECT * FROM chat_message WHERE clientMsgId=?";
        int _argIndex = 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);

        if (clientMsgId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, clientMsgId);
        }

        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfChatType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chatType");
            int _cursorIndexOfClientMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
            int _cursorIndexOfServerMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
            int _cursorIndexOfSender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
            int _cursorIndexOfReceiver = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver");
            int _cursorIndexOfMsgType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
            int _cursorIndexOfMsgContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgContent");
            int _cursorIndexOfState = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            int _cursorIndexOfFlags = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfExtendedContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extendedContent");
            final ChatMessage _result;
            // Only the first row is read. If several messages share the clientMsgId, which one is
            // returned is not fixed, because the query has no ORDER BY.
            if(_cursor.moveToFirst()) {
                _result = new ChatMessage();
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.chatType = _cursor.getInt(_cursorIndexOfChatType);
                _result.clientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
                _result.serverMsgId = _cursor.getLong(_cursorIndexOfServerMsgId);
                _result.sender = _cursor.getLong(_cursorIndexOfSender);
                _result.receiver = _cursor.getLong(_cursorIndexOfReceiver);
                _result.msgType = _cursor.getInt(_cursorIndexOfMsgType);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfMsgContent);
                _result.setMsgContent(DatabaseTypeConverters.convert(_tmp));
                _result.state = _cursor.getInt(_cursorIndexOfState);
                _result.flags = _cursor.getInt(_cursorIndexOfFlags);
                _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfExtendedContent);
                _result.setExtendedContent(DatabaseTypeConverters.convertExtended(_tmp_1));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int queryChatMessageCount(int chatType, long receiver) {
        final String _sql = "SELECT COUNT(*) FROM chat_message WHERE chatType=? AND receiver=? AND serverMsgId>0";
        int _argIndex = 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);

        _statement.bindLong(_argIndex++, chatType);
        _statement.bindLong(_argIndex++, receiver);

        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            final int _result;
            if(_cursor.moveToFirst()) {
                // Column 0 holds the COUNT(*) value. A conversation with no server-numbered
                // messages gives 0.
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ChatSession> queryChatSessionList() {
        final String _sql = "SELECT * FROM chat_session";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            int _cursorIndexOfChatType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chatType");
            int _cursorIndexOfReceiver = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver");
            int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfIcon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expireTime");
            int _cursorIndexOfStyle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "style");
            int _cursorIndexOfUnreadMsgCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMsgCount");
            int _cursorIndexOfFlags = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            int _cursorIndexOfProperties = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
            List<ChatSession> _result = new ArrayList<ChatSession>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatSession _item;
                _item = new ChatSession();
                _item.chatType = _cursor.getInt(_cursorIndexOfChatType);
                _item.receiver = _cursor.getLong(_cursorIndexOfReceiver);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.icon = _cursor.getString(_cursorIndexOfIcon);
                _item.expireTime = _cursor.getLong(_cursorIndexOfExpireTime);
                _item.style = _cursor.getInt(_cursorIndexOfStyle);
                _item.unreadMsgCount = _cursor.getInt(_cursorIndexOfUnreadMsgCount);
                _item.flags = _cursor.getInt(_cursorIndexOfFlags);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfProperties);
                // properties is rebuilt from its stored string through
                // DatabaseTypeConverters.convert.
                _item.properties = DatabaseTypeConverters.convert(_tmp);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ChatMessage> queryLastChatMessageList() {
        // With SELECT * and GROUP BY, the columns other than chatType and receiver come from one
        // row of each group, chosen by SQLite. MAX(serverMsgId) is used only for sorting.
        final String _sql = "SELECT * FROM chat_message GROUP BY chatType, receiver ORDER BY MAX(serverMsgId) DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfChatType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chatType");
            int _cursorIndexOfClientMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "clientMsgId");
            int _cursorIndexOfServerMsgId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverMsgId");
            int _cursorIndexOfSender = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
            int _cursorIndexOfReceiver = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver");
            int _cursorIndexOfMsgType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgType");
            int _cursorIndexOfMsgContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "msgContent");
            int _cursorIndexOfState = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            int _cursorIndexOfFlags = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfExtendedContent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "extendedContent");
            List<ChatMessage> _result = new ArrayList<ChatMessage>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ChatMessage _item;
                _item = new ChatMessage();
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.chatType = _cursor.getInt(_cursorIndexOfChatType);
                _item.clientMsgId = _cursor.getString(_cursorIndexOfClientMsgId);
                _item.serverMsgId = _cursor.getLong(_cursorIndexOfServerMsgId);
                _item.sender = _cursor.getLong(_cursorIndexOfSender);
                _item.receiver = _cursor.getLong(_cursorIndexOfReceiver);
                _item.msgType = _cursor.getInt(_cursorIndexOfMsgType);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfMsgContent);
                _item.setMsgContent(DatabaseTypeConverters.convert(_tmp));
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _item.flags = _cursor.getInt(_cursorIndexOfFlags);
                _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfExtendedContent);
                _item.setExtendedContent(DatabaseTypeConverters.convertExtended(_tmp_1));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ChatSessionMinimal> queryChatSessionIdList() {
        final String _sql = "SELECT chatType, receiver FROM chat_session";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            int _cursorIndexOfChatType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chatType");
            int _cursorIndexOfReceiver = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver");
            List<ChatSessionMinimal> _result = new ArrayList<ChatSessionMinimal>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                ChatSessionMinimal _item;
                _item = new ChatSessionMinimal();
                _item.chatType = _cursor.getInt(_cursorIndexOfChatType);
                _item.receiver = _cursor.getLong(_cursorIndexOfReceiver);

                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public ChatSession queryChatSession(int chatType, long receiver) {
        final String _sql = "SELECT * FROM chat_session WHERE chatType=? AND receiver=?";
        int _argIndex = 1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);

        _statement.bindLong(_argIndex++, chatType);
        _statement.bindLong(_argIndex++, receiver);

        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            int _cursorIndexOfChatType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "chatType");
            int _cursorIndexOfReceiver = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "receiver");
            int _cursorIndexOfName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            int _cursorIndexOfIcon = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            int _cursorIndexOfExpireTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expireTime");
            int _cursorIndexOfStyle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "style");
            int _cursorIndexOfUnreadMsgCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMsgCount");
            int _cursorIndexOfFlags = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "flags");
            int _cursorIndexOfProperties = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "properties");
            final ChatSession _result;
            // Only the first matching row is copied into the result.
            if(_cursor.moveToFirst()) {
                _result = new ChatSession();
                _result.chatType = _cursor.getInt(_cursorIndexOfChatType);
                _result.receiver = _cursor.getLong(_cursorIndexOfReceiver);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.icon = _cursor.getString(_cursorIndexOfIcon);
                _result.expireTime = _cursor.getLong(_cursorIndexOfExpireTime);
                _result.style = _cursor.getInt(_cursorIndexOfStyle);
                _result.unreadMsgCount = _cursor.getInt(_cursorIndexOfUnreadMsgCount);
                _result.flags = _cursor.getInt(_cursorIndexOfFlags);
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfProperties);
                _result.properties = DatabaseTypeConverters.convert(_tmp);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public SyncSeqId queryChatMessageSync() {
        final String _sql = "SELECT id, seqId, timestamp FROM sync_seq_id WHERE id=0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);

        Cursor _cursor = DBUtil.query(database, _statement, false);
        try {
            int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfSeqId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "seqId");
            int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final SyncSeqId _result;
            if(_cursor.moveToFirst()) {
                final long _tmpSeqId;
                _tmpSeqId = _cursor.getLong(_cursorIndexOfSeqId);
                // SyncSeqId is built from its seqId. id and timestamp are then set on the new
                // object from the same row.
                _result = new SyncSeqId(_tmpSeqId);
                _result.id = _cursor.getInt(_cursorIndexOfId);
                _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
