/*
 * Hosts the message store and routes server traffic into it. registerServices wires the IPC
 * messenger, creates the chat notification channel, starts one background queue for database work
 * and registers MessageServiceImpl. It then listens for INTERNAL_LOCAL_PUSH_MESSAGE events, whose
 * JSON is parsed into a ResponseMessage and routed by cmd. Replies ending in "Resp" go to
 * per-command handlers and are republished. New messages feed the store, session updates trigger a
 * session query, and a matching logout event publishes a logout request. Send results and session
 * saves are posted to dbOperationQueue.
 */
package com.weltezo.android.message.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;
import cn.uc.android.library.easyipc.RemoteService;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.ChatMessageSync;
import com.weltezo.android.message.pojo.LocalMessage;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.service.ipc.MessageServiceImpl;
import com.weltezo.android.util.BackgroundHandler;
import com.draratro.android.R;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.GsonHolder;

import java.util.List;

public class IPCMessageService extends RemoteService {

    private MessageServiceImpl messageStore;
    private BackgroundHandler dbOperationQueue;
    private IPCRemoteMessenger messenger;

    /**
     * The field is static, so it is shared by every instance in the process; registerServices sets
     * it to true.
     */
    private static boolean started = false;

    @Override
    protected void registerServices() {
        started = true;
        messenger = IPCRemoteMessenger.getInstance();
        // The messenger is initialised before the store is registered and before the listener is
        // set. Handlers can therefore publish through it as soon as events arrive.
        messenger.init(MainProcessService.class, this);
        createNotificationChannel2();
        // The queue must exist before MessageServiceImpl is built, since the constructor receives
        // it; onDestroy quits it.
        dbOperationQueue = new BackgroundHandler("DBOperationQueue");
        messageStore = new MessageServiceImpl(this, dbOperationQueue);
        register(messageStore);
        // The listener is set last, after messageStore and dbOperationQueue exist, because every
        // handler it reaches uses them.
        messenger.setLocalMessageListener((event, data) -> handleIpcEvent(event, data));
        AppLogger.info("started!");
    }

    /**
     * Events other than INTERNAL_LOCAL_PUSH_MESSAGE are ignored. Parse errors and missing fields
     * throw inside handleLocalMessage, and are logged here with the raw data instead of being
     * propagated to the messenger.
     */
    private void handleIpcEvent(String event, Object data) {
        if (MessageConstant.RemoteMessageType.INTERNAL_LOCAL_PUSH_MESSAGE.equals(event)) {
            LocalMessage message = (LocalMessage) data;
            try {
                handleLocalMessage(message);
            } catch (Exception e) {
                AppLogger.debug("failed to extract message: %s", message.data);
                e.printStackTrace();
            }
        }
    }

    private void handleLocalMessage(LocalMessage message) {
        // Gson returns null for null or empty data. A null result, or JSON without a header, makes
        // the next line throw, and handleIpcEvent catches that.
        ResponseMessage response = GsonHolder.GSON.fromJson(message.data, ResponseMessage.class);
        String cmd = response.header.cmd;
        if (TextUtils.isEmpty(cmd)) {
            AppLogger.warn("cmd is empty, the response is invalid");
            return;
        }
        AppLogger.info("received push message: %s, %s", cmd, response.header.code);
        // The suffix test runs first, so every cmd ending in "Resp" is treated as a reply, even
        // one dispatchResponse has no case for. For example, "bindResp" goes to dispatchResponse,
        // while "newMsgEvent" falls through to the equality checks.
        if (cmd.endsWith(ResponseMessage.Command.RESP_SUFFIX)) {
            dispatchResponse(cmd, response);
        } else if (cmd.equals(ResponseMessage.Command.NEW_MSG_EVENT)) {
            handleNewMessages(response);
        } else if (cmd.equals(ResponseMessage.Command.CHAT_SESSION_UPDATE_EVENT)) {
            forwardSessionUpdate(response);
        } else if (cmd.equals(ResponseMessage.Command.FORCED_LOGOUT)) {
            JsonElement result = response.body.get("result");
            JsonElement uid = response.body.get("userId");
            // A logout is requested only when both fields exist, result is 3 and userId equals the
            // store's current user; otherwise the event is dropped silently. A missing body throws
            // and is caught by handleIpcEvent.
            if (result != null && result.getAsInt() == 3 && uid != null && uid.getAsLong() == messageStore.getCurrentUserId()) {
                IPCRemoteMessenger.getInstance().publish(MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_LOGOUT, null, 2);
            }
        } else {
            AppLogger.error("received error: %s, %d", cmd, response.header.code);
        }
    }

    private void dispatchResponse(String cmd, ResponseMessage response) {
        // A reply with no matching case still falls through to the pending-request removal and
        // republish below.
        switch (cmd) {
            case ResponseMessage.Command.SEND_MSG_RESP:
                handleSendMessageResp(response);
                break;
            case ResponseMessage.Command.SYNC_MSG_RESP:
                // Sync data is applied only on code 200, but a failed sync reply is still removed
                // and republished below.
                if (response.header.code == 200) {
                    ChatMessageSync data = GsonHolder.GSON.fromJson(response.body, ChatMessageSync.class);
                    if (data.syncType == MessageConstant.SyncType.FULL) {
                        messageStore.onSyncSessions(data);
                    } else if (data.syncType == MessageConstant.SyncType.INCREMENTAL) {
                        messageStore.onSyncMessages(data);
                    } else {
                        AppLogger.error("unknown syncType: %d", data.syncType);
                    }
                }
                break;
            case ResponseMessage.Command.QUERY_SESSION_RESP:
                handleQuerySessionResp(response);
                break;
            case ResponseMessage.Command.BIND_RESP:
                handleDeviceChanged(response);
                break;
        }
        // Every reply, whatever the handler did, clears the pending request keyed by header.id and
        // is republished under its own cmd. Handlers that post to dbOperationQueue run later, so
        // listeners may receive a reply before its database write finishes.
        messageStore.removePendingRequest(response.header.id);
        messenger.publish(response.header.cmd, response, 2);
    }

    private void forwardSessionUpdate(ResponseMessage response) {
        // Only the minimal session goes out as a query request. The full ChatSession is saved only
        // when a querySessionResp reaches handleQuerySessionResp.
        ChatSessionMinimal session = response.getBodyAs(ChatSessionMinimal.class);
        IPCRemoteMessenger.getInstance().publish(MessageConstant.RemoteMessageType.INTERNAL_REMOTE_REQUEST_QUERY_SESSION, session, 2);
    }

    private void handleNewMessages(ResponseMessage response) {
        // msgList must be present, or get() returns null and the call throws, which is caught
        // upstream. An empty or null list leaves the store untouched.
        List<ChatMessage> chatMessages = GsonHolder.GSON.fromJson(response.body.get("msgList").getAsJsonArray(), new TypeToken<List<ChatMessage>>() {
        }.getType());
        if (chatMessages != null && !chatMessages.isEmpty()) {
            messageStore.onNewMessages(chatMessages);
        }
    }

    private void handleSendMessageResp(ResponseMessage response) {
        String msgId = response.header.id;
        // On 200, msgId and createTime must be present, while url may be absent and is then passed
        // on as null. The values are read on this thread so the posted lambda captures plain
        // values.
        if (response.header.code == 200) {
            long realMessageId = response.body.get("msgId").getAsLong();
            long time = response.body.get("createTime").getAsLong();
            JsonElement voiceFileUrl = response.body.get("url");
            dbOperationQueue.post(() -> updateSentMessage(msgId, realMessageId, time, voiceFileUrl));
        } else {
            dbOperationQueue.post(() -> markSendFailed(response, msgId));
        }
        // The stat is sent for failures too, with header.code as the send status.
        Stat.customHit("friend_chat", "send_suc")
                .put("qe_im_req_id", response.header.id)
                .intProperty("qe_im_send_status", response.header.code).send2();
    }

    private void updateSentMessage(String msgId, long realMessageId, long time, JsonElement voiceFileUrl) {
        messageStore.confirmSentMessage(msgId, realMessageId, time, voiceFileUrl != null ? voiceFileUrl.getAsString() : null);
    }

    private void markSendFailed(ResponseMessage response, String msgId) {
        // The range is inclusive, 40401..40406. For example, code 40406 stores header.msg through
        // recordSendError, while 40501 or 500 calls markMessageSendFailed with a null message.
        if (response.header.code >= MessageConstant.ErrorCode.SEND_MSG_ERROR_START && response.header.code <= MessageConstant.ErrorCode.SEND_MSG_ERROR_END) {
            messageStore.recordSendError(msgId, response.header.msg);
        } else {
            messageStore.markMessageSendFailed(msgId, (ChatMessage) null);
        }
    }

    private void handleQuerySessionResp(ResponseMessage response) {
        // A non-200 reply saves nothing here but is still republished by dispatchResponse.
        if (response.header.code != 200) {
            return;
        }
        ChatSession session = GsonHolder.GSON.fromJson(response.body, ChatSession.class);
        dbOperationQueue.post(() -> handleSessionUpdate(session));
    }

    /**
     * This runs on the queue thread. The summary is refreshed before the save, and
     * REMOTE_NEW_CHAT_SESSION is published only after both store calls return.
     */
    private void handleSessionUpdate(ChatSession session) {
        messageStore.refreshSessionSummary(session);
        messageStore.saveChatSession(session);
        messenger.publish(MessageConstant.RemoteMessageType.REMOTE_NEW_CHAT_SESSION, session, 2);
    }

    private void handleDeviceChanged(ResponseMessage response) {
        if (response.header.code != 200) {
            return;
        }
        JsonElement hasChangedDevice = response.body.get("hasChangedDevice");
        // Only an explicit true triggers syncMessages(true); an absent or false hasChangedDevice
        // does nothing.
        if (hasChangedDevice != null && hasChangedDevice.getAsBoolean()) {
            messageStore.syncMessages(true);
        }
    }

    private void createNotificationChannel2() {

        // Notification channels exist only from API 26, so older versions skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The sound is addressed as an android.resource URI built from the package name and
            // the raw resource id.
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat_notification);
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
            NotificationChannel chat = new NotificationChannel(getString(R.string.notification_channel), getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            chat.setDescription("");
            chat.setSound(sound, attributes);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(chat);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue is still null if the service is destroyed before registerServices ran.
        if (dbOperationQueue != null) {
            dbOperationQueue.quit();
        }
        AppLogger.info("service quit");
    }
}
