/*
 * Base type for reply messages, decoded through Gson's JsonAdapter with the nested factory
 * choosing a subclass from the replyType field. Subclasses override isValid and getUser; the base
 * needs only a post and returns no user. filterInvalid drops nulls, invalid entries and any entry
 * whose class is exactly UserResponse.
 */
package com.weltezo.android.polo;

import com.au.beldelix.collection.CollectionUtil;
import com.google.gson.annotations.JsonAdapter;
import com.weltezo.android.util.RuntimeTypeAdapterFactory;

import java.util.List;

// 用户回复的bean
@JsonAdapter(UserResponse.JsonAdapterFactory.class)
public class UserResponse {
    public static final int INVALID_ID = -1;
    public static final int REPLY_TYPE_COMMENT = 1; // 回复评论说说
    public static final int REPLY_TYPE_UN_RESPONDED_AUDIENCE = 2; // 听众没有回应
    public static final int REPLY_TYPE_RESPONDED_AUDIENCE = 3; // 听众回应了
    public static final int REPLY_TYPE_UN_RESPONDED_SHUOSHUO_LIKE = 4; // 点赞了没有回复的说说
    public static final int REPLY_TYPE_RESPONDED_PUBLISH_LIKE = 5; // 点赞了有回复内容的说说
    public static final int REPLY_TYPE_COMMENT_LIKE = 6; // 点赞评论消息

    //    作者感谢 说说的用户:
//    未来听众对作者感谢 回复:
//    作者 回复 评论说说
    public static final int REPLY_TYPE_LISTEN_RESPOND = 7;
    public static final int REPLY_TYPE_LIKE_RESPOND = 8;
    public static final int REPLY_TYPE_AUTHOR_REPLY_COMMENT = 9;

    // 标识回复的类型
    // 具体看： "REPLY_TYPE_" 开头的几个变量
    public int replyType;

    /**
     * 点赞 或者 评论 id, see [[ReplyItem.commentId]]
     * 这个 replyId，需要根据 replyType 来确定含义
     */
    public int replyId;

    /** 消息的时间 */
    public long latestReplyTime;

    public ShuoshuoInfo publishInfo;

    /**
     * 记录消息是否已读未读
     */
    public boolean mHasRead = true;
    /** 当前 回复 UI 上边的的进度 */
    public float mProgress;

    /**
     * 消息有效性
     * 未注册的 {@link #replyType} 会解析为 UserResponse 本身
     *
     * @see #filterInvalid
     */
    public boolean isValid() {
        // 服务器没有返回说说，则直接认为是无效的
        return publishInfo != null;
    }

    /**
     * 获取说说id，如果没有说说，返回 {@link #INVALID_ID}
     *
     * <p>注意：{@link #replyId}的意思是 回复id，而不是 说说id
     */
    public int getPublishId() {
        return publishInfo != null ? publishInfo.publishId : INVALID_ID;
    }

    /**
     * 过滤无效消息，请看 {@link #isValid}
     */
    public static void filterInvalid(List<UserResponse> responses) {
        // Edits the list in place: getClass().isAssignableFrom(UserResponse.class) holds only when
        // the class is exactly UserResponse, so a null, an AuthorThankBack without a replier and a
        // plain UserResponse are all removed while valid subclasses stay.
        CollectionUtil.removeIf(responses, response ->
                response == null
                        || !response.isValid()
                        || response.getClass().isAssignableFrom(UserResponse.class));
    }

    /**
     * 获取用户
     */
    public User getUser() {
        // MultipleUserResponse doesn't override this and also returns null, so callers must handle
        // null.
        return null;
    }

    //    Adapter 的注册工作
    public static final class JsonAdapterFactory extends RuntimeTypeAdapterFactory<UserResponse> {
        public JsonAdapterFactory() {
            // replyType is the field that selects the subclass, and each label below is a
            // replyType value as a string, e.g. 1 maps to UserResponseWithContent.
            super(UserResponse.class, "replyType", true);

            registerSubtype(UserResponseWithContent.class, String.valueOf(REPLY_TYPE_COMMENT));
            // Types 2 to 6 all map to MultipleUserResponse, and 7 to 9 to AuthorThankBack, so the
            // class alone doesn't tell those types apart.
            registerSubtype(MultipleUserResponse.class, String.valueOf(REPLY_TYPE_UN_RESPONDED_AUDIENCE));
            registerSubtype(MultipleUserResponse.class, String.valueOf(REPLY_TYPE_RESPONDED_AUDIENCE));
            registerSubtype(MultipleUserResponse.class, String.valueOf(REPLY_TYPE_UN_RESPONDED_SHUOSHUO_LIKE));
            registerSubtype(MultipleUserResponse.class, String.valueOf(REPLY_TYPE_RESPONDED_PUBLISH_LIKE));
            registerSubtype(MultipleUserResponse.class, String.valueOf(REPLY_TYPE_COMMENT_LIKE));

            // 作者的感谢及回复消息
            registerSubtype(AuthorThankBack.class, String.valueOf(REPLY_TYPE_LISTEN_RESPOND));
            registerSubtype(AuthorThankBack.class, String.valueOf(REPLY_TYPE_LIKE_RESPOND));
            registerSubtype(AuthorThankBack.class, String.valueOf(REPLY_TYPE_AUTHOR_REPLY_COMMENT));
        }
    }
}
