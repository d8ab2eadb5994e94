/*
 * Builds a participant label: the answer user count when above zero, otherwise a
 * join-the-discussion prompt, which also covers null info.
 */
package com.draratro.android.question;

import com.draratro.android.pojo.QuestionInfo;

public class QuestionTextUtils {
    public static CharSequence participantText(QuestionInfo info) {
        return info != null && info.answerUserCount > 0 ? String.format("%d 人参与了讨论", info.answerUserCount) : "一起加入讨论";
    }
}
