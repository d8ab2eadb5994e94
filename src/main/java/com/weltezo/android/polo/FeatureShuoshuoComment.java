/*
 * One reply to a post: the replier's user record, the reply's text or audio details in
 * CommentDetail, and an untyped link to the related post.
 */
package com.weltezo.android.polo;

public class FeatureShuoshuoComment {

    public User replierUserInfo;
    public CommentDetail replyInfo;
    // 当前关联的说说
    public Object parent;

    public static class CommentDetail {
        public int replyId;
        public String replyText;
        public long replyTime;
        public int contentType;
        /**
         * 网络地址
         */
        public String audioUrl;
        /**
         * 时长
         */
        public long audioDuration;
        public int audioSize;
        // 回复人的id
        public int replierId;
    }
}
