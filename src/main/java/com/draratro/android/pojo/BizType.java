package com.draratro.android.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source retention: these ints are compile-time markers only. The values must stay unique and are
 * not contiguous.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface BizType {
    int USER = 3;
    int CHAT = 4;
    int ARTICLE = 7; //文章
    int ARTICLE_COMMENT = 8;
    int QUESTION = 9; //旧问答
    int QUESTION_ANSWER = 10; //旧问答
    int VOTE = 11; //投票
    int FOLLOW = 12; //关注
    int AUDIO_ARTICLE = 13; //音频文章
    int COURSE_ARTICLE = 14; //课程
    int AD = 15; //广告
    int AUDIO_ARTICLE_COMMENT = 16; //音频文章评论
    int COURSE_COMMENT = 17; //课程评论
    int ANSWER_COMMENT = 18; //问题回答评论
    int VOTE_COMMENT = 19; //投票评论
    int TAG = 20; //标签
    int ARTICLE_SAYING = 21; //名人说
}
