/*
 * Holds one user's chat state for a message service and reports every change to clients by
 * publishing named topics through IPCRemoteMessenger. login opens a per-user MessageDatabase,
 * fills the in-memory caches (last message, full session and unread count per session) and starts
 * polling timers. Outgoing messages are saved as pending, uploaded when they carry media, and then
 * settled by confirmSentMessage, recordSendError, markMessageSendFailed or the request timeout
 * check. Incoming pushes and sync replies enter through onNewMessages, onSyncSessions and
 * onSyncMessages, which save the messages, update the caches, post notifications and republish the
 * session list. Database work runs on the BackgroundHandler thread, and login must run first
 * because imDao is set in the task it posts.
 */
package com.weltezo.android.message.service.ipc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;

import com.au.callevex.PlayCommand;
import com.bumptech.glide.Glide;
import com.weltezo.android.message.router.ChatRouter;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.manager.oss.OSSUploadInfo;
import com.weltezo.android.message.db.IMDao;
import com.weltezo.android.message.db.MessageDatabase;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.db.entity.SyncSeqId;
import com.weltezo.android.message.pojo.ChatMessageSync;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.pojo.SyncMessageRequest;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.BackgroundHandler;
import com.weltezo.android.util.NetworkUtils;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.publish.pojo.FileUploadInfo;
import com.draratro.android.publish.upload.FileUploader;
import com.draratro.android.stat.Stat;
import com.draratro.android.voicemsg.OnVoiceMsgUploadListener;
import com.draratro.android.voicemsg.VoiceMsgInfo;
import com.draratro.android.voicemsg.VoiceMsgUploader;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 消息服务类
 *
 * 实际的业务类，负责对接服务器处理消息的发送和接收
 */
public class MessageServiceImpl implements IRemoteMessageService {

    /**
     * Handler whose looper marks the service thread: methods compare it with Looper.myLooper() to
     * decide whether to run inline or to post, and checkOnServiceThread throws when they differ.
     */
    private BackgroundHandler executor;

    /**
     * Null when no chat screen is open; while set, incoming messages for this session refresh its
     * message list instead of raising a notification.
     */
    private ChatSessionMinimal currentSession; // 当前显示中的session
    private Context context;

    /**
     * Zero means logged out (see isUserLoggedIn); compared with msg.sender to tell the user's own
     * messages from incoming ones.
     */
    private long currentUserId;
    /**
     * Interval timers started in login; logout disposes and clears them, so a later login does not
     * run two copies of each poll.
     */
    private List<Disposable> subscriptions = new ArrayList<>();

    /**
     * Request id to expected response command and send time. A ConcurrentHashMap because the
     * timeout check iterates it and removes entries on an RxJava io thread while
     * notifyPendingRequest may add entries from another thread.
     */
    private Map<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Keyed by clientMsgId so that confirmSentMessage and the failure paths can reuse the same
     * object; findPendingMessage removes the entry and falls back to the database when it is
     * absent.
     */
    private Map<String, ChatMessage> pendingMessages = new ArrayMap<>();          // 缓存状态为sending的消息
    /**
     * Newest known message per session; updateLastMessageIfNewer keeps it ordered by serverMsgId
     * and then by timestamp.
     */
    private Map<ChatSessionMinimal, ChatMessage> lastMessages = new ArrayMap<>();
    /**
     * Maps each session to itself, so a ChatSessionMinimal built from a message's chatType and
     * receiver can fetch the full ChatSession with its name, icon and counts.
     */
    private Map<ChatSessionMinimal, ChatSession> sessions = new ArrayMap<>();
    /**
     * Per-session unread counts that updateBadgeCount sums; concurrent because it is read and
     * written outside the service thread as well.
     */
    private Map<ChatSessionMinimal, Integer> unreadCounts = new ConcurrentHashMap<>();

    private IMDao imDao;
    private MessageDatabase database;

    /**
     * Zero until the first sync reply is handled after login; syncMessages treats zero as the
     * first pull, which brings in offline messages.
     */
    private long lastSyncTime;

    /**
     * Only stores its collaborators; no database exists until login.
     */
    public MessageServiceImpl(Context context, BackgroundHandler executor) {
        this.context = context;
        this.executor = executor;
    }

    @Override
    public void login(User user) {
        AppLogger.debug("logging in... userId=%d", user.userId);

        // Set before the database task is posted, so isUserLoggedIn turns true at once and sender
        // comparisons in later tasks see the new user.
        currentUserId = user.userId;
        // Reset so that the first sync after this login counts as a first pull in syncMessages.
        lastSyncTime = 0;

        //设置用户信息
        // Skipped when this process already holds the user's session: where the service shares the
        // main process, UserManager.login would start Messenger.login, and so this call, again.
        if (!TextUtils.equals(UserManager.getInstance().getSessionId(), user.session)) {
            UserManager.getInstance().login(user);
        }

        //初始化下数据库。
        executor.post(() -> {
            // Each user id gets its own database. Calls posted to the same handler after this task
            // run after it, which is what lets them use imDao.
            database = MessageDatabase.newInstance(AppGlobals.getAppContext(), user.userId);
            imDao = database.imDao();

            // Seeds the last-message cache, keyed by the message's own chatType and receiver.
            for (ChatMessage msg : imDao.queryLastChatMessageList()) {
                lastMessages.put(new ChatSessionMinimal(msg.chatType, msg.receiver), msg);
            }
            // Both loops store the same stored rows, first as full sessions and then as their
            // saved unread counts, so the badge starts from the database values.
            List<ChatSession> list = imDao.queryChatSessionList();
            for (ChatSession session : list) {
                sessions.put(session, session);
            }
            for (ChatSession session : list) {
                unreadCounts.put(session, session.unreadMsgCount);
            }

            // Already on the service thread, so this runs inline and publishes the sorted session
            // list and the badge count.
            queryChatSessionList();

            // Starts the timers: old-message cleanup every 30 s, request timeout check every 15 s,
            // and sync after 1 s and then every 60 s.
            startDeletePolling();

            startTimeoutCheck();
            startSyncPolling();

            // Posted rather than run inline, so the resend scan runs only after this setup task
            // has finished.
            scheduleResendPending();
        });

    }

    @Override
    public void logout() {
        AppLogger.debug("logging out...");

        // As in login: where the service shares the main process, the user is already logged out.
        if (UserManager.getInstance().isLoggedIn()) {
            UserManager.getInstance().logout();
        }
        // 所有未完成的请求按超时处理
        removeTimedOutRequests(true);

        // Stops the three polling timers; the one-shot timers created elsewhere are not in this
        // list.
        for (Disposable d : subscriptions) {
            d.dispose();
        }
        subscriptions.clear();

        // 清除缓存
        pendingMessages.clear();
        lastMessages.clear();
        sessions.clear();
        unreadCounts.clear();

        // 关闭数据库
        MessageDatabase db = database;
        if (db != null) {
            AppLogger.debug("closing database...");
            executor.post(db::close);
        }

        // Zero marks the service as logged out for isUserLoggedIn.
        currentUserId = 0;
    }

    @Override
    public boolean isUserLoggedIn() {
        return currentUserId != 0;
    }

    public long getCurrentUserId() { return currentUserId; }

    @Override
    public void saveOutgoingChatMessage(ChatMessage msg) {
        // The save runs later on the service thread; callers get no id back.
        executor.post(()->saveOutgoingMessage(msg));
    }

    private void saveOutgoingMessage(ChatMessage msg) {
        ChatMessage last = lastMessages.get(new ChatSessionMinimal(msg.chatType, msg.receiver));
        // A new message with no server id takes the session's last id plus one so that it orders
        // after it, e.g. last serverMsgId 41 gives 42. Without a cached last message it stays 0.
        if (last != null && msg.serverMsgId == 0) {
            msg.serverMsgId = last.serverMsgId + 1;
        }

        if (msg.timestamp == 0) {
            msg.timestamp = System.currentTimeMillis();
        }

        // Cached before the insert so that a send reply handled later on this thread finds the
        // same object in memory.
        pendingMessages.put(msg.clientMsgId, msg);
        // The returned row id greater than zero means the insert succeeded; otherwise the
        // message's state is set to 1, the state value that resendPendingMessages passes when it
        // looks for messages to resend.
        msg.id = imDao.saveOutgoingChatMessage(msg);
        if (msg.id > 0) {
            // Only the open conversation gets the new message echoed through "new_msgs".
            if (isCurrentSessionId(msg.chatType, msg.receiver)) {
                ArrayList<ChatMessage> list = new ArrayList<>();
                list.add(msg);
                IPCRemoteMessenger.getInstance().publish("new_msgs", list, 2);
            }

            // Passes 0 so the session row is refreshed without adding unread messages, since the
            // user sent this one.
            updateSessionUnread(msg, 0);
        } else {
            imDao.updateChatMessageState(msg.clientMsgId, 1);
        }
    }

    @Override
    public void uploadImageFileAndSendChatMessage(ChatMessage msg) {
        // Type 5 is treated as an image here, and 4 as voice in the voice method.
        if (msg.msgType != 5) {
            throw new IllegalArgumentException("message is not of IMAGE type");
        }
        final ChatMessage.ImageContent imageContent = (ChatMessage.ImageContent) msg.getMsgContentAs();
        // Content that already has a URL is not saved or uploaded again; only the upload-complete
        // topic is published, the same topic the voice path uses.
        if (imageContent.url != null && !imageContent.url.isEmpty()) {
            IPCRemoteMessenger.getInstance().publish("voice_msg_file_uploaded", msg, 2);
            return;
        }

        // The message is saved, and so shown as sending, before the upload starts; the upload is
        // keyed by clientMsgId.
        saveOutgoingChatMessage(msg);

        // 上传图片文件
        FileUploader uploader = FileUploader.create();
        uploader.setListener(new FileUploader.UploadListenerAdapter() {
            @Override
            public void onSingleUploadCompleted(String path, OSSUploadInfo uploadInfo) {
                // The local path is captured before it is cleared so the cached file can be
                // deleted once the database points at the URL.
                String oldPath = imageContent.localFilePath;

                // update image content: set url and clear localFilePath
                imageContent.url = uploadInfo.cdnFilePath;
                imageContent.localFilePath = null;
                msg.setMsgContentAs(imageContent);

                // Warms Glide's cache with the thumbnail so the chat screen can show it without a
                // further download.
                Glide.with(MessageServiceImpl.this.context).downloadOnly()
                        .load(ViewUtils.buildThumbnailUrl(imageContent))
                        .preload();

                // Posted so that the imDao write runs on the service thread like the rest of the
                // database work.
                executor.post(() -> onUploadSucceeded(msg, oldPath));
            }

            // Order matters: the database gets the URL and the client is told before the local
            // file is deleted, so no stored content still refers to the deleted file.
            private void onUploadSucceeded(ChatMessage msg, String oldPath) {
                // update db with new content
                imDao.updateChatMessageContent(msg.clientMsgId, msg.getMsgContent().toString());

                // notify client
                IPCRemoteMessenger.getInstance().publish("voice_msg_file_uploaded", msg, 2);

                // delete cached image file
                File file = new File(oldPath);
                file.delete();
            }

            @Override
            public void onUploadError(int code, String error) {
                AppLogger.error("send image message failed: %s", error);
                // markMessageSendFailed reposts itself to the service thread when called from
                // elsewhere, so this callback's thread does not matter.
                markMessageSendFailed(msg.clientMsgId, msg);
            }
        });
        // The upload is described only by the local path and size held in the image content.
        FileUploadInfo imageFile = new FileUploadInfo();
        imageFile.localPath = imageContent.localFilePath;
        imageFile.size = imageContent.size;
        uploader.uploadFile(msg.clientMsgId, imageFile);
    }

    @Override
    public void uploadVoiceFileAndSendChatMessage(ChatMessage msg) {
        if (msg.msgType != 4) {
            throw new IllegalArgumentException("message is not of VOICE type");
        }

        final ChatMessage.VoiceContent voiceContent = (ChatMessage.VoiceContent) msg.getMsgContentAs();
        // A URL containing "auth_key=" counts as already uploaded, and the message is neither
        // saved nor uploaded again.
        if (voiceContent.url != null && voiceContent.url.lastIndexOf("auth_key=") != -1) {
            IPCRemoteMessenger.getInstance().publish("voice_msg_file_uploaded", msg, 2);
            return;
        }

        saveOutgoingChatMessage(msg);

        VoiceMsgInfo audioFile = new VoiceMsgInfo();
        audioFile.startTime = voiceContent.duration;
        audioFile.filePath = voiceContent.localFilePath;
        audioFile.duration = voiceContent.size;

        // 上传语音文件
        VoiceMsgUploader uploader = new VoiceMsgUploader(audioFile);
        // Only onComplete and onError act; the progress, start and cancel callbacks are empty.
        uploader.setListener(new OnVoiceMsgUploadListener() {
            @Override
            public void onStart(VoiceMsgInfo videoMsgInfo) {
            }

            @Override
            public void onUpload(VoiceMsgInfo info) {
            }

            @Override
            public void onComplete(VoiceMsgInfo info) {
                voiceContent.url = info.url;
                voiceContent.size = info.duration;
                msg.setMsgContentAs(voiceContent);

                // The content object is updated in the callback, and the database write is posted
                // to the service thread.
                executor.post(() -> saveUploadedMessage(msg));
            }

            // Unlike the image path this does not delete the local recording; confirmSentMessage
            // deletes it once the send reply carries a URL.
            private void saveUploadedMessage(ChatMessage msg) {
                // update db with new content
                imDao.updateChatMessageContent(msg.clientMsgId, msg.getMsgContent().toString());

                // notify client
                IPCRemoteMessenger.getInstance().publish("voice_msg_file_uploaded", msg, 2);
            }

            @Override
            public void onError(VoiceMsgInfo info) {
                AppLogger.error("send voice message failed: %s", info.text);
                markMessageSendFailed(msg.clientMsgId, msg);
            }

            @Override
            public void onProcess(VoiceMsgInfo info) {
            }

            @Override
            public void onCancel(VoiceMsgInfo videoMsgInfo) {
            }
        });
        uploader.start();
    }

    /**
     * Reads the whole stored conversation and publishes it as "msg_list"; it runs only through
     * posts to the service thread.
     */
    private void sendMessageList(ChatSessionMinimal sess) {
        List<ChatMessage> list = imDao.queryChatMessageList(sess.chatType, sess.receiver);
        IPCRemoteMessenger.getInstance().publish("msg_list", list, 2);
    }

    @Override
    public void queryChatMessageList(ChatSessionMinimal sess) {
        executor.post(()->sendMessageList(sess));
    }

    @Override
    public void queryChatSessionList() {
        // Off the service thread the method reposts itself and returns, so callers on any thread
        // get the publish later.
        if (Looper.myLooper() != executor.getLooper()) {
            executor.post(this::retryQueryChatSessionList);
            return;
        }

        // Copies the cached sessions so that filling and sorting do not touch the map.
        List<ChatSession> list = new ArrayList<>();
        list.addAll(sessions.values());

        // 更新下缓存的数据
        for (ChatSession sess : list) {
            // Brings timestamp, unread count and summary up to date from the cached last message
            // before publishing.
            ChatMessage msg = lastMessages.get(sess);
            if (msg != null) {
                fillSessionFromMessage(sess, msg);
            }
        }

        // Sorts by ChatSession's own natural order.
        Collections.sort(list);
        IPCRemoteMessenger.getInstance().publish("sess_list", list, 2);
        // Republishing the list also republishes the unread total and updates the launcher badge.
        updateBadgeCount();
    }

    private void retryQueryChatSessionList() {
        queryChatSessionList();
    }

    @Override
    public void queryTotalUnreadChatMessageCount() {
        updateBadgeCount();
    }

    /**
     * A null argument means the user left the chat screen. Switching straight from one session to
     * another takes the second branch, which zeroes only the new session's count and leaves the
     * old one's stored count as it was.
     */
    @Override
    public void setActiveChatSession(ChatSessionMinimal sess) {
        if (currentSession != null && sess == null) {
            // Leaving a session zeroes its count in memory at once and in the database later on
            // the service thread.
            unreadCounts.put(currentSession, 0);
            final ChatSessionMinimal old = currentSession;
            executor.post(()->clearUnreadCount(old));
            ChatSession chatSession = sessions.get(currentSession);
            // A session update is published only when the cached session showed unread messages,
            // so leaving a read session sends nothing.
            if (chatSession != null && chatSession.unreadMsgCount > 0) {
                chatSession.unreadMsgCount = 0;
                IPCRemoteMessenger.getInstance().publish("update_sess", chatSession, 2);
                updateBadgeCount();
            }
        } else if (sess != null) {
            unreadCounts.put(sess, 0);
            updateBadgeCount();
        }

        if (sess != null) {
            // Notification ids come from hashSession, the same function showUnreadNotification
            // uses, so this cancels the session's notification.
            NetworkUtils.cancelNotification(context, hashSession(sess.chatType, sess.receiver));
        }

        // The previous session's notification is also cancelled before currentSession moves on.
        if (currentSession != null) {
            int prevNotificationId = hashSession(currentSession.chatType, currentSession.receiver);
            NetworkUtils.cancelNotification(context, prevNotificationId);
        }

        currentSession = sess;
    }

    private void clearUnreadCount(ChatSessionMinimal sess) {
        imDao.clearChatSessionUnreadMsgCount(sess.chatType, sess.receiver);
    }

    @Override
    public void setAppIsInForeground(boolean inForeground) {
        ChatRouter.setAppInForeground(inForeground);
    }

    @Override
    public void notifyPendingRequest(String id, String cmd) {
        // Stores the expected reply name, e.g. cmd "sendMsg" becomes "sendMsgResp", which is the
        // name the timeout check matches to mark a message failed.
        pendingRequests.put(id, new PendingRequest(toResponseCmd(cmd)));
    }

    @Override
    public void deleteChatSessionAndMessages(ChatSessionMinimal sess) {
        executor.post(()->removeSession(sess));
    }

    /**
     * Deletes the stored session and its messages first, then the cache entries, and tells clients
     * through "sess_deleted" before recounting the badge.
     */
    private void removeSession(ChatSessionMinimal sess) {
        imDao.deleteChatSession(sess.chatType, sess.receiver);
        imDao.deleteChatMessages(sess.chatType, sess.receiver);
        sessions.remove(sess);
        lastMessages.remove(sess);
        unreadCounts.remove(sess);
        IPCRemoteMessenger.getInstance().publish("sess_deleted", sess, 2);
        updateBadgeCount();
    }

    @Override
    public void updateMessageAsRead(ChatSessionMinimal sess, String clientMsgId) {
        // Null arguments are logged and dropped rather than posted.
        if (sess == null || clientMsgId == null) {
            AppLogger.warn("sess or clientMsgId is null: %s, %s", sess, clientMsgId);
            return;
        }
        executor.post(()->markMessageRead(sess, clientMsgId));
    }

    private void markMessageRead(ChatSessionMinimal sess, String clientMsgId) {
        ChatMessage lastMessage = lastMessages.get(sess);
        // The cached last message is updated only when it is the one marked, so the cache and
        // database agree on its state 2.
        if (lastMessage != null && clientMsgId.equals(lastMessage.clientMsgId)) {
            lastMessage.state = 2;
        }
        imDao.updateChatMessageState(clientMsgId, 2);
    }

    /**
     * Adds to the stored count and returns the total, e.g. stored 3 plus 2 stores and returns 5; a
     * missing entry counts from 0.
     */
    public int addUnreadCount(ChatSessionMinimal sess, int count) {
        Integer oldCount = unreadCounts.get(sess);
        if (oldCount != null) {
            count += oldCount;
        }
        unreadCounts.put(sess, count);
        return count;
    }

    private int getUnreadCount(ChatSessionMinimal sess) {
        Integer count = unreadCounts.get(sess);
        return count != null ? count : 0;
    }

    public void showUnreadNotification(ChatSessionMinimal sess, Integer count) {
        // Counts of zero or less show nothing.
        if (count <= 0) {
            return;
        }

        try {
            ChatMessage lastMessage = lastMessages.get(sess);
            // The notification text and id come from the last message, so there is nothing to show
            // without one.
            if (lastMessage == null) {
                return;
            }

            // 如果处于这个Session的时候，就不显示通知了
            if (isCurrentSession(sess) && ChatRouter.isAppInForeground(context)) {
                return;
            }

            // Swapped for the cached full session when one exists, so the name and icon can be
            // used as title and avatar.
            if (!(sess instanceof ChatSession)) {
                sess = resolveSession(sess);
            }

            int notificationId = hashSession(lastMessage.chatType, lastMessage.receiver);
            Intent intents[] = ChatRouter.buildIntents(context, sess);
            // Using the notification id as request code gives each session its own PendingIntent,
            // and FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
            PendingIntent intent = PendingIntent.getActivities(context, notificationId,
                    intents, PendingIntent.FLAG_UPDATE_CURRENT);

            showMessageNotification(sess, notificationId, lastMessage, count, intent);
            Stat.customHit("outside_page", "msg_show")
                    .property("qe_msg_type", "2")
                    .property("qe_msg_id", lastMessage.clientMsgId)
                    .send2();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void updateSessionUnread(ChatMessage lastMessage, int unreadCount) {
        // The return value is the number of session rows updated; zero means no stored session
        // exists yet for this chatType and receiver.
        int affected = imDao.updateChatSessionAndIncrementUnreadMsgCount(
                lastMessage.chatType, lastMessage.receiver, unreadCount);
        ChatSession newSession = new ChatSession(lastMessage.chatType, lastMessage.receiver);
        // The key is a new ChatSession built from the message, and it also updates the cached last
        // message when the message is newer.
        updateLastMessageIfNewer(newSession, lastMessage);
        // With no stored session the other side is asked through "remote_req_query_sess" to look
        // it up.
        if (affected == 0) {
            Runnable r = ()->IPCRemoteMessenger.getInstance().publish("remote_req_query_sess", newSession, 2);
            // For the user's own messages the request is delayed 5 seconds by a one-shot timer on
            // an io thread; incoming messages ask at once. This timer is not added to
            // subscriptions, so logout does not cancel it.
            if (lastMessage.sender == currentUserId) {
                io.reactivex.Observable.timer(5L, TimeUnit.SECONDS)
                        .map((l)->{
                            r.run();
                            return "";
                        })
                        .subscribeOn(Schedulers.io())
                        .subscribe();
            } else {
                r.run();
            }
        }
    }

    /**
     * id is the clientMsgId. Returns the number of rows updated, or 0 when the message is neither
     * pending in memory nor stored.
     */
    public int confirmSentMessage(String id, long msgId, long msgTimestamp, String url) {
        checkOnServiceThread(); // 必须在service线程运行

        ChatMessage msg = findPendingMessage(id);
        if (msg == null) {
            return 0;
        }

        // For a voice message whose reply has a URL, the local path and URL go to PlayCommand, the
        // local file is deleted after 2 seconds on an io thread with errors ignored, and the
        // content then refers to the URL only.
        if (msg.msgType == 4 && url != null) {
            ChatMessage.VoiceContent content = (ChatMessage.VoiceContent) msg.getMsgContentAs();
            PlayCommand.builder(null)
                    .setTag(url, content.localFilePath, 1)
                    .send();
            // 延迟删除本地语音文件
            io.reactivex.Observable.just(content.localFilePath)
                    .delay(2L, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.io())
                    .subscribe((Consumer<String>) (arg)->deleteCachedVoiceFile(content, url, arg), e->swallowErrorQuietly(e));

            // replace local file path with uploaded url
            content.url = url;
            content.localFilePath = null;
            msg.setMsgContentAs(content);
        }

        // State 2 marks the message as sent; any error text from an earlier failed try is removed.
        msg.serverMsgId = msgId;
        msg.state = 2;
        msg.clearExtendedContentMember(ChatMessage.ERROR_MESSAGE);

        // A confirmed message may become the session's last message and refresh the session
        // summary.
        updateLastMessageIfNewer(new ChatSessionMinimal(msg.chatType, msg.receiver), msg);
        IPCRemoteMessenger.getInstance().publish("send_msg_done", msg, 2);

        // The database gets state, server id, server timestamp, content and extended content in
        // one update.
        return imDao.updateSucceededChatMessage(id, msg.state, msgId, msgTimestamp,
                msg.getMsgContent().toString(), com.weltezo.android.message.db.DatabaseTypeConverters.convert(msg.getExtendedContent()));
    }

    /**
     * Deletes the file at arg, the local path captured before the content was changed, and logs
     * the URL it was replaced by.
     */
    private static void deleteCachedVoiceFile(ChatMessage.VoiceContent content, String url, String arg) throws Exception {
        File f = new File(arg);
        f.delete();
        AppLogger.debug("cached voice file: %s -> %s", url, arg);
    }

    /**
     * Like confirmSentMessage, returns rows updated or 0 when the message is unknown; state 3
     * marks failure and the error text is stored in the extended content.
     */
    public int recordSendError(String id, String error) {
        checkOnServiceThread(); // 必须在service线程运行

        ChatMessage msg = findPendingMessage(id);
        if (msg == null) {
            return 0;
        }

        msg.state = 3;
        msg.setExtendedContentMember(ChatMessage.ERROR_MESSAGE, error);
        IPCRemoteMessenger.getInstance().publish("send_msg_done", msg, 2);

        return imDao.updateChatMessageStateAndExtendedContent(id, msg.state, msg.getExtendedContent().toString());
    }

    public void markMessageSendFailed(String clientMsgId, ChatMessage msg) {
        // Reposts itself when called off the service thread, which lets upload callbacks on any
        // thread call it.
        if (Looper.myLooper() != executor.getLooper()) {
            final ChatMessage message = msg;
            executor.post(()->retryMarkSendFailed(clientMsgId, message));
            return;
        }

        if (msg == null) {
            // Without a message object the pending cache and then the database are searched by
            // clientMsgId; an unknown id is ignored.
            msg = findPendingMessage(clientMsgId);
        }
        if (msg == null) {
            return;
        }

        // Unlike recordSendError no error text is stored; only state 3 is published and written.
        msg.state = 3;
        IPCRemoteMessenger.getInstance().publish("send_msg_done", msg, 2);

        imDao.updateChatMessageState(clientMsgId, msg.state);
    }

    private void retryMarkSendFailed(String clientMsgId, ChatMessage msg) {
        markMessageSendFailed(clientMsgId, msg);
    }

    private ChatMessage findPendingMessage(String id) {
        // first, find message from memory
        ChatMessage msg = pendingMessages.remove(id);
        if (msg == null) {
            msg = imDao.queryChatMessage(id);
        }
        return msg;
    }

    public boolean isCurrentSession(ChatSessionMinimal sess) {
        // Compares chatType and receiver directly, while isCurrentSessionId below goes through
        // isSame.
        return currentSession != null &&
                currentSession.chatType == sess.chatType &&
                currentSession.receiver == sess.receiver;
    }
    public boolean isCurrentSessionId(int chatType, long receiver) {
        return currentSession != null &&
                currentSession.isSame(chatType, receiver);
    }

    public void removePendingRequest(String id) {
        pendingRequests.remove(id);
    }

    private static String toResponseCmd(String cmd) {
        return cmd + "Resp";
    }

    private void scheduleResendPending() {
        executor.post(this::resendPendingMessages);
    }

    /**
     * Looks up the user's own messages in state 1, passing a cutoff time three seconds before now,
     * and sends each again by type.
     */
    private void resendPendingMessages() {
        List<ChatMessage> messages = imDao.queryMyPendingChatMessageList(
                currentUserId, 1, 10000, System.currentTimeMillis() - 3000);
        if (!messages.isEmpty()) {
            AppLogger.info("will resend %d messages", messages.size());
            for (ChatMessage msg : messages) {
                AppLogger.info("will resend message: %s", msg);
                switch (msg.msgType) {
                case 4:
                    // Voice and image messages go back through the upload methods, which publish
                    // the upload-complete topic and return when their content already has a URL.
                    uploadVoiceFileAndSendChatMessage(msg);
                    break;

                case 5:
                    uploadImageFileAndSendChatMessage(msg);
                    break;

                default:
                    // Other types are handed to the remote side to send again.
                    IPCRemoteMessenger.getInstance().publish("remote_req_resend_msg", msg, 2);
                    break;
                }
            }
        }
    }

    private void startTimeoutCheck() {
        // Runs every 15 s on an io thread; with the 10 s limit a request times out between about
        // 10 and 25 s after it was recorded, e.g. recorded 1 s before a check it is found at the
        // next check 16 s later.
        subscriptions.add(io.reactivex.Observable.interval(15000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(this::checkTimeouts));
    }

    private void checkTimeouts(Long aLong) throws Exception {
        removeTimedOutRequests(false);
    }

    private void removeTimedOutRequests(boolean need) {
        long now = System.currentTimeMillis();
        // Removing entries while iterating is allowed on a ConcurrentHashMap, whose iterators are
        // weakly consistent.
        for (Map.Entry<String, PendingRequest> e : pendingRequests.entrySet()) {
            PendingRequest req = e.getValue();
            // need is true only from logout, which times out every request whatever its age.
            if (need || now - req.sentTime >= REQUEST_TIMEOUT) {
                String id = e.getKey();
                pendingRequests.remove(id);

                // The reply carries code -1000000 and "Timeout" and is published on the topic
                // named by the expected reply command, so the waiting client receives it as the
                // reply.
                ResponseMessage response = new ResponseMessage(req.cmd, id,
                        -1000000, "Timeout");
                IPCRemoteMessenger.getInstance().publish(response.header.cmd, response, 2);

                // Only send requests mark a stored message failed; the request id is used as the
                // message's clientMsgId.
                if ("sendMsgResp".equals(req.cmd)) {
                    executor.post(()->markMessageTimedOut(response));
                }

                // The pending message is dropped on the service thread, where that map is
                // otherwise changed.
                executor.post(() -> pendingMessages.remove(id));
                AppLogger.debug("removed timeout request: %s, %s", req.cmd, id);
            }
        }
    }

    private void markMessageTimedOut(ResponseMessage response) {
        imDao.updateChatMessageState(response.header.id, 3);
    }

    /**
     * The first poll runs 1 s after login and later polls every 60 s, each on an io thread.
     */
    private void startSyncPolling() {
        subscriptions.add(io.reactivex.Observable.interval(1000L, 60000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(this::pollSync));
    }

    private void pollSync(Long aLong) throws Exception {
        syncMessages(false);
    }

    /**
     * force skips the stored sequence id and asks for a full pull from 0. Polls run on an io
     * thread and query the database there.
     */
    public void syncMessages(boolean force) {
        SyncMessageRequest request = null;

        boolean needPull = force;
        SyncSeqId syncSeqId = force ? null : imDao.queryChatMessageSync();
        if (syncSeqId != null) {
            // lastSyncTime stays 0 until a sync reply is handled, so every poll before that is
            // treated as a first pull.
            if (lastSyncTime == 0) {
                // 第一次拉取，应该拉取离线消息
                needPull = true;
            }
            if (needPull) {
                // 如果是第一次拉取，判断距离上次同步(pull sync请求)离现在有多长时间，如果不超过15s，需要忽略这次拉取
                if (syncSeqId.timestamp > 0 && System.currentTimeMillis() - syncSeqId.timestamp > 15000) {
                    request = new SyncMessageRequest(syncSeqId.seqId, needPull);
                }
            } else {
                // 轮询就不用考虑是否超时
                request = new SyncMessageRequest(syncSeqId.seqId, needPull);
            }
        } else {
            // With no stored sequence id, a full pull starts from 0.
            request = new SyncMessageRequest(0, true);
        }

        if (request != null) {
            IPCRemoteMessenger.getInstance().publish("remote_req_sync_msg", request, 2);
        }
    }

    private void startDeletePolling() {
        // Every 30 s; the work is posted because the helpers it calls check for the service
        // thread.
        subscriptions.add(io.reactivex.Observable.interval(30000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(this::pollDeleteOld));
    }

    private void pollDeleteOld(Long aLong) throws Exception {
        executor.post(this::deleteOldMessages);
    }

    private void deleteOldMessages() {
        List<ChatSessionMinimal> idList = listSessionIds();
        for (ChatSessionMinimal sess : idList) {
            int count = countChatMessages(sess.chatType, sess.receiver);
            // Sessions with fewer than 60 stored messages are skipped; at 60 or more, e.g. 75, the
            // DAO is asked to delete 40.
            if (count < 60) {
                continue;
            }

            AppLogger.debug("will delete old messages for session: %d-%d", sess.chatType, sess.receiver);
            deleteOldChatMessages(sess.chatType, sess.receiver, 40);
        }
    }

    /**
     * Returns false and changes nothing for an older message: a lower serverMsgId, or an equal one
     * with an earlier timestamp. E.g. cached (42, t=1000) rejects (42, t=900) but accepts (43,
     * t=0) and an exact tie.
     */
    private boolean updateLastMessageIfNewer(ChatSessionMinimal sess, ChatMessage message) {
        ChatMessage lastMessage = lastMessages.get(sess);
        if (lastMessage != null && (message.serverMsgId < lastMessage.serverMsgId ||
                (message.serverMsgId == lastMessage.serverMsgId && message.timestamp < lastMessage.timestamp))) {
            return false;
        }
        lastMessages.put(sess, message);

        ChatSession session = sessions.get(sess);
        // The session is refreshed and published only when the full session is cached; otherwise
        // only the last-message cache changes.
        if (session != null) {
            fillSessionFromMessage(session, message);
            IPCRemoteMessenger.getInstance().publish("update_sess", session, 2);
            updateBadgeCount();
        }

        return true;
    }

    public void refreshSessionSummary(ChatSession session) {
        ChatMessage lastMessage = lastMessages.get(session);
        if (lastMessage != null) {
            fillSessionFromMessage(session, lastMessage);
        }
    }

    private void fillSessionFromMessage(ChatSession session, ChatMessage lastMessage) {
        session.timestamp = lastMessage.timestamp;
        // The unread count comes from the in-memory map, not the stored row; a message without
        // content gives an empty summary.
        session.unreadMsgCount = getUnreadCount(session);
        session.summary = lastMessage.getMsgContent() != null ? lastMessage.getMsgContentAs().getSummary() : "";
    }

    /**
     * The raw list holds ChatMessage objects. The session key, the unread addition and the
     * notification all come from the last message in the list.
     */
    private void processNewMessages(List messages) {
        AppLogger.info("receive [%d] new messages", messages.size());

        int unreadMsgCount = 0;
        ChatMessage msg = null;

        for (int i = 0; i < messages.size(); ++i) {
            msg = (ChatMessage) messages.get(i);
            if (msg.clientMsgId == null || msg.clientMsgId.isEmpty()) {
                // A message without a clientMsgId gets its server id as text, e.g. serverMsgId
                // 1234 becomes "1234", so lookups by clientMsgId still work.
                msg.clientMsgId = String.valueOf(msg.serverMsgId);
            }
            // Only messages from others with msgType up to 5 count as unread.
            if (msg.sender != currentUserId && msg.msgType <= 5) {
                ++unreadMsgCount;
            }

            Stat.customHit("friend_chat", "msg_receive")
                    .longProperty("qe_im_receiver", msg.receiver)
                    .property("qe_im_req_id", msg.clientMsgId)
                    .send2();
        }

        if (!messages.isEmpty()) {
            // try to save all messages
            saveIncomingMessages(messages);

            // notify client
            IPCRemoteMessenger.getInstance().publish("new_msgs", messages, 2);

            // update session with the last message, and send session query if necessary
            ChatSessionMinimal sess = new ChatSessionMinimal(msg.chatType, msg.receiver);
            // The in-memory count grows before the session row, so the notification below shows
            // the new total.
            int count = addUnreadCount(sess, unreadMsgCount);
            updateSessionUnread(msg, unreadMsgCount);
            fetchSessionUserInfo(sess);
            showUnreadNotification(sess, count);
        }
    }

    private void processSyncSessions(ChatMessageSync sync) {
        // The sequence id and sync time are updated even when the reply has no sessions.
        updateSyncSeqId(sync);

        if (sync.sessionList == null || sync.sessionList.isEmpty()) {
            return;
        }

        for(ChatMessageSync.ChatSessionExt session : sync.sessionList) {
            if (session.msgList == null || session.msgList.isEmpty()) {
                AppLogger.warn("what! no messages? the server must be drunk.");
                continue;
            }

            // The previous count is read before the server's count overwrites it, so a
            // notification is shown only when it grows, e.g. 2 to 5 notifies with 5 while 5 to 5
            // does not.
            int oldUnreadCount = getUnreadCount(session);
            ChatMessage lastMsg = session.msgList.get(session.msgList.size() - 1);
            unreadCounts.put(session, session.unreadMsgCount);
            lastMessages.put(session, lastMsg);
            sessions.put(session, session);
            // Updates the stored row, and inserts it when no row was updated.
            if (updateChatSession(session) == 0) {
                saveChatSession(session);
            }

            saveIncomingMessages(session.msgList);

            // The open session gets its message list republished instead of a notification.
            if (isCurrentSession(session)) {
                queryChatMessageList(session);
            } else {
                if (session.unreadMsgCount > oldUnreadCount) {
                    showUnreadNotification(session, session.unreadMsgCount);
                }
            }
        }

        queryChatSessionList();
    }


    private void processSyncMessages(ChatMessageSync sync) {
        // The sync time and sequence id are recorded even when no messages arrive.
        updateSyncSeqId(sync);

        if (sync.msgList == null || sync.msgList.isEmpty()) {
            return;
        }

        Set<ChatSessionMinimal> updateSessions = new ArraySet<>();
        Set<ChatSessionMinimal> newIncomingSessions = new ArraySet<>();

        for (ChatMessage msg : sync.msgList) {
            ChatSessionMinimal sess = new ChatSessionMinimal(msg.chatType, msg.receiver);

            // 如果是之前的消息，不应该更新session
            ChatMessage lastMessage = lastMessages.get(sess);
            // Only messages newer than the cached last one add unread and replace it, e.g. with
            // last id 100, incoming 99, 101 and 102 from others add 2.
            if (lastMessage == null || msg.serverMsgId > lastMessage.serverMsgId) {
                // 跟自己发的消息不同，需要在内存中累计未读消息数
                if (msg.sender != currentUserId && msg.msgType <= 5) {
                    addUnreadCount(sess, 1);
                    newIncomingSessions.add(sess);
                }

                // update last message
                lastMessages.put(sess, msg);
            }

            // Every session touched by the reply is refreshed, including those whose messages were
            // all older.
            updateSessions.add(sess);

            Stat.customHit("friend_chat", "msg_pull")
                    .property("qe_im_req_id", msg.clientMsgId)
                    .longProperty("qe_im_receiver", msg.receiver)
                    .send2();
        }

        if (!updateSessions.isEmpty()) {
            // 知道怎么更新session了，现在来同步消息列表
            saveIncomingMessages(sync.msgList);

            // 从内存更新本地session
            for (ChatSessionMinimal sess : updateSessions) {
                // Cached sessions get their stored unread count updated; unknown ones are asked
                // for through "remote_req_query_sess".
                ChatSession s = sessions.get(sess);
                if (s != null) {
                    ChatMessage lastMessage = lastMessages.get(sess);
                    if (lastMessage != null) {
                        s.unreadMsgCount = getUnreadCount(sess);
                        updateChatSession(s);
                    }
                } else {
                    IPCRemoteMessenger.getInstance().publish("remote_req_query_sess", sess, 2);
                }
            }
        }

        // 更新当前会话或者发通知
        for (ChatSessionMinimal sess : newIncomingSessions) {
            if (isCurrentSession(sess)) {
                queryChatMessageList(sess);
            } else {
                int count = getUnreadCount(sess);
                showUnreadNotification(sess, count);
            }
        }

        // 更新会话列表
        if (!updateSessions.isEmpty()) {
            queryChatSessionList();
        }
    }

    /**
     * The three entry points only post to the service thread; the passed list or sync object is
     * used as given.
     */
    public void onNewMessages(List<ChatMessage> messages) {
        executor.post(()->processNewMessages(messages));
    }
    public void onSyncSessions(ChatMessageSync sync) {
        executor.post(()->processSyncSessions(sync));
    }
    public void onSyncMessages(ChatMessageSync sync) {
        executor.post(() -> processSyncMessages(sync));
    }

    /**
     * Returns the cached full session for the key, or the key itself when none is cached.
     */
    private ChatSessionMinimal resolveSession(ChatSessionMinimal id) {
        ChatSession session = sessions.get(id);
        if (session != null) {
            return session;
        }
        return id;
    }

    private void updateSyncSeqId(ChatMessageSync sync) {
        lastSyncTime = System.currentTimeMillis();
        // A seqId of 0 or less is not stored, but the sync time is still updated.
        if (sync.seqId > 0) {
            AppLogger.info("new seqId after syncMsg: %d", sync.seqId);
            imDao.saveOrReplaceSyncSeqId(new SyncSeqId(sync.seqId));
        }
    }

    /**
     * Only sessions already cached are refreshed; the request runs on an io thread and its errors
     * are dropped.
     */
    private void fetchSessionUserInfo(ChatSessionMinimal msg) {
        final ChatSession session = sessions.get(msg);
        if (session == null) {
            return;
        }

        ApiClient.getInstance().getApiService().getUserInfo(session.receiver, false)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(Schedulers.io())
                .subscribe((response)->onUserInfoFetched(session, response), e->swallowError(e));
    }

    private void onUserInfoFetched(ChatSession session, Response<User> response) throws Exception {
        // String.valueOf turns a null avatar URL into the text "null".
        String icon = String.valueOf(response.data.avatarUrl);
        // A null cached name, or any difference in name or icon, posts a save; otherwise nothing
        // is written.
        if (session.name == null ||
                !session.name.equals(response.data.nickName) ||
                !icon.equals(session.icon)) {
            executor.post(() -> saveSessionNameAndAvatar(session, response, icon));
        }
    }

    /**
     * The database is written first, then the cached session, then clients are told through
     * "update_sess".
     */
    private void saveSessionNameAndAvatar(ChatSession session, Response<User> response, String icon) {
        imDao.updateChatSessionNameAndAvatar(session.chatType, session.receiver,
                response.data.nickName, icon);
        session.name = response.data.nickName;
        session.icon = icon;
        IPCRemoteMessenger.getInstance().publish("update_sess", session, 2);
    }

    public void saveIncomingMessages(List<ChatMessage> messages) {
        checkOnServiceThread(); // 必须在service线程运行

        for (ChatMessage msg : messages) {
            // 收到的消息，只有语音消息是未读的
            if (msg.state == 2 || msg.sender == currentUserId || msg.msgType != 4) {
                msg.state = 2;
            } else {
                msg.state = 1;
            }
        }

        imDao.saveIncomingChatMessageList(messages);
    }

    public int deleteOldChatMessages(int type, long id, int deleteCount) {
        checkOnServiceThread(); // 必须在service线程运行
        return imDao.deleteOldChatMessages(type, id, deleteCount);
    }

    public int countChatMessages(int type, long id) {
        checkOnServiceThread(); // 必须在service线程运行
        return imDao.queryChatMessageCount(type, id);
    }

    /**
     * The caches and badge are updated before the database insert or replace.
     */
    public long saveChatSession(ChatSession session) {
        checkOnServiceThread(); // 必须在service线程运行
        sessions.put(session, session);
        unreadCounts.put(session, session.unreadMsgCount);
        updateBadgeCount();
        return imDao.saveOrReplaceChatSession(session);
    }

    public int updateChatSession(ChatSession session) {
        checkOnServiceThread(); // 必须在service线程运行
        return imDao.updateChatSession(session);
    }

    public List<ChatSessionMinimal> listSessionIds() {
        checkOnServiceThread(); // 必须在service线程运行
        return imDao.queryChatSessionIdList();
    }

    private int hashSession(int chatType, long id) {
        // Notification id per session from chatType and id, the same value used to post and to
        // cancel notifications.
        return Objects.hash(chatType, id);
    }

    private void checkOnServiceThread() {
        if (Looper.myLooper() != executor.getLooper()) {
            // The message names the service thread so a wrong-thread caller is easy to find.
            throw new IllegalStateException("must call this method from " + executor.getLooper().getThread().getName());
        }
    }

    /**
     * Sums every cached count, then updates the launcher badge through ShortcutBadger and
     * publishes the total to clients.
     */
    private void updateBadgeCount() {
        int totalCount = 0;
        for (Integer count : unreadCounts.values()) {
            totalCount += count;
        }
        ShortcutBadger.applyCount(context, totalCount);
        IPCRemoteMessenger.getInstance().publish("msg_unread_count", totalCount, 2);
    }

    private void showMessageNotification(ChatSessionMinimal sess, int notificationId, ChatMessage lastMessage, int count, PendingIntent intent) {
        // A cached session with a non-empty name supplies the title and icon directly; otherwise
        // the receiver's user info is fetched.
        if (sess instanceof ChatSession) {
            ChatSession s = (ChatSession) sess;
            if (!TextUtils.isEmpty(s.name)) {
                buildAndPostNotification(notificationId, lastMessage, count, intent, s.name, s.icon);
                return;
            }
        }

        ApiClient.getInstance().getApiService().getUserInfo(lastMessage.receiver, false)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(Schedulers.io())
                .subscribe((r)->notifyWithUser(notificationId, lastMessage, count, intent, r),
                        (e)->notifyWithFallback(notificationId, lastMessage, count, intent, e));
    }

    private void notifyWithUser(int notificationId, ChatMessage lastMessage, int count, PendingIntent intent, Response<User> rsp) throws Exception {
        buildAndPostNotification(notificationId, lastMessage, count, intent, rsp.data.getNickName(), rsp.data.avatarUrl);
    }

    /**
     * On a failed lookup the title is the receiver id as text and there is no icon.
     */
    private void notifyWithFallback(int notificationId, ChatMessage lastMessage, int count, PendingIntent intent, Throwable e) throws Exception {
        buildAndPostNotification(notificationId, lastMessage, count, intent, String.valueOf(lastMessage.receiver), null);
    }

    private void buildAndPostNotification(int notificationId, ChatMessage lastMessage, int count, PendingIntent intent, String sessName, String icon) {
        String content = lastMessage.getMsgContent() != null ? lastMessage.getMsgContentAs().getSummary() : "";
        // Counts above 1 get a prefix, e.g. 3 gives "[3条]" before the summary.
        if (count > 1) {
            content = String.format("[%d条]%s", count, content);
        }

        final String finalContent = content;
        // Run on the computation scheduler because loading the avatar blocks on the Glide request.
        io.reactivex.Completable.fromAction(()->loadAvatarAndNotify(icon, notificationId, sessName, finalContent, intent))
                .subscribeOn(Schedulers.computation())
                .subscribe();
    }

    private void loadAvatarAndNotify(String icon, int notificationId, String sessName, String content, PendingIntent intent) throws Exception {
        Bitmap bitmap = null;
        try {
            // Blocks until a 255 by 255 bitmap loads; any failure is printed and leaves the bitmap
            // null.
            bitmap = Glide.with(context).asBitmap().load(icon).submit(255, 255).get();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            // Without a loaded bitmap the default avatar drawable is used, read as a
            // BitmapDrawable.
            Drawable drawable = bitmap == null ? context.getDrawable(R.drawable.ic_default_avatar) : null;
            if (drawable != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        NetworkUtils.showNotification(context, notificationId, sessName, content, bitmap, intent);
    }

    /**
     * Error handlers for the fire-and-forget RxJava requests; errors are discarded.
     */
    private static void swallowError(Throwable e) throws Exception {
    }

    private static void swallowErrorQuietly(Throwable e) throws Exception {
    }

    /**
     * Milliseconds a pending request may wait before the timeout check answers it with Timeout.
     */
    private static final long REQUEST_TIMEOUT = 10000L;

    /**
     * sentTime is taken when notifyPendingRequest creates the entry, and the timeout check
     * measures from it.
     */
    private static class PendingRequest {
        String cmd;
        long sentTime;

        public PendingRequest(String cmd) {
            this.cmd = cmd;
            sentTime = System.currentTimeMillis();
        }
    }
}
