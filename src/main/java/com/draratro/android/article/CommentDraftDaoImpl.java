/*
 * Stores and reads comment drafts keyed by article or comment plus user, using Room's statement
 * helpers over a RoomDatabase. Inserts go through an insertion adapter inside a transaction. Both
 * deletes share one helper that binds the id and user into a reusable prepared statement. Both
 * queries share one helper that returns the draft from the newest matching row.
 */
package com.draratro.android.article;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.draratro.android.article.pojo.CommentDraft;

/**
 * Room-style implementation of CommentDraftDao over the comment_draft table of QrDatabase.
 */
public final class CommentDraftDaoImpl implements CommentDraftDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCommentDraft;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCommentDraftOfArticle;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCommentDraftOfComment;

  public CommentDraftDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCommentDraft = new EntityInsertionAdapter<CommentDraft>(__db) {
      @Override
      public String createQuery() {
        // nullif writes an id of 0 as NULL, so an unset id is stored as NULL. With OR IGNORE, a
        // row that breaks a table constraint is skipped without error and the existing row stays.
        return "INSERT OR IGNORE INTO `comment_draft`(`id`,`userId`,`articleId`,`commentId`,`draft`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CommentDraft value) {
        // Bind indexes start at 1 and follow the column order of the INSERT; draft is the only
        // value that may be bound as NULL.
        stmt.bindLong(1, value.id);
        stmt.bindLong(2, value.userId);
        stmt.bindLong(3, value.articleId);
        stmt.bindLong(4, value.commentId);
        if (value.draft == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.draft);
        }
      }
    };
    this.__preparedStmtOfDeleteCommentDraftOfArticle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM comment_draft WHERE articleId=? and userId=?";
      }
    };
    this.__preparedStmtOfDeleteCommentDraftOfComment = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM comment_draft WHERE commentId=? and userId=?";
      }
    };
  }

  @Override
  public void saveCommentDraft(CommentDraft commentDraft) {
    // endTransaction in finally commits only if setTransactionSuccessful was reached; if insert
    // throws, the transaction is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCommentDraft.insert(commentDraft);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public String queryCommentDraftByArticleId(long articleId, long userId) {
    // Only the first row is read, so with several drafts for the same article and user the one
    // with the highest id wins.
    return queryDraft("SELECT draft FROM comment_draft WHERE articleId=? and userId=? ORDER BY id DESC", articleId, userId);
  }

  @Override
  public String queryCommentDraftByCommentId(long commentId, long userId) {
    return queryDraft("SELECT draft FROM comment_draft WHERE commentId=? and userId=? ORDER BY id DESC", commentId, userId);
  }

  @Override
  public void deleteCommentDraftOfArticle(long articleId, long userId) {
    delete(__preparedStmtOfDeleteCommentDraftOfArticle, articleId, userId);
  }

  @Override
  public void deleteCommentDraftOfComment(long commentId, long userId) {
    delete(__preparedStmtOfDeleteCommentDraftOfComment, commentId, userId);
  }

  private void delete(SharedSQLiteStatement preparedStmt, long id, long userId) {
    // The shared statement is reused across calls, so release in finally returns it even when the
    // delete throws. Positions 1 and 2 match the id and userId placeholders of both delete
    // queries.
    final SupportSQLiteStatement _stmt = preparedStmt.acquire();
    _stmt.bindLong(1, id);
    _stmt.bindLong(2, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      preparedStmt.release(_stmt);
    }
  }

  private String queryDraft(String _sql, long id, long userId) {
    // 2 is the number of placeholders, which is the same in both draft queries.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, id);
    _statement.bindLong(2, userId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final String _result;
      // An empty cursor gives null, and so does a stored NULL draft, so callers cannot tell "no
      // row" from "empty draft row".
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released, and both happen even if reading
      // fails.
      _cursor.close();
      _statement.release();
    }
  }
}
