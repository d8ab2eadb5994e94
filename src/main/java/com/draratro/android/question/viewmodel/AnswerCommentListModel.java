/*
 * Pages through the comments of one answer and sends like and light requests for that same answer.
 * loadPage asks the API for a page using the answer and question ids set beforehand, then unwraps
 * the response. It keeps the first answer details it sees and returns only the comment list part.
 * Network work runs on the io scheduler and results arrive on the main thread.
 */
package com.draratro.android.question.viewmodel;

import com.draratro.android.article.pojo.Comment;
import com.draratro.android.base.ListPageModel;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ListData;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.pojo.AnswerCommentList;
import com.draratro.android.pojo.AnswerInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public class AnswerCommentListModel extends ListPageModel<Comment> {

    /**
     * Filled from the first page response that carries answer details and never replaced
     * afterwards, so it stays null until such a response arrives.
     */
    private AnswerInfo answerInfo;
    private long answerId;
    private long questionId;

    public void setAnswerId(long answerId) {
        this.answerId = answerId;
    }

    public long getAnswerId() {
        return answerId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    /**
     * The ids are read at call time, so setAnswerId and setQuestionId must run before the first
     * page loads. Both are narrowed from long to int for the request.
     */
    @Override
    protected Observable<ListData<Comment>> loadPage(int page, int count) {
        return ApiClient.getInstance().getApiService().getAnswerCommentList((int) answerId, (int) questionId, page, count)
            .compose(ResponseTransformers.<AnswerCommentList>extractData())
            .map(new Function<AnswerCommentList, ListData<Comment>>() {
                @Override
                public ListData<Comment> apply(AnswerCommentList commentList) throws Exception {
                    return extractCommentList(commentList);
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Runs for every page; it stores the answer details only while none are held yet, then returns
     * the comment list portion as the page data.
     */
    private ListData<Comment> extractCommentList(AnswerCommentList commentList) throws Exception {
        if (commentList.answerDetail != null && answerInfo == null) {
            answerInfo = commentList.answerDetail;
        }
        return commentList.commentListInfo;
    }

    public AnswerInfo getAnswerInfo() {
        return answerInfo;
    }

    /**
     * stat goes unchanged to the like endpoint; the returned observable sends nothing until it is
     * subscribed.
     */
    public Observable<Response> likeAnswer2(int stat) {
        return ApiClient.getInstance().getApiService().likeAnswer((int) answerId, stat)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Response> lightAnswer2(int stat) {
        return ApiClient.getInstance().getApiService().lightAnswer((int) answerId, stat)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());
    }
}
