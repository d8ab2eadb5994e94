/*
 * Plain data for one on-screen comment, built from a ShuoshuoComment by fromShuoshuoComment.
 */
package com.weltezo.android.polo;

import androidx.annotation.NonNull;

/**
 * 弹幕
 *
 * 目前使用的 {@link ShuoshuoComment}转换得到的
 */
public class Barrage {
    // barrage id
    public int commentId;

    public int contentType;

    // 延时展示
    public long delayShow;
    // 展示时长
    public long showDuration;

    public String text;
    public int replyType;
    public long duration;

    // 自己发的弹幕
    public boolean mine;

    /**
     * Copies id, content type, text and duration, and sets fixed timings of 5000 delay and 3000
     * display; replyType and mine keep their defaults of 0 and false.
     */
    public static Barrage fromShuoshuoComment(ShuoshuoComment comment) {
        Barrage barrage = new Barrage();

        barrage.commentId = comment.commentId;
        barrage.contentType = comment.contentType;
        barrage.delayShow = 5000L;
        barrage.showDuration = 3000L;
        barrage.text = comment.text;
        barrage.duration = comment.duration;

        return barrage;
    }

    @NonNull
    @Override
    public String toString() {
        return "Barrage, comment id " + commentId;
    }

}
