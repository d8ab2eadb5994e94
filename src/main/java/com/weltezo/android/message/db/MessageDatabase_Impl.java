/*
 * Concrete MessageDatabase that supplies Room's open helper, invalidation tracker, table wipe and
 * DAO accessor. createOpenHelper wraps a RoomOpenHelper delegate in the SupportSQLiteOpenHelper
 * factory carried by the configuration, so the factory chosen in MessageDatabase.newInstance is
 * the one used. The delegate creates the three tables and their indices on a new file and checks
 * the stored schema after a migration. On open, it hands the connection to the invalidation
 * tracker before user callbacks run. The DAO is created lazily, once per database instance.
 */
package com.weltezo.android.message.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDatabase_Impl extends MessageDatabase {
  // Volatile, so the unlocked read in imDao sees a DAO published by another thread's locked write.
  private volatile IMDao iMDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The version 1 here must equal the @Database version. RoomOpenHelper checks the identity hash
    // stored in the file against the first of the two strings passed at the end, which is the
    // value createAllTables writes.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_message` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `chatType` INTEGER NOT NULL, `clientMsgId` TEXT NOT NULL, `serverMsgId` INTEGER NOT NULL, `sender` INTEGER NOT NULL, `receiver` INTEGER NOT NULL, `msgType` INTEGER NOT NULL, `msgContent` TEXT, `state` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `extendedContent` TEXT)");
        // Unique on clientMsgId: the IGNORE inserts rely on it to drop a second copy of a message,
        // and updates keyed by clientMsgId touch at most one row.
        _db.execSQL("CREATE UNIQUE INDEX `index_chat_message_clientMsgId` ON `chat_message` (`clientMsgId`)");
        // Second unique key, so the same serverMsgId cannot be stored twice within one (chatType,
        // receiver) chat.
        _db.execSQL("CREATE UNIQUE INDEX `index_chat_message_chatType_receiver_serverMsgId` ON `chat_message` (`chatType`, `receiver`, `serverMsgId`)");
        // Non-unique index matching the sender and state filter of queryMyPendingChatMessageList.
        _db.execSQL("CREATE  INDEX `index_chat_message_sender_state` ON `chat_message` (`sender`, `state`)");
        // Composite primary key, so a session is identified by the same (chatType, receiver) pair
        // that filters chat_message.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chat_session` (`chatType` INTEGER NOT NULL, `receiver` INTEGER NOT NULL, `name` TEXT, `icon` TEXT, `expireTime` INTEGER NOT NULL, `style` INTEGER NOT NULL, `unreadMsgCount` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `properties` TEXT, PRIMARY KEY(`chatType`, `receiver`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sync_seq_id` (`id` INTEGER NOT NULL, `seqId` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in the fixed row 42. A later open that expects a
        // different hash fails instead of reading a mismatched schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e307b45dc758add782c60056f63a2bf6\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `chat_message`");
        _db.execSQL("DROP TABLE IF EXISTS `chat_session`");
        _db.execSQL("DROP TABLE IF EXISTS `sync_seq_id`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to each registered callback in list order, and skips the loop when
        // mCallbacks is null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        // Runs before the user onOpen callbacks, so change tracking is ready by the time they
        // touch the tables.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before a migration runs; no table in this schema is FTS.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Runs after a migration. It builds the expected TableInfo for each table from the schema
      // above and throws IllegalStateException at the first table whose live columns, foreign keys
      // or indices differ.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsChatMessage = new HashMap<String, TableInfo.Column>(12);
        // The last argument is the column's position in the primary key, where 0 means not part of
        // it; id is the only key column.
        _columnsChatMessage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsChatMessage.put("chatType", new TableInfo.Column("chatType", "INTEGER", true, 0));
        _columnsChatMessage.put("clientMsgId", new TableInfo.Column("clientMsgId", "TEXT", true, 0));
        _columnsChatMessage.put("serverMsgId", new TableInfo.Column("serverMsgId", "INTEGER", true, 0));
        _columnsChatMessage.put("sender", new TableInfo.Column("sender", "INTEGER", true, 0));
        _columnsChatMessage.put("receiver", new TableInfo.Column("receiver", "INTEGER", true, 0));
        _columnsChatMessage.put("msgType", new TableInfo.Column("msgType", "INTEGER", true, 0));
        _columnsChatMessage.put("msgContent", new TableInfo.Column("msgContent", "TEXT", false, 0));
        _columnsChatMessage.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        _columnsChatMessage.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
        _columnsChatMessage.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        _columnsChatMessage.put("extendedContent", new TableInfo.Column("extendedContent", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatMessage = new HashSet<TableInfo.Index>(3);
        _indicesChatMessage.add(new TableInfo.Index("index_chat_message_clientMsgId", true, Arrays.asList("clientMsgId")));
        _indicesChatMessage.add(new TableInfo.Index("index_chat_message_chatType_receiver_serverMsgId", true, Arrays.asList("chatType", "receiver", "serverMsgId")));
        _indicesChatMessage.add(new TableInfo.Index("index_chat_message_sender_state", false, Arrays.asList("sender", "state")));
        final TableInfo _infoChatMessage = new TableInfo("chat_message", _columnsChatMessage, _foreignKeysChatMessage, _indicesChatMessage);
        // Reads the live schema. Equality also compares indices, so a renamed or dropped index
        // fails validation too.
        final TableInfo _existingChatMessage = TableInfo.read(_db, "chat_message");
        if (! _infoChatMessage.equals(_existingChatMessage)) {
          throw new IllegalStateException("Migration didn't properly handle chat_message(com.weltezo.android.message.db.entity.ChatMessage).\n"
                  + " Expected:\n" + _infoChatMessage + "\n"
                  + " Found:\n" + _existingChatMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsChatSession = new HashMap<String, TableInfo.Column>(9);
        // chatType is position 1 and receiver position 2 of the composite key, matching PRIMARY
        // KEY(chatType, receiver).
        _columnsChatSession.put("chatType", new TableInfo.Column("chatType", "INTEGER", true, 1));
        _columnsChatSession.put("receiver", new TableInfo.Column("receiver", "INTEGER", true, 2));
        _columnsChatSession.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsChatSession.put("icon", new TableInfo.Column("icon", "TEXT", false, 0));
        _columnsChatSession.put("expireTime", new TableInfo.Column("expireTime", "INTEGER", true, 0));
        _columnsChatSession.put("style", new TableInfo.Column("style", "INTEGER", true, 0));
        _columnsChatSession.put("unreadMsgCount", new TableInfo.Column("unreadMsgCount", "INTEGER", true, 0));
        _columnsChatSession.put("flags", new TableInfo.Column("flags", "INTEGER", true, 0));
        _columnsChatSession.put("properties", new TableInfo.Column("properties", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChatSession = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChatSession = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChatSession = new TableInfo("chat_session", _columnsChatSession, _foreignKeysChatSession, _indicesChatSession);
        final TableInfo _existingChatSession = TableInfo.read(_db, "chat_session");
        if (! _infoChatSession.equals(_existingChatSession)) {
          throw new IllegalStateException("Migration didn't properly handle chat_session(com.weltezo.android.message.db.entity.ChatSession).\n"
                  + " Expected:\n" + _infoChatSession + "\n"
                  + " Found:\n" + _existingChatSession);
        }
        final HashMap<String, TableInfo.Column> _columnsSyncSeqId = new HashMap<String, TableInfo.Column>(3);
        _columnsSyncSeqId.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSyncSeqId.put("seqId", new TableInfo.Column("seqId", "INTEGER", true, 0));
        _columnsSyncSeqId.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncSeqId = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncSeqId = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncSeqId = new TableInfo("sync_seq_id", _columnsSyncSeqId, _foreignKeysSyncSeqId, _indicesSyncSeqId);
        final TableInfo _existingSyncSeqId = TableInfo.read(_db, "sync_seq_id");
        if (! _infoSyncSeqId.equals(_existingSyncSeqId)) {
          throw new IllegalStateException("Migration didn't properly handle sync_seq_id(com.weltezo.android.message.db.entity.SyncSeqId).\n"
                  + " Expected:\n" + _infoSyncSeqId + "\n"
                  + " Found:\n" + _existingSyncSeqId);
        }
      }
    }, "e307b45dc758add782c60056f63a2bf6", "c02b75729fa1b7916684a36b3328b68e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(_openHelper)
            .build();
    // The factory comes from the builder configuration: SafeHelperFactory in release builds, and
    // Room's default framework factory otherwise.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty and only the three
    // entity tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "chat_message","chat_session","sync_seq_id");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, since the wipe and
    // VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // If any DELETE throws, the transaction is never marked successful, and endTransaction rolls
      // back all three deletes together.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `chat_message`");
      _db.execSQL("DELETE FROM `chat_session`");
      _db.execSQL("DELETE FROM `sync_seq_id`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, even after a failed delete. The FULL checkpoint copies WAL pages back
      // into the main file before VACUUM rebuilds it; in TRUNCATE journal mode there is no WAL and
      // it does nothing.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public IMDao imDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check under the lock keeps two threads from each creating one.
    if (iMDao != null) {
      return iMDao;
    } else {
      synchronized(this) {
        if(iMDao == null) {
          iMDao = new ChatDao(this);
        }
        return iMDao;
      }
    }
  }
}
