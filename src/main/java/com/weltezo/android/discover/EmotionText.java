/*
 * Maps a mood constant from ShuoshuoInfo to a short fixed label through a single switch. It keeps
 * no state and no lookup table, so supporting a new mood means adding a case here.
 */
package com.weltezo.android.discover;

import com.weltezo.android.polo.ShuoshuoInfo;

/**
 * The like button's label for a shuoshuo, chosen by the mood (emotionId) its author picked.
 */
public class EmotionText {

    /**
     * Each listed mood has its own case. Any id without a case, unknown or unset, falls to the
     * default label, so the result is never null or empty.
     */
    public static String getText(int emotionId) {
        switch (emotionId) {
            case ShuoshuoInfo.EMOTION_LONELY:
                return "陪陪你";
            case ShuoshuoInfo.EMOTION_WARM:
                return "好温暖";
            case ShuoshuoInfo.EMOTION_SAD:
                return "抱抱你";
            case ShuoshuoInfo.EMOTION_ANGRY:
                return "消消气";
            case ShuoshuoInfo.EMOTION_BORING:
                return "陪你聊";
            case ShuoshuoInfo.EMOTION_HAPPY:
                return "为你开心";
            case ShuoshuoInfo.EMOTION_ROMANTIC:
                return "好浪漫";
            case ShuoshuoInfo.EMOTION_ANXIETY:
                return "别着急";
            case ShuoshuoInfo.EMOTION_SCARED:
                return "别害怕";
            case ShuoshuoInfo.EMOTION_COMFORTABLE:
                return "真惬意";
            case ShuoshuoInfo.EMOTION_DISGUST:
                return "懂你";
            case ShuoshuoInfo.EMOTION_INFERIORITY:
                return "你很好";
            case ShuoshuoInfo.EMOTION_SLEEPLESS:
                return "晚安";
            case ShuoshuoInfo.EMOTION_CONFUSED:
                return "加油";
            // Fallback for every id not listed above, so a caller never has to check the result.
            default:
                return "喜欢";
        }
    }
}
