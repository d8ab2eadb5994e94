/*
 * One reply in a thread, with text or audio fields, a client-set playback progress and a link to
 * its parent comment.
 */
package com.weltezo.android.polo;

public class ReplyItem {
    /**
     * 评论id
     */
    public int commentId;
    public int replierId;
    // 时间戳
    public long replyTime;
    // 评论内容类型
    public int contentType;
    public String commentText;
    /**
     * 网络地址
     */
    public String audioUrl;
    /**
     * 时长
     */
    public long audioDuration;
    public int audioSize;

    // 需要自己额外设置
    public float audioProgress; // 播放进度

    // 当前关联的评论
    public UserResponseWithContent parent;
}
