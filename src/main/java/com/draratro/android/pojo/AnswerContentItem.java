/*
 * Adapts an answer, together with the question it belongs to, to the ContentItem contract. The
 * title is taken from the question. Missing data gives an empty title and zero for both id and
 * time.
 */
package com.draratro.android.pojo;

public class AnswerContentItem extends ContentItem<AnswerContentItem.AnswerContentData> {
    public AnswerContentData answerInfo;

    @Override
    public String title() {
        // Both the answer and its question must be present; either being null yields an empty
        // string.
        return answerInfo != null && answerInfo.questionInfo != null
                ? answerInfo.questionInfo.title : "";
    }

    @Override
    public long postId() {
        return answerInfo != null ? answerInfo.id : 0;
    }

    @Override
    public long createTime() {
        return answerInfo != null ? answerInfo.createTime : 0;
    }

    @Override
    public AnswerContentData getData() {
        return answerInfo;
    }

    public static class AnswerContentData {
        public long id;
        public long createTime;
        public String answer;
        public QuestionInfo questionInfo;
    }
}
