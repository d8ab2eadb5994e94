package com.weltezo.android.discover.detail;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 注释对象的各个类型
 *
 */
@Deprecated
public class CommentCons {

    /**
     * 通知弹出的对话框类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        /**
         * 打开所有评论列表
         */
        int OPEN_ALL_COMMENT = 0;
        /**
         * 打开对应评论列表
         */
        int OPEN_SPECIFIED_COMMENT = 1;
        /**
         * 回复别人
         */
        int REPLY_COMMENT = 2;
    }

    /**
     * 需要请求服务器的评论列表类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {
        /**
         * 加载全部评论，如打开评论列表
         */
        int ALL_COMMENT = 0;
        /**
         * 某一条评论下的评论，或者某一条说的评论
         */
        int SPECIFIED_COMMENT = 1;
    }

    /**
     * 回复的对象类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReplyType {
        /**
         * 回复的对象为：说
         */
        int SHUO = 1;
        /**
         * 回复的对象为：评论
         */
        int COMMENT = 2;
    }
}
