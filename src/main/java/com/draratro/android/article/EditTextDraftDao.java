/*
 * Room data access for text drafts in edit_text_draft, where each draft is addressed by draft
 * name, draft id and user id together; save replaces a conflicting row, while delete and read
 * match all three keys.
 */
package com.draratro.android.article;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.draratro.android.article.pojo.EditDraft;

@Dao
public interface EditTextDraftDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long saveDraft(EditDraft editDraft);

    @Query("DELETE FROM edit_text_draft WHERE draftName=:draftName and draftId=:draftId and userId=:userId")
    void deleteDraft(String draftName, long draftId, long userId);

    @Query("SELECT draft FROM edit_text_draft WHERE draftName=:draftName and draftId=:draftId and userId=:userId")
    String queryDraft(String draftName, long draftId, long userId);
}
