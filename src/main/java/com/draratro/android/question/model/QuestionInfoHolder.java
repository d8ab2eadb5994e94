/*
 * Holds one QuestionInfo in a public field that callers can read or reassign.
 */
package com.draratro.android.question.model;

import com.draratro.android.pojo.QuestionInfo;

public class QuestionInfoHolder {
    public QuestionInfo info;

    public QuestionInfoHolder(QuestionInfo info) {
        this.info = info;
    }
}
