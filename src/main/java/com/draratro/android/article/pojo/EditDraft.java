/*
 * Stores editor drafts in the Room table edit_text_draft, with each row keyed by draft name,
 * business id and user id. The draft name constants separate business areas such as articles,
 * comments and votes. DEFAULT_DRAFT_ENGINE performs loads, saves and deletes for the signed-in
 * user, running database work on the IO scheduler and returning results on the main thread.
 */
package com.draratro.android.article.pojo;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.weltezo.android.db.QrDatabase;
import com.weltezo.android.manager.UserManager;
import com.draratro.android.log.AppLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.Callable;

/** 存于数据库的草稿model. */
@Entity(tableName = "edit_text_draft")
public class EditDraft {

  // 所有草稿类型
  public static final String DRAFT_NAME_ARTICLE = "article"; // 文字文章
  public static final String DRAFT_NAME_AUDIO_ARTICLE = "audio_article"; // 语音故事
  public static final String DRAFT_NAME_COURSE_ARTICLE = "course_article"; // 课程

  public static final String DRAFT_NAME_COMMENT = "comment"; // 评论
  public static final String DRAFT_NAME_ANSWER = "answer"; // 回答提问
  public static final String DRAFT_NAME_QUESTION = "question"; // 提问
  public static final String DRAFT_NAME_VOTE = "vote"; // 发起投票
  public static final String DRAFT_NAME_VOTE_COMMENT = "vote_comment"; // 投票评论

  public static final String DRAFT_NAME_AUDIO_ARTICLE_COMMENT = "audio_article_comment";
  public static final String DRAFT_NAME_COURSE_ARTICLE_COMMENT = "course_article_comment";

  public static final DraftEngine DEFAULT_DRAFT_ENGINE = new DefaultDraftEngine();

  // 系统id
  @PrimaryKey(autoGenerate = true)
  public int id;

  // 草稿名称（区分业务）
  public String draftName;

  // 业务id
  public long draftId;

  // 用户id
  public long userId;

  // 草稿内容
  public String draft;

  public EditDraft() {
  }

  @Ignore
  public EditDraft(String draftName, long draftId, long userId, String draft) {
    this.draftName = draftName;
    this.draftId = draftId;
    this.userId = userId;
    this.draft = draft;
  }

  /*
   * DraftEngine 草稿引擎，按草稿名称、业务id和当前用户存取草稿。
   */
  public interface DraftEngine {

    /*
     * 查询草稿
     *
     * @param businessId 每个业务的id
     */
    Observable<String> loadDraft(String draftName, long businessId);

    /*
     * 保存草稿
     */
    void saveDraftAsync(String draftName, long businessId, String draft);

    /*
     * 清空草稿
     */
    void deleteDraftAsync(String draftName, long businessId);
  }

  /**
   * Reads the user id when each method is called, not when the work runs, so the draft stays tied
   * to the user active at that moment.
   */
  private static class DefaultDraftEngine implements DraftEngine {

    @Override
    public Observable<String> loadDraft(String draftName, long businessId) {
      long userId = UserManager.getInstance().getUserId();
      // Returns a cold Observable, so the query runs only when it is subscribed.
      return io.reactivex.Observable.fromCallable(
          (Callable<String>) () -> {
            String editTextDraftStr =
                QrDatabase.instance().editTextDraftDao().queryDraft(draftName, businessId, userId);

            // A missing draft is emitted as an empty string, so subscribers always receive a value
            // rather than an error.
            if (editTextDraftStr == null) {
              editTextDraftStr = "";
            }
            return editTextDraftStr;
          })
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void saveDraftAsync(String draftName, long businessId, String draft) {
      long userId = UserManager.getInstance().getUserId();
      // Deletes before inserting, so the saved draft replaces any earlier one for the same name,
      // business id and user.
      io.reactivex.Observable.fromCallable(
          (Callable<Long>) () -> {
            // 先删掉草稿 再存
            QrDatabase.instance().editTextDraftDao().deleteDraft(draftName, businessId, userId);

            return QrDatabase.instance()
                .editTextDraftDao()
                .saveDraft(new EditDraft(draftName, businessId, userId, draft));
          })
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              (Consumer<Long>) ret -> {
                AppLogger.log("saveDraft of %s ret:%d", draftName, ret);
              },
              Throwable::printStackTrace);
    }

    @Override
    public void deleteDraftAsync(String draftName, long businessId) {
      long userId = UserManager.getInstance().getUserId();
      // Errors are only printed; callers get no completion or failure signal.
      io.reactivex.Observable.fromCallable(
          (Callable<Boolean>) () -> {
            QrDatabase.instance().editTextDraftDao().deleteDraft(draftName, businessId, userId);

            return true;
          })
          .subscribeOn(io.reactivex.schedulers.Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              (Consumer<Boolean>) f -> {
                // no-op
              },
              Throwable::printStackTrace);
    }
  }
}
