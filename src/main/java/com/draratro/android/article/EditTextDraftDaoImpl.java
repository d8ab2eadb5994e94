/*
 * Implements the draft DAO on top of a RoomDatabase. One insertion adapter and one shared delete
 * statement are built in the constructor and reused on every call, while each read borrows a
 * pooled query. Writes run in a transaction that is marked successful only after the statement
 * finishes, so an exception rolls it back. Every borrowed statement or cursor is handed back in a
 * finally block.
 */
package com.draratro.android.article;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.draratro.android.article.pojo.EditDraft;

public final class EditTextDraftDaoImpl implements EditTextDraftDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfEditDraft;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDraft;

  public EditTextDraftDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEditDraft = new EntityInsertionAdapter<EditDraft>(__db) {
      @Override
      public String createQuery() {
        // nullif sends an id of 0 as NULL instead of 0, so an EditDraft whose id is still 0 is
        // inserted without an explicit id, and INSERT OR REPLACE overwrites any row it conflicts
        // with on a unique key.
        return "INSERT OR REPLACE INTO `edit_text_draft`(`id`,`userId`,`draftName`,`draftId`,`draft`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, EditDraft value) {
        // Bind positions must follow the column order in createQuery: id, userId, draftName,
        // draftId, draft.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.userId);
        // Null strings are bound with bindNull because bindString does not accept null.
        if (value.draftName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.draftName);
        }
        stmt.bindLong(4, value.draftId);
        if (value.draft == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.draft);
        }
      }
    };
    this.__preparedStmtOfDeleteDraft = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM edit_text_draft WHERE draftName=? and draftId=? and userId=?";
        return _query;
      }
    };
  }

  @Override
  public long saveDraft(EditDraft editDraft) {
    __db.beginTransaction();
    try {
      // insertAndReturnId returns the SQLite row id of the row just written.
      long _result = __insertionAdapterOfEditDraft.insertAndReturnId(editDraft);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteDraft(String draftName, long draftId, long userId) {
    // acquire hands out the shared compiled statement, and the release in the finally block
    // returns it even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDraft.acquire();
    // In SQL a comparison with NULL is never true, so a null draftName deletes nothing.
    if (draftName == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, draftName);
    }
    _stmt.bindLong(2, draftId);
    _stmt.bindLong(3, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteDraft.release(_stmt);
    }
  }

  @Override
  public String queryDraft(String draftName, long draftId, long userId) {
    final String _sql = "SELECT draft FROM edit_text_draft WHERE draftName=? and draftId=? and userId=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // A null name matches no row for the same reason, so the method then returns null.
    if (draftName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, draftName);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, draftId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, userId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final String _result;
      // Only the first matching row is read. No match gives null, and a stored NULL draft also
      // gives null, so the two cases look the same to callers.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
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
