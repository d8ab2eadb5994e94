/*
 * Wraps an outgoing request as a header plus a typed body. The header carries a command name, an
 * id and a token, and both parts are final fields set only in the constructor. Command lists the
 * names a header's cmd field is meant to hold.
 */
package com.weltezo.android.message.pojo;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class RequestMessage<T> {
    public final Header header;

    /**
     * The body has no getter, so outside this class it is reachable only through reflection-based
     * serialization that reads private fields.
     */
    private final T body;

    public RequestMessage(Header header, T body) {
        this.header = header;
        this.body = body;
    }

    @StringDef({Command.SYNC_MSG, Command.QUERY_SESSION, Command.BIND, Command.JOIN_WORKGROUP, Command.START_REPLY_CHAT_SESSION, Command.SEND_MESSAGE, Command.UPDATE_MESSAGE_AS_READ, Command.SYNC_LAST_READ_MSG_ID, Command.DELETE_SESSION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {
        /**
         * 发起握手
         */
        String BIND = "bind";
        /**
         * 查询会话
         */
        String QUERY_SESSION = "querySession";
        String JOIN_WORKGROUP = "joinWorkgroup";
        /**
         * 会话恢复
         */
        String START_REPLY_CHAT_SESSION = "startReplySession";
        /**
         * 发送消息
         */
        String SEND_MESSAGE = "sendMsg";
        /**
         * 是否有新消息
         */
        String SYNC_MSG = "syncMsg";
        /**
         * 告知后端消息已读
         */
        String UPDATE_MESSAGE_AS_READ = "updateToRead";

        /**
         * 同步当前用户已读消息
         */
        String SYNC_LAST_READ_MSG_ID = "setLastReadMsg";

        /**
         * 删除会话
         */
        String DELETE_SESSION = "deleteSession";

    }

    public static class Header {
        public String cmd;
        public String id;
        public String token;

        /**
         * Unlike the wrapper, Header fields are public and non-final, so a header can be changed
         * after the request is built.
         */
        public Header(String cmd, String id, String token) {
            this.cmd = cmd;
            this.id = id;
            this.token = token;
        }
    }
}
