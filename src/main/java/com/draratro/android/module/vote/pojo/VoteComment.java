package com.draratro.android.module.vote.pojo;

import com.draratro.android.article.pojo.Comment;

/**
 * A Comment that also records which option its author voted for.
 */
public class VoteComment extends Comment {
    //投票的id options 对应的 optionId
    public long votedOptionId;

}
