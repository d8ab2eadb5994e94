package com.weltezo.android.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.draratro.android.article.CommentDraftDao;
import com.draratro.android.article.CommentDraftDaoImpl;
import com.draratro.android.article.EditTextDraftDao;
import com.draratro.android.article.EditTextDraftDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements QrDatabase on top of Room's runtime. It creates both draft tables on a fresh file and
 * writes Room's identity hash row. After migrations it checks that both tables match the expected
 * schema. Its invalidation tracker watches both tables. It also empties them on request and
 * creates each DAO once per database object. createOpenHelper runs when Room builds the database,
 * and the tracker, mDatabase and the callbacks are set up in onOpen.
 */
public final class QrDatabase_Impl extends QrDatabase {

    /**
     * Volatile so the unlocked null check in editTextDraftDao sees a fully built DAO.
     */
    private volatile EditTextDraftDao _editTextDraftDao;

    private volatile CommentDraftDao _commentDraftDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 3 must equal the @Database version, or Room runs migrations against the wrong schema
        // number.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Runs only when the file has no schema yet. Existing files reach this layout
                // through the migrations in QrDatabase.
                _db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `edit_text_draft` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `draftName` TEXT, `draftId` INTEGER NOT NULL, `draft` TEXT)");
                _db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `comment_draft` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `articleId` INTEGER NOT NULL, `commentId` INTEGER NOT NULL, `draft` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Room compares this stored hash with the one passed to RoomOpenHelper at the end
                // of this method when it opens an existing file. A mismatch makes opening fail.
                _db.execSQL(
                        "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ed91f456794a18e8dd107557b7f094bc\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Room calls this when it rebuilds the file instead of migrating it. Only the two
                // draft tables are dropped.
                _db.execSQL("DROP TABLE IF EXISTS `edit_text_draft`");
                _db.execSQL("DROP TABLE IF EXISTS `comment_draft`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Runs the callbacks registered on the builder, in registration order, after the
                // tables exist.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase and the invalidation tracker are set up before the callbacks, so
                // queries run inside onOpen callbacks already use them.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's full-text sync triggers before a migration. Neither table here is
                // a full-text table.
                androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsEditTextDraft = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
                // Each Column gives the name, the SQL type, whether NOT NULL applies and its
                // primary key position (1 for id, 0 otherwise). For example, a migration that left
                // draftId nullable would read back with notNull false, the TableInfo objects would
                // differ, and opening would throw IllegalStateException.
                _columnsEditTextDraft.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
                _columnsEditTextDraft.put("userId", new androidx.room.util.TableInfo.Column("userId", "INTEGER", true, 0));
                _columnsEditTextDraft.put("draftName", new androidx.room.util.TableInfo.Column("draftName", "TEXT", false, 0));
                _columnsEditTextDraft.put("draftId", new androidx.room.util.TableInfo.Column("draftId", "INTEGER", true, 0));
                _columnsEditTextDraft.put("draft", new androidx.room.util.TableInfo.Column("draft", "TEXT", false, 0));
                final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysEditTextDraft = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
                final HashSet<androidx.room.util.TableInfo.Index> _indicesEditTextDraft = new HashSet<androidx.room.util.TableInfo.Index>(0);
                final androidx.room.util.TableInfo _infoEditTextDraft = new androidx.room.util.TableInfo("edit_text_draft", _columnsEditTextDraft, _foreignKeysEditTextDraft, _indicesEditTextDraft);
                // Reads the columns, foreign keys and indices that the migrated file really has,
                // for comparison with the expected table.
                final androidx.room.util.TableInfo _existingEditTextDraft = androidx.room.util.TableInfo.read(_db, "edit_text_draft");
                if (!_infoEditTextDraft.equals(_existingEditTextDraft)) {
                    throw new IllegalStateException("Migration didn't properly handle edit_text_draft(com.draratro.android.article.pojo.EditDraft).\n"
                            + " Expected:\n" + _infoEditTextDraft + "\n"
                            + " Found:\n" + _existingEditTextDraft);
                }
                final HashMap<String, androidx.room.util.TableInfo.Column> _columnsCommentDraft = new HashMap<String, androidx.room.util.TableInfo.Column>(5);
                _columnsCommentDraft.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1));
                _columnsCommentDraft.put("userId", new androidx.room.util.TableInfo.Column("userId", "INTEGER", true, 0));
                _columnsCommentDraft.put("articleId", new androidx.room.util.TableInfo.Column("articleId", "INTEGER", true, 0));
                _columnsCommentDraft.put("commentId", new androidx.room.util.TableInfo.Column("commentId", "INTEGER", true, 0));
                _columnsCommentDraft.put("draft", new androidx.room.util.TableInfo.Column("draft", "TEXT", false, 0));
                // The comment draft table also expects no foreign keys and no indices.
                final androidx.room.util.TableInfo _infoCommentDraft = new androidx.room.util.TableInfo("comment_draft", _columnsCommentDraft, new HashSet<androidx.room.util.TableInfo.ForeignKey>(0), new HashSet<androidx.room.util.TableInfo.Index>(0));
                final androidx.room.util.TableInfo _existingCommentDraft = androidx.room.util.TableInfo.read(_db, "comment_draft");
                if (!_infoCommentDraft.equals(_existingCommentDraft)) {
                    throw new IllegalStateException("Migration didn't properly handle comment_draft(com.draratro.android.article.pojo.CommentDraft).\n"
                            + " Expected:\n" + _infoCommentDraft + "\n"
                            + " Found:\n" + _existingCommentDraft);
                }
            }
        }, "ed91f456794a18e8dd107557b7f094bc", "ed91f456794a18e8dd107557b7f094bc");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openHelper)
                .build();
        // The factory comes from the builder. In release builds this is QrDatabase's
        // SafeHelperFactory, so the file opens encrypted under the same name.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no views or full-text shadow tables. Writes to either named table notify
        // observers of that table.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "edit_text_draft", "comment_draft");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the deletes and the VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes commit together or not at all.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `edit_text_draft`");
            _db.execSQL("DELETE FROM `comment_draft`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Copies any write-ahead log content into the file. Debug builds use TRUNCATE mode,
            // where no such log exists.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so the file is shrunk only when no outer
            // transaction is open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public EditTextDraftDao editTextDraftDao() {
        // Double-checked locking: the first check skips the lock once the DAO exists, and the
        // second stops two threads from each creating one.
        if (_editTextDraftDao != null) {
            return _editTextDraftDao;
        } else {
            synchronized (this) {
                if (_editTextDraftDao == null) {
                    _editTextDraftDao = new EditTextDraftDaoImpl(this);
                }
                return _editTextDraftDao;
            }
        }
    }

    @Override
    public CommentDraftDao commentDraftDao() {
        // Uses the same double-checked pattern as editTextDraftDao, so each database object
        // creates only one CommentDraftDao.
        if (_commentDraftDao != null) {
            return _commentDraftDao;
        } else {
            synchronized (this) {
                if (_commentDraftDao == null) {
                    _commentDraftDao = new CommentDraftDaoImpl(this);
                }
                return _commentDraftDao;
            }
        }
    }
}
