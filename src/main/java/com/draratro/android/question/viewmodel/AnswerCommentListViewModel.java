/*
 * Backs the comment list under one answer: pages load through AnswerCommentListModel, and the
 * answer's detail, comment count and like count are mirrored into binding keys the view reads. The
 * first refresh that finds answer info publishes these values once. After that, only the like,
 * light and publish-callback paths change them locally. When a comment is published, the callback
 * either inserts it under a parent comment, prepends it to a top-level comment's sub-list, or
 * prepends it as a new top-level row in "dataList", and then bumps the comment count.
 */
package com.draratro.android.question.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.InsertSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.weltezo.android.report.ReportService;
import com.weltezo.android.util.ToastUtil;
import com.draratro.android.article.model.CommentModel;
import com.draratro.android.article.pojo.Comment;
import com.draratro.android.article.pojo.EditDraft;
import com.draratro.android.article.viewmodel.PublishCommentViewModel;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.base.ListPageViewModel;
import com.draratro.android.http.Response;
import com.draratro.android.pojo.AnswerInfo;
import com.draratro.android.stat.Stat;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class AnswerCommentListViewModel extends ListPageViewModel<Comment> implements CommentModel.CommentAction, PublishCommentViewModel.Callback {
    public static final String KEY_ANSWER_DETAIL = "key_answer_detail";
    public static final String KEY_COMMENT_COUNT = "key_comment_count";
    public static final String KEY_LIKE_COUNT = "key_like_count";
    public static final String VME_REPLY_COMMENT = "vme_reply_comment";

    private AnswerCommentListModel mModel = new AnswerCommentListModel();

    public AnswerCommentListViewModel(Application application) {
        super(application);
    }

    public void setAnswerId(long id) {
        mModel.setAnswerId(id);
    }

    public long getAnswerId() {
        return mModel.getAnswerId();
    }

    /**
     * Any failure reaching the user id, such as answer info or its userInfo not being loaded yet,
     * is swallowed, and 0 is returned instead of throwing.
     */
    public long getAnswerUserId() {
        try {
            return mModel.getAnswerInfo().userInfo.userId;
        } catch (Throwable t) {

        }
        return 0;
    }


    public AnswerInfo getAnswerInfo() {
        return mModel.getAnswerInfo();
    }

    /**
     * The jump id goes to the model as the question id, not the answer id.
     */
    public void setJumpId(long jumpId) {
        mModel.setQuestionId(jumpId);
    }

    @Override
    protected ListPageModel<Comment> model() {
        return mModel;
    }

    @Override
    protected void onRefreshList(List<Comment> data) {
        super.onRefreshList(data);
        // Only the first refresh that sees answer info fills these keys; later refreshes leave
        // them alone, so counts changed locally by likes or new comments are not overwritten. The
        // comment count is taken from the model's list total and written back into the answer
        // info.
        if (getValue(KEY_ANSWER_DETAIL) == null && mModel.getAnswerInfo() != null) {
            setValue(KEY_ANSWER_DETAIL, mModel.getAnswerInfo());
            mModel.getAnswerInfo().commentNum = mModel.getTotal();
            setValue(KEY_COMMENT_COUNT, mModel.getAnswerInfo().commentNum);
            setValue(KEY_LIKE_COUNT, mModel.getAnswerInfo().likeNum);
        }
    }

    public void reportComment(int commentId, String reason) {
        // Sends the fixed type value 10, the same value this class uses as qe_type in its stats.
        new ReportService().report(commentId, 10, reason);
    }

    public Observable<Response> likeAnswer() {
        // The direction is chosen from the current flag: liked (1) gives -1, anything else gives
        // +1. Answer info must already be loaded.
        int delta = mModel.getAnswerInfo().isLiked == 1 ? -1 : 1;
        // The flag and counter change only inside doOnNext, so nothing local changes unless the
        // caller subscribes and the request emits.
        return mModel.likeAnswer2(delta).doOnNext(response -> {
            mModel.getAnswerInfo().isLiked = delta;
            if (delta == 1) {
                setValue(KEY_LIKE_COUNT, ++mModel.getAnswerInfo().likeNum);
            } else {
                // Math.max keeps the value published to the binding at 0 or above, for example
                // when likeNum was already 0.
                setValue(KEY_LIKE_COUNT, Math.max(0, --mModel.getAnswerInfo().likeNum));
            }
        });
    }

    public Observable<Response> light() {
        int delta = mModel.getAnswerInfo().isLight == 1 ? -1 : 1;
        // The stat is sent before the request runs, so it is recorded whether or not the request
        // succeeds.
        Stat.controlHit("qa_detail", delta == 1 ? "light_up" : "light_down").put("qe_post_id", getAnswerId()).put("qe_type", 10).send2();
        // Unlike likeAnswer, the light flag is stored as 1 or 0 rather than as the delta.
        return mModel.lightAnswer2(delta).doOnNext(response -> mModel.getAnswerInfo().isLight = delta == 1 ? 1 : 0);
    }

    private void incrementCommentCount() {
        // Pre-increment writes the new count into the answer info and publishes that same value;
        // answer info must be non-null.
        setValue(KEY_COMMENT_COUNT, ++mModel.getAnswerInfo().commentNum);
    }

    @Override
    public void onPublishCommentSucceeded(PublishCommentViewModel.PublishCommentData publishData, Comment comment) {
        // A replyCommentId of -1 marks a reply to the answer itself; any other value is a reply to
        // a comment, and its draft is keyed by that comment id.
        if (publishData.replyCommentId != -1) {
            // 回复评论
            Stat.HitBuilder builder = Stat.customHit("qa_detail", "comment_suc").put("qe_post_id", getAnswerId()).put("qe_comment_id", publishData.replyCommentId).put("qe_type", 10);
            if (publishData.emotion != null) {
                builder.put("qe_emotion_id", publishData.emotion.memeId);
            }
            builder.send2();
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("answer", publishData.replyCommentId);
            // 发布成功，刷新本地数据
            if (publishData.replyComment != null) { // 如果是回复二级评论，插入到一级评论的子评论列表
                // When replying to a second-level comment, the parent row is located by equality
                // in "dataList", and the new comment is inserted into that parent's sub-list at
                // index publishData.sourceType. If the parent is not found, -1 is passed as the
                // row.
                setValue("dataList", UpdateSingle.createUpdater(getParentCommentPosition(publishData.replyComment), "k_sub_comment_list", parent -> {
                    return InsertSingle.create(publishData.sourceType, comment);
                }));
            } else { // 更新一级评论列表
                // Here publishData.sourceType is the row of the top-level comment. The comment is
                // added to the front of its subCommentList (created if null), and the binding is
                // told to prepend the same comment so the data and the view stay in step.
                setValue("dataList", UpdateSingle.createUpdater(publishData.sourceType, "k_sub_comment_list", (Comment c) -> {
                    if (c.subCommentList == null) {
                        c.subCommentList = new ArrayList<>();
                    }
                    c.subCommentList.add(0, comment);
                    return PrependSingle.create(comment);
                }));
            }

        } else {
            // 回复答案
            Stat.HitBuilder builder = Stat.customHit("qa_detail", "comment_suc").put("qe_post_id", getAnswerId()).put("qe_type", 10);
            if (publishData.emotion != null) {
                builder.put("qe_emotion_id", publishData.emotion.memeId);
            }
            builder.send2();
            EditDraft.DEFAULT_DRAFT_ENGINE.deleteDraftAsync("answer", getAnswerId());
            // A reply to the answer becomes a new first row in the top-level list.
            setValue("dataList", PrependSingle.create(comment));
        }
        // 更新评论数
        incrementCommentCount();
    }

    private int getParentCommentPosition(Comment comment) {
        List arr = getBindingValue("dataList");
        // Relies on Comment equality through indexOf and returns -1 when the bound list is absent
        // or does not contain the comment.
        return arr != null ? arr.indexOf(comment) : -1;
    }

    @Override
    public void onPublishCommentFailed(PublishCommentViewModel.PublishCommentData publishData) {
        ToastUtil.showShortText("评论失败");
        if (publishData != null) {
            // Only replies to comments keep a draft on failure, under the same key that the
            // success path deletes; the text of a failed reply to the answer is not saved here.
            if (publishData.replyCommentId != -1) {
                EditDraft.DEFAULT_DRAFT_ENGINE.saveDraftAsync("answer", publishData.replyCommentId, publishData.content);
            }
        }
    }

    @Override
    public void onLikeComment(Comment comment, int position, Comment replyTag) {
        // replyTag identifies the parent; when it is found, position is an index inside that
        // parent's sub-list, otherwise position is a top-level row.
        int parentPosition = getParentCommentPosition(replyTag);
        if (parentPosition != -1) { // 下一级评论
            setBindingValue("dataList", UpdateSingle.createUpdater(parentPosition, "k_sub_comment_list", list -> {
                return UpdateSingle.createValueAt(position, comment);
            }));
        } else { // 上层评论
            setBindingValue("dataList", UpdateSingle.createValueAt(position, comment));
        }
    }

    @Override
    public void onPrepareToReportComment(Comment comment) {
        // do nothing
    }

    @Override
    public void onPrepareToReplyToComment(Comment comment, int position, Comment replyToComment) {
        // Builds the reply request with type 10, this answer's id, the target comment's id and
        // author nickname, plus its position and parent; comment.fromUserInfo must be non-null.
        fireEvent(VME_REPLY_COMMENT, new PublishCommentViewModel.PublishCommentData(10, getAnswerId(), comment.id, comment.fromUserInfo.nickName, position, replyToComment));
    }

    public long getQuestionUserId() {
        return mQuestionUserId;
    }

    public void setQuestionUserId(long mQuestionUserId) {
        this.mQuestionUserId = mQuestionUserId;
    }

    public void setQuestionId(long mQuestionId) {
        this.mQuestionId = mQuestionId;
    }

    private long mQuestionId;

    private long mQuestionUserId;
}
