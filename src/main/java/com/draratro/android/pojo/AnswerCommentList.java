/*
 * Pairs one answer's details with a page of comments on it, as a single response object.
 */
package com.draratro.android.pojo;

import com.draratro.android.article.pojo.Comment;
import com.draratro.android.http.ListData;

public class AnswerCommentList {
    public AnswerInfo answerDetail;
    public ListData<Comment> commentListInfo;
}
