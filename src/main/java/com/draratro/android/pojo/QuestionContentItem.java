/*
 * Wraps a QuestionInfo as feed content with contentType 9, adds card theme and scroll flags, and
 * cycles through its hot answers. Accessors fall back to an empty title and -1 id or time when
 * questionInfo is null.
 */
package com.draratro.android.pojo;

import com.au.beldelix.collection.CollectionUtil;

public class QuestionContentItem extends ContentItem<QuestionInfo> {

    public QuestionInfo questionInfo;

    public boolean needScrollComment;

    /** 卡片主题色 */
    public int mMainColorTheme;

    /**
     * Position of the next hot answer for getNextHotAnswer; it must stay below the list size.
     */
    public int hotAnswerIndex;

    @Override
    public String title() {
        return questionInfo == null ? "" : questionInfo.title;
    }

    @Override
    public long postId() {
        return questionInfo == null ? -1 : questionInfo.id;
    }

    @Override
    public long createTime() {
        return questionInfo != null ? questionInfo.createTime : -1;
    }

    @Override
    public QuestionInfo getData() {
        return questionInfo;
    }

    /**
     * Returns the answer at hotAnswerIndex, then advances the index modulo the list size, e.g.
     * with 3 answers and index 2 it returns the third and resets to 0. Null or empty lists give
     * null.
     */
    public AnswerInfo getNextHotAnswer() {
        if (questionInfo == null || CollectionUtil.isEmpty(questionInfo.hotAnswerList)) {
            return null;
        }
        AnswerInfo answerInfo = questionInfo.hotAnswerList.get(hotAnswerIndex);
        hotAnswerIndex = (hotAnswerIndex + 1) % questionInfo.hotAnswerList.size();
        return answerInfo;
    }

    /**
     * 创建一个仅有id的 QuestionContentItem
     *
     * @param id long 问题id
     * @return QuestionContentItem
     */
    public static QuestionContentItem construct(long id) {
        // Only the id is set; title and time stay at defaults, so QuestionInfo.isValid is false
        // for this item.
        QuestionContentItem item = new QuestionContentItem();
        item.questionInfo = new QuestionInfo();
        item.questionInfo.id = id;
        return item;
    }
}
