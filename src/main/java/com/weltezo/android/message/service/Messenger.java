/*
 * Client-side facade for chat messaging. It forwards storage and query calls to a remote message
 * service reached over easy-ipc, and sends protocol requests through MessageBroker. init must run
 * first: it creates the IPC client and proxy the forwarding methods use, and the main-thread
 * handler that subscribe posts callbacks to. Remote events arrive as IPC subscriptions; some are
 * handed to app callbacks on the main thread, while session query, sync, resend, logout and voice
 * upload are turned into new requests here. Each outgoing request header carries its command, a
 * generated client id and the current session id.
 */
package com.weltezo.android.message.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.IPCClient;

import com.google.gson.JsonObject;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.LastChatMessageSync;
import com.weltezo.android.message.pojo.RequestMessage;
import com.weltezo.android.message.pojo.SyncMessageRequest;
import com.weltezo.android.message.service.ipc.IRemoteMessageService;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.CommonUtils;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.Navigator;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.log.AppLogger;
import com.draratro.android.stat.Stat;
import com.melbelio.easylib.manager.ActivityManager;

import io.reactivex.disposables.Disposable;

import org.jetbrains.annotations.NotNull;

public class Messenger {
  
  private static Messenger instance;
  private IPCClient ipcClient;
  private IRemoteMessageService remoteService;
  private Handler mainHandler;
  
  
  private Messenger() {
  }
  
  
  public void init(Context context) {
    // Only the first call starts IPCMessageService, creates the client and proxy and subscribes
    // the remote handlers. The handler is set up again on every call.
    if (ipcClient == null) {
      Navigator.startServiceSafe(context, new Intent(context, IPCMessageService.class));
      ipcClient = new IPCClient(context, IPCMessageService.class, true);
      remoteService = ipcClient.getRemoteService(IRemoteMessageService.class);
      registerRemoteHandlers();
    }
    
    // The handler is recreated on every call but always on the main looper, so subscribed
    // callbacks keep landing on the main thread.
    mainHandler = new Handler(Looper.getMainLooper());
  }
  
  public static Messenger getInstance() {
    if (instance == null) {
      synchronized (Messenger.class) {
        if (instance == null) {
          instance = new Messenger();
        }
      }
    }
    return instance;
  }
  
  
  /**
   * Order: the remote service records the user, then the broker stores the id and schedules
   * binding, then a body-less "bind" request is sent. While the ACCS user is not yet bound, the
   * broker queues that request and sends it after the bind succeeds.
   */
  public void login(User user) {
    AppLogger.debug("start binding user: %d", user.userId);
    remoteService.login(user);
    MessageBroker.getInstance().bindUser(String.valueOf(user.userId));
    this.sendRequest(new RequestMessage<>(this.buildHeader("bind"), null));
    AppLogger.debug("end binding user: %d", user.userId);
  }
  
  /**
   * Clears the remote login, then resets broker state, which drops queued requests and removes the
   * alias.
   */
  public void logout() {
    remoteService.logout();
    MessageBroker.getInstance().unbindUser();
  }
  
  public boolean isUserLoggedIn() {
    return remoteService.isUserLoggedIn();
  }
  
  public void setActiveChatSession(ChatSessionMinimal session) {
    remoteService.setActiveChatSession(session);
  }
  
  public void setAppInForeground(boolean yes) {
    remoteService.setAppIsInForeground(yes);
  }
  
  
  public interface ReceiveMessageCallback<T> {
    void onReceiveMessage(T message);
  }
  
  
  /**
   * Each delivery for this type is posted to mainHandler before the callback runs; the payload is
   * passed through unchecked as T.
   */
  public <T> Disposable subscribe(String type, ReceiveMessageCallback<T> callback) {
    return ipcClient.subscribe(type, data -> dispatchToMain(callback, data));
  }
  
  private void dispatchToMain(final ReceiveMessageCallback listener, final Object data) {
    mainHandler.post(() -> invokeCallback(listener, data));
  }
  
  private static void invokeCallback(ReceiveMessageCallback listener, Object data) {
    listener.onReceiveMessage(data);
  }
  
  
  public void sendImageMessage(ChatMessage message) {
    assignClientMsgId(message);
    remoteService.uploadImageFileAndSendChatMessage(message);
  }
  
  /**
   * Only an id is assigned here; once the remote side reports the upload on
   * voice_msg_file_uploaded, handleVoiceFileUploaded sends the request.
   */
  public void sendVoiceMessage(ChatMessage message) {
    assignClientMsgId(message);
    remoteService.uploadVoiceFileAndSendChatMessage(message);
  }
  
  /**
   * Saves the outgoing message remotely, then sends a sendMsg request whose header id is the
   * message's clientMsgId. A resend keeps the same id because assignClientMsgId leaves a non-empty
   * id untouched. A send stat is recorded afterwards.
   */
  public void sendTextMessage(ChatMessage message) {
    assignClientMsgId(message);
    remoteService.saveOutgoingChatMessage(message);
    RequestMessage.Header header = new RequestMessage.Header("sendMsg",
        message.clientMsgId, UserManager.getInstance().getSessionId());
    sendRequest(new RequestMessage<>(header, message));
    
    //埋点
    Stat.customHit("friend_chat", "msg_send")
        .property("qe_im_req_id", message.clientMsgId)
        .put("qe_im_receiver", message.receiver)
        .send2();
  }
  
  /**
   * Keeps an existing id. Otherwise, chat type 1 and receiver 42 give sendMsg_1_42_ followed by 12
   * random characters.
   */
  private void assignClientMsgId(ChatMessage message) {
    if (TextUtils.isEmpty(message.clientMsgId)) {
      message.clientMsgId = generateClientMsgId("sendMsg_" + message.chatType + "_" + message.receiver);
    }
  }
  
  public void sendLastReadSync(LastChatMessageSync sync) {
    this.sendRequest(new RequestMessage<>(this.buildHeader("setLastReadMsg"), sync));
  }
  
  
  /**
   * The broker sends or queues the request first, then the remote service is told its id and
   * command.
   */
  public <T> void sendRequest(RequestMessage<T> request) {
    MessageBroker.getInstance().sendRequest(request);
    remoteService.notifyPendingRequest(request.header.id, request.header.cmd);
  }
  
  
  public void queryChatSessionList() {
    remoteService.queryChatSessionList();
  }
  
  public void queryUnreadCount() {
    remoteService.queryTotalUnreadChatMessageCount();
  }
  
  public void deleteChatSession(ChatSessionMinimal session) {
    remoteService.deleteChatSessionAndMessages(session);
  }
  
  public void joinWorkgroup(ChatSessionMinimal workgroup) {
    JsonObject data = new JsonObject();
    data.addProperty("workgroupId", workgroup.receiver);
    sendRequest(new RequestMessage<>(buildHeader("joinWorkgroup"), data));
  }
  
  /**
   * Marks the message read remotely by its local id, then reports the server msgId with chat type
   * and receiver in an updateToRead request.
   */
  public void markMessageRead(ChatSessionMinimal session, String id, long msgId) {
    remoteService.updateMessageAsRead(session, id);
    JsonObject data = new JsonObject();
    data.addProperty("chatType", session.chatType);
    data.addProperty("receiver", session.receiver);
    data.addProperty("msgId", msgId);
    sendRequest(new RequestMessage<>(buildHeader("updateToRead"), data));
  }
  
  public void queryChatMessages(ChatSessionMinimal session) {
    // Passes a fresh copy holding only chatType and receiver.
    remoteService.queryChatMessageList(new ChatSessionMinimal(session.chatType, session.receiver));
  }
  
  /**
   * 生成一个消息id
   */
  private static String generateClientMsgId(String header) {
    return header + "_" + CommonUtils.randomString(12);
  }
  
  
  /**
   * Called once from init. These handlers are invoked directly by the IPC client, not posted
   * through mainHandler.
   */
  private void registerRemoteHandlers() {
    ipcClient.subscribe("remote_req_query_sess",
        (ChatSessionMinimal session) -> this.handleQuerySession(session));
    ipcClient.subscribe("remote_req_sync_msg",
        (SyncMessageRequest request) -> this.handleSyncMessage(request));
    ipcClient.subscribe("remote_req_resend_msg",
        (ChatMessage message) -> this.handleResendMessage(message));
    ipcClient.subscribe("remote_req_logout",
        Messenger::handleRemoteLogout);
    ipcClient.subscribe("voice_msg_file_uploaded",
        (ChatMessage message) -> this.handleVoiceFileUploaded(message));
  }
  
  private void handleQuerySession(ChatSessionMinimal session) {
    querySession(session);
  }
  
  /**
   * Each remote sync request becomes a syncMsg request; while unbound, the broker keeps at most
   * one of these queued.
   */
  private void handleSyncMessage(SyncMessageRequest req) {
    this.sendRequest(new RequestMessage<>(this.buildHeader("syncMsg"), req));
  }
  
  private void handleResendMessage(ChatMessage message) {
    sendTextMessage(message);
  }
  
  /**
   * Does nothing when already logged out. Otherwise it logs out locally, and shows the kick-out
   * dialog only when a top activity exists and the app is in the foreground.
   */
  private static void handleRemoteLogout(Object msg) {
    if (!UserManager.getInstance().isLoggedIn()) {
      return;
    }
    UserManager.getInstance().logout();
    Activity activity = ActivityManager.getInstance().getTopActivity();
    if (activity == null) {
      return;
    }
    if (!ActivityManager.getInstance().isForeground()) {
      return;
    }
    
    AppGlobals.runOnMainThread(() -> showKickOutDialog(activity));
  }
  
  /**
   * The dialog can only be closed through its confirm action: back-cancel and outside-touch
   * dismissal are both disabled.
   */
  private static void showKickOutDialog(Activity activity) {
    String title = AppGlobals.getAppContext().getString(R.string.login_kick_out);
    Dialog dialog = DialogUtils.createBuilder(activity)
        .setTitle(title)
        .setNegativeVisibility(8)
        .setCancelable(false)
        .setOnConfirmListener(Messenger::onKickOutConfirmed)
        .create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
  
  private static void onKickOutConfirmed(DialogInterface dialog, int position) {
    Navigator.openMainWithTab(AppGlobals.getAppContext(), "tab_home");// 登出回到首页
    dialog.dismiss();
  }
  
  /**
   * Sends the uploaded voice message under its existing clientMsgId, like sendTextMessage but
   * without saving it again.
   */
  private void handleVoiceFileUploaded(ChatMessage message) {
    RequestMessage.Header header = new RequestMessage.Header("sendMsg",
        message.clientMsgId, UserManager.getInstance().getSessionId());
    sendRequest(new RequestMessage<>(header, message));
    
    //埋点
    Stat.customHit("friend_chat", "msg_send")
        .property("qe_im_req_id", message.clientMsgId)
        .put("qe_im_receiver", message.receiver)
        .send2();
  }
  
  
  /**
   * A full ChatSession is reduced to chatType and receiver before being sent.
   */
  public void querySession(ChatSessionMinimal session) {
    if (session instanceof ChatSession) {//只传ChatSessionMinimal
      session = new ChatSessionMinimal(session.chatType, session.receiver);
    }
    this.sendRequest(new RequestMessage<>(this.buildHeader("querySession"), session));
  }
  
  /**
   * Each call generates a fresh id from cmd, so two requests with the same command get distinct
   * header ids.
   */
  @NotNull
  private RequestMessage.Header buildHeader(String cmd) {
    String clientMsgId = generateClientMsgId(cmd);
    return new RequestMessage.Header(cmd, clientMsgId, UserManager.getInstance().getSessionId());
  }
  
}
