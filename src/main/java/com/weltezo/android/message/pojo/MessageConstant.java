/*
 * Gathers the messaging module's shared constants: a workgroup id, a send timeout, and
 * source-retained annotation groups for message types, chat types, message states, server error
 * codes, IPC event names and sync modes. RemoteMessageType values serve as event keys for
 * IPCRemoteMessenger.publish. For example, "local_push_msg" carries pushes from DefaultAccsService
 * to IPCMessageService, and "sendMsgResp" matches the reply command that IPCMessageService
 * republishes. The error range bounds decide how IPCMessageService records a failed send.
 */
package com.weltezo.android.message.pojo;

import androidx.annotation.IntDef;
import androidx.annotation.StringDef;

import com.draratro.android.utils.DisplayTextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageConstant {
    public static final long CHAT_WORKGROUP_ID = DisplayTextUtils.VARIANT_ID_A;

    public static final int SEND_MESSAGE_TIMEOUT = 10_000;

    /**
     * The values are not contiguous: TEXT is 1, VOICE 4, IMAGE 5. IMAGE equals
     * NORMAL_CHAT_MESSAGE_MAX, so an upper-bound check against that maximum still admits images,
     * while SYSTEM_MESSAGE (100) and UNKNOWN (9999) fall above it.
     */
    @IntDef({MessageType.IMAGE, MessageType.NORMAL_CHAT_MESSAGE_MAX, MessageType.SYSTEM_MESSAGE, MessageType.TEXT, MessageType.UNKNOWN, MessageType.VOICE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        /**
         * 文本消息
         */
        int TEXT = 1;
        /**
         * 图片消息
         */
        int IMAGE = 5;
        /**
         * 语音消息
         */
        int VOICE = 4;
        /**
         * 普通消息的上限值
         */
        int NORMAL_CHAT_MESSAGE_MAX = 5;
        /**
         * 系统消息
         */
        int SYSTEM_MESSAGE = 100;

        /**
         * unknown message
         */
        int UNKNOWN = 9999;
    }

    @IntDef({ChatType.SINGLE, ChatType.GROUP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChatType {
        int SINGLE = 1;
        int GROUP = 2;
    }

    @IntDef({MessageState.PENDING, MessageState.SYNCHRONIZED, MessageState.FAILED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageState {
        int PENDING = 1;
        int SYNCHRONIZED = 2;
        int FAILED = 3;
    }

    @SuppressWarnings("unused")
    @IntDef({ErrorCode.SESSION_NON_EXIST, ErrorCode.SUCCEEDED, ErrorCode.SESSION_EXPIRED, ErrorCode.USER_REPORTED, ErrorCode.SENSITIVE_CONTENT, ErrorCode.USER_BLACKLISTED, ErrorCode.USER_DELETED, ErrorCode.SEND_MESSAGE_TIMED_OUT})
    public @interface ErrorCode {
        int SUCCEEDED = 200;
        int TIMEOUT = -1_000_000;
        /**
         * 会话不存在
         */
        int SESSION_NON_EXIST = 40_404;
        /**
         * 会话已过期
         */
        int SESSION_EXPIRED = 40_403;
        /**
         * 对方用户被举报,暂时无法发送消息
         */
        int USER_REPORTED = 40_402;
        /**
         * 消息为敏感内容，不允许发送
         */
        int SENSITIVE_CONTENT = 40_406;
        /**
         * 用户被黑名单阻止交友
         */
        int USER_BLACKLISTED = 40_401;
        /**
         * 对方用户被注销
         */
        int USER_DELETED = 40_405;

        /**
         * error codes not from the server
         */
        int SEND_MESSAGE_TIMED_OUT = -1_000_002;


        // These bounds form the inclusive range 40401..40406 that IPCMessageService.markSendFailed
        // checks. A code in the range, such as 40403 or 40406, records the server's msg text.
        // Codes outside it, such as 40501 (HIT_RATE_LIMIT) or TIMEOUT, only mark the message as
        // failed.
        int SEND_MSG_ERROR_START = 40_401;
        int SEND_MSG_ERROR_END = 40_406;

        int HIT_RATE_LIMIT = 40_501;
    }

    @StringDef({RemoteMessageType.INTERNAL_LOCAL_PUSH_MESSAGE, RemoteMessageType.INTERNAL_REMOTE_REQUEST_RESEND_MSG, RemoteMessageType.INTERNAL_REMOTE_REQUEST_SYNC_MSG, RemoteMessageType.INTERNAL_REMOTE_REQUEST_QUERY_SESSION, RemoteMessageType.INTERNAL_REMOTE_REQUEST_LOGOUT,
    RemoteMessageType.REMOTE_UPDATE_CHAT_SESSION, RemoteMessageType.REMOTE_UPDATE_CHAT_SESSION_AS_EXPIRED, RemoteMessageType.REMOTE_VOICE_OR_IMAGE_MESSAGE_FILE_UPLOADED, RemoteMessageType.REMOTE_CHAT_SESSION_LIST,
    RemoteMessageType.REMOTE_CHAT_SESSION_DELETED, RemoteMessageType.REMOTE_CHAT_SESSION_UNREAD_COUNT, RemoteMessageType.REMOTE_CHAT_MESSAGE_LIST, RemoteMessageType.REMOTE_NEW_MESSAGES,
    RemoteMessageType.REMOTE_NEW_CHAT_SESSION, RemoteMessageType.REMOTE_SEND_MSG_RESP, RemoteMessageType.REMOTE_SEND_MSG_DONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RemoteMessageType {
        String INTERNAL_LOCAL_PUSH_MESSAGE = "local_push_msg";
        String INTERNAL_REMOTE_REQUEST_RESEND_MSG = "remote_req_resend_msg";
        String INTERNAL_REMOTE_REQUEST_SYNC_MSG = "remote_req_sync_msg";
        String INTERNAL_REMOTE_REQUEST_QUERY_SESSION = "remote_req_query_sess";
        String INTERNAL_REMOTE_REQUEST_LOGOUT = "remote_req_logout";
        String REMOTE_UPDATE_CHAT_SESSION = "update_sess";
        String REMOTE_UPDATE_CHAT_SESSION_AS_EXPIRED = "sess_expired";
        String REMOTE_VOICE_OR_IMAGE_MESSAGE_FILE_UPLOADED = "voice_msg_file_uploaded";
        String REMOTE_CHAT_SESSION_LIST = "sess_list";
        String REMOTE_CHAT_SESSION_DELETED = "sess_deleted";
        String REMOTE_CHAT_SESSION_UNREAD_COUNT = "msg_unread_count";
        String REMOTE_CHAT_MESSAGE_LIST = "msg_list";
        String REMOTE_NEW_MESSAGES = "new_msgs";
        String REMOTE_NEW_CHAT_SESSION = "new_sess";
        // This value equals ResponseMessage.Command.SEND_MSG_RESP.
        // IPCMessageService.dispatchResponse republishes each reply under its own cmd, so
        // listeners on this key receive send results.
        String REMOTE_SEND_MSG_RESP = "sendMsgResp";
        String REMOTE_SEND_MSG_DONE = "send_msg_done";
    }

    /**
     * In IPCMessageService, FULL sends sync data to onSyncSessions and INCREMENTAL to
     * onSyncMessages; any other value is only logged as unknown.
     */
    @IntDef({SyncType.FULL, SyncType.INCREMENTAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SyncType {
        int FULL = 1;
        int INCREMENTAL = 2;
    }
}
