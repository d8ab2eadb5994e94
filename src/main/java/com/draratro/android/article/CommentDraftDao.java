/*
 * Room access interface for the comment_draft table: one insert, plus a read and a delete keyed
 * either by article or by comment, each limited to a single user's rows.
 */
package com.draratro.android.article;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.draratro.android.article.pojo.CommentDraft;

@Dao
public interface CommentDraftDao {
    /**
     * With IGNORE, an insert whose primary key clashes with an existing row is dropped silently
     * instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void saveCommentDraft(CommentDraft commentDraft);

    /**
     * Yields null when no row matches; the loaders in CommentDraft turn that null into an empty
     * string.
     */
    @Query("SELECT draft FROM comment_draft WHERE articleId=:articleId and userId=:userId")
    String queryCommentDraftByArticleId(long articleId, long userId);

    @Query("SELECT draft FROM comment_draft WHERE commentId=:commentId and userId=:userId")
    String queryCommentDraftByCommentId(long commentId, long userId);

    @Query("DELETE FROM comment_draft WHERE articleId=:articleId and userId=:userId")
    void deleteCommentDraftOfArticle(long articleId, long userId);

    @Query("DELETE FROM comment_draft WHERE commentId=:commentId and userId=:userId")
    void deleteCommentDraftOfComment(long commentId, long userId);
}
