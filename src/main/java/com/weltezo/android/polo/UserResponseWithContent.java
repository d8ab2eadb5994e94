/*
 * Reply message with a replier and a list of reply items, valid only with a post and at least one
 * item, plus UI expand, reply and model state.
 */
package com.weltezo.android.polo;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.reply.ReplyModel;

import java.util.List;

public class UserResponseWithContent extends UserResponse {

    // 回复我的人列表
    public List<ReplyItem> userReplyList; // 可能为null 或者 []
    public int userReplyCount;

    // 回复用户的用户
    public User replierUserInfo;

    public ReplyModel mModel;

    /** 当前回复是否已经回复过对方 */
    public boolean hasRepliedBack;

    public int replyExpandState = 0; // 展开状态
    // 收起后的回复数据
    public List<ReplyItem> shrinkReplyItems;

    // 回复状态
    public int mReplyState = 0;

    @Override
    public boolean isValid() {
        // 至少需要有一条回复
        return super.isValid() && !CollectionUtil.isEmpty(userReplyList);
    }

    @Override
    public User getUser() {
        return replierUserInfo;
    }

    public int getFirstReplyId() {
        try {
            // A null or empty list throws here and is caught with a printed stack trace, so the
            // result falls back to -1.
            return userReplyList.get(0).commentId;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }
}
