/*
 * Room entity for a saved, unsent comment, plus static helpers that run the matching
 * CommentDraftDao calls off the main thread. A draft belongs to a user and to either an article or
 * a comment being replied to; the two factories fill only one of those ids. The save and delete
 * helpers run their work and drop the result, while the two loaders return an Observable that
 * reads on the io scheduler and delivers on the Android main thread.
 */
package com.draratro.android.article.pojo;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.weltezo.android.db.QrDatabase;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;

import java.util.concurrent.Callable;

@Entity(tableName = "comment_draft")
public class CommentDraft {
    @PrimaryKey(autoGenerate = true)
    public int id;

    public long userId;
    /**
     * Set only by ofArticle; a reply draft leaves it at 0.
     */
    public long articleId;
    /**
     * Set only by ofReply; an article draft leaves it at 0.
     */
    public long commentId;
    public String draft;

    public static CommentDraft ofArticle(long userId, long articleId, String draft) {
        CommentDraft d = new CommentDraft();
        d.userId = userId;
        d.articleId = articleId;
        d.draft = draft;
        return d;
    }

    public static CommentDraft ofReply(long userId, long commentId, String draft) {
        CommentDraft d = new CommentDraft();
        d.userId = userId;
        d.commentId = commentId;
        d.draft = draft;
        return d;
    }

    /**
     * Room rejects queries on the main thread, so the delete runs on the io scheduler; the true
     * result is only there because fromCallable must return something, and the empty forEach just
     * subscribes to start the work.
     */
    public static void deleteOfArticleAsync(long articleId, long userId) {
        Observable.fromCallable((Callable<Boolean>) () -> {
            QrDatabase.instance().commentDraftDao().deleteCommentDraftOfArticle(articleId, userId);
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).forEach(b -> {
        });
    }

    public static void deleteOfReplyAsync(long commentId, long userId) {
        Observable.fromCallable((Callable<Boolean>) () -> {
            QrDatabase.instance().commentDraftDao().deleteCommentDraftOfComment(commentId, userId);
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).forEach(b -> {
        });
    }

    /**
     * Same pattern as the deletes: the insert runs on the io scheduler and nothing is done with
     * the outcome.
     */
    public static void saveCommentDraftAsync(CommentDraft commentDraft) {
        Observable.fromCallable((Callable<Boolean>) () -> {
            QrDatabase.instance().commentDraftDao().saveCommentDraft(commentDraft);
            return true;
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).forEach(aBoolean -> {
        });
    }

    /**
     * The emitted value is the draft text stored for this article and user, or an empty string
     * when none is stored.
     */
    public static Observable<String> loadDraftOfArticle(long articleId, long userId) {
        return Observable.fromCallable((Callable<String>) () -> {
            String d = QrDatabase.instance().commentDraftDao().queryCommentDraftByArticleId(articleId, userId);
            // RxJava 2 does not allow fromCallable to emit null, so a missing row is mapped here
            // rather than left to fail the stream.
            return d != null ? d : "";
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Same as loadDraftOfArticle but keyed by the replied-to comment's id; it also emits an empty
     * string when no draft exists.
     */
    public static Observable<String> loadDraftOfCommentReply(long commentId, long userId) {
        return Observable.fromCallable((Callable<String>) () -> {
            String d = QrDatabase.instance().commentDraftDao().queryCommentDraftByCommentId(commentId, userId);
            return d != null ? d : "";
        })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
