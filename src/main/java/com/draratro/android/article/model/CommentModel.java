/*
 * Handles the comment-section actions for one post: liking and unliking comments, and passing
 * reply and report requests to a listener set through setCommentAction. likeComment2 updates the
 * comment optimistically, sends a stat hit and the API call, then settles the like state in
 * onLikeSucceeded or onLikeFailed. Both outcomes run finishLike on the main thread, which notifies
 * the listener and releases the comment's in-flight lock. The listener is optional, and every
 * callback is skipped while it is null.
 */
package com.draratro.android.article.model;

import com.draratro.android.article.pojo.Comment;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;

import io.reactivex.functions.Consumer;

import java.util.Set;

/** <pre>
 CommentModel:
 do the 评论区 main action e.g. like comment/reply comment/report comment
   </pre> */
public class CommentModel {

  private long postId;

  /** 帖子类型（理论上详情类型）. */
  private int type;

  /** 评论目标. */
  private long targetId;

  /** 正在点赞的评论id. */
  private Set<Long> likingCommentIds = new androidx.collection.ArraySet<>();

  private boolean active;

  /**
   * Receives like, reply and report events; may stay null.
   */
  private CommentAction commentAction;

  public CommentModel(int type, long postId, long targetId) {
    this.type = type;
    this.postId = postId;
    this.targetId = targetId;
  }

  public long getPostId() {
    return postId;
  }

  public long getTargetId() {
    return targetId;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setCommentAction(CommentAction commentAction) {
    this.commentAction = commentAction;
  }

  public interface CommentAction {
    void onLikeComment(Comment targetComment, int itemPosition, Comment parentComment);

    void onPrepareToReportComment(Comment comment);

    void onPrepareToReplyToComment(Comment targetComment, int itemPosition, Comment parentComment);
  }

  /**
   * Maps the post type to the page name used in stat hits. For example, type 11 gives
   * "vote_detail", 13 or 14 give "audio_detail", and 7 or any other value gives "post_detail".
   */
  public String getDetailPage() {
    String detailPage;
    switch (type) {
      case 11:
        detailPage = "vote_detail";
        break;
      case 13:
      case 14:
        detailPage = "audio_detail";
        break;
      case 7:
      default:
        detailPage = "post_detail";
        break;
    }
    return detailPage;
  }

  public void prepareReply(Comment comment, int itemPosition, Comment parentComment) {
    if (commentAction != null) {
      commentAction.onPrepareToReplyToComment(comment, itemPosition, parentComment);
    }
  }

  public void prepareReport(Comment comment) {
    if (commentAction != null) {
      commentAction.onPrepareToReportComment(comment);
    }
  }

  // 评论点赞逻辑
  public void likeComment2(
      boolean like, Comment comment, int pos, Comment parentComment) {
    // Ignores the call if a request for this comment is still pending, or if the comment is
    // already in the requested state (for example, like=true while isLiked is 1).
    if (likingCommentIds.contains(comment.id)
        || like == (comment.isLiked == 1)) {
      return;
    }
    // Marks the comment as in flight until finishLike removes it, so repeated taps send only one
    // request.
    likingCommentIds.add(comment.id);
    AppLogger.log("like comment(%d): %b", comment.id, like);

    Stat.controlHit(getDetailPage(), "comment_like")
        .put("qe_type", type)
        .put("qe_post_id", postId)
        .put("qe_comment_id", comment.id)
        .send2();

    // Sets the like state optimistically before the request, but likeNum changes only after the
    // server succeeds.
    comment.isLiked = like ? 1 : 0;

    Runnable callbackUi =
        () -> {
          finishLike(comment, pos, parentComment);
        }; // 一个回调逻辑
    // The server receives 1 to like and -1 to unlike; the response is handled on the main thread.
    ApiClient.getInstance()
        .getApiService()
        .likeComment(comment.id, like ? 1 : -1)
        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe((Consumer<Response>) rsp -> onLikeSucceeded(comment, like, callbackUi, rsp),
            e -> onLikeFailed(comment, like, callbackUi, e));
  }

  /** call back to comment list UI.通过回调 */
  private void finishLike(Comment comment, int pos, Comment parentComment) {
    if (commentAction != null) {
      commentAction.onLikeComment(comment, pos, parentComment);
    }
    // Releases the lock even when no listener is set, so the comment can be liked again.
    likingCommentIds.remove(comment.id);
  }

  /** like request succeed, we increase the like num. */
  private static void onLikeSucceeded(
      Comment comment, boolean like, Runnable callbackUi, Response rsp)
      throws Exception {
    // Adjusts likeNum by one in the requested direction, for example 5 becomes 6 on a like and 4
    // on an unlike.
    comment.isLiked = like ? 1 : 0;
    comment.likeNum += like ? 1 : -1;
    AppGlobals.runOnMainThread(callbackUi::run);
  }

  /** like request failed, revert the like status. */
  private static void onLikeFailed(
      Comment comment, boolean like, Runnable callbackUi, Throwable e)
      throws Exception {
    // Restores the state from before the optimistic update; the guard in likeComment2 ensures that
    // was the opposite of like.
    comment.isLiked = like ? 0 : 1;
    AppGlobals.runOnMainThread(callbackUi::run);
  }
}
