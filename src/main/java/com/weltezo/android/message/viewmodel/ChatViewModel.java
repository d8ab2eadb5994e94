/*
 * Backs a one-to-one or group chat screen: it keeps the bound message list, with time tags mixed
 * in, in step with Messenger events, sends text, voice and image messages, pages older history
 * from the API and drives voice playback. The chat session comes in as the KEY_CHAT_SESSION
 * binding, which isBoundValueValidForKey checks and stores in mChatSession before the deferred
 * setup in the constructor runs. Event subscriptions and API calls all add their Disposable to
 * mDisposableList, which onClearBindings disposes after sending a last-read sync. Blacklist state
 * is cached in a static map shared by every instance.
 */
package com.weltezo.android.message.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.util.Pair;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.callevex.PlayStatus;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.ChatMessageHistory;
import com.weltezo.android.message.pojo.ChatTimeTag;
import com.weltezo.android.message.pojo.CheckUserBlacklist;
import com.weltezo.android.message.pojo.LastChatMessageSync;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.pojo.VoiceMessagePlayable;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.report.ReportService;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.Response;
import com.draratro.android.http.ResponseTransformers;
import com.draratro.android.player.IPlayable;
import com.draratro.android.player.PlayModel;
import com.draratro.android.pojo.PictureDesc;
import com.draratro.android.voicemsg.VoiceMsgInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ChatViewModel extends BaseViewModel {
    public static final String KEY_TEXT_MESSAGE = "key_text_message";
    public static final String KEY_SEND_MESSAGE_STATE = "key_send_message_state";
    public static final String KEY_SEND_MESSAGE_ERROR_MSG = "key_send_message_error_msg";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_CHAT_MESSAGE_LIST = "key_chat_message_list";
    public static final String KEY_CHAT_SESSION = "key_chat_session";

    public static final String VIEW_EVENT_SEND_TEXT_MESSAGE = "view_" + "ev_send_text_message";
    public static final String VIEW_EVENT_MESSAGE_CONTENT_CHANGED = "view_ev_msg_content_changed";
    public static final String VIEW_EVENT_RESEND_MESSAGE = "view_" + "ev_resend_message";
    public static final String VIEW_EVENT_LOAD_CHAT_HISTORY = "view_ev_load_chat_history";
    public static final String VIEW_EVENT_PREVIEW_CHAT_IMAGES = "view_ev_preview_chat_images";
    public static final String VM_EVENT_PREVIEW_CHAT_IMAGES = "vm_ev_preview_chat_images";
    public static final String VIEW_EVENT_PLAY_OR_PAUSE_VOICE_MESSAGE = "view_ev_play_or_pause_voice_message";
    public static final String VM_EVENT_DONE_LOADING_CHAT_HISTORY = "vm_ev_done_loading_chat_history";
    public static final String VM_EVENT_MESSAGE_CONTENT_UPDATED = "vm_ev_msg_content_updated";
    public static final String VM_EVENT_NEW_MESSAGES_APPENDED = "vm_ev_new_msgs_appended";
    public static final String VM_EVENT_SEND_MESSAGE_FAILED = "vm_ev_send_msg_failed";
    public static final String VM_EVENT_INVALID_CHAT_SESSION = "vm_ev_invalid_chat_sess";
    public static final String VM_EVENT_CHAT_SESSION_DELETED = "vm_ev_sess_deleted";
    public static final String VM_EVENT_OPERATION_RESULT = "vm_ev_operation_result";

    /**
     * Longest text sent as one message; sendTextMessage splits longer input into chunks of this
     * size.
     */
    private static final int MAX_SINGLE_MESSAGE_LENGTH = 1000;
    /**
     * Timestamp of the last time tag inserted into live messages;
     * insertChatTimeTagForChatMessageList reads and advances it, and the full-list handler resets
     * it to 0.
     */
    private long mLastChatTimeTag;
    private long mCurrentUserId;
    private List<io.reactivex.disposables.Disposable> mDisposableList = new ArrayList<>();
    private ChatSession mChatSession;
    private PlayModel<VoiceMessagePlayable> mVoiceMessagePlayModel;
    /**
     * Static, so every chat screen shares it; keyed by (current user, receiver), it holds true or
     * false once an API call has answered, and no entry means unknown.
     */
    private static Map<Pair<Long, Long>, Boolean> mCachedBlacklist = new ArrayMap<>();

    public ChatViewModel(@NonNull Application application) {
        super(application);

        mCurrentUserId = UserManager.getInstance().getUserId();
        mVoiceMessagePlayModel = new PlayModel<>("scene_chat", "friend_chat", null, new VoicePlayCallback());

        listenForRemoteMessages();
        registerViewEventHandlers();

        // Setup is deferred and checks mChatSession first, because that field is only set once a
        // KEY_CHAT_SESSION binding passes isBoundValueValidForKey.
        postSafe(() -> {
            if (mChatSession == null) return;
            if (isWorkgroup()) {
                Messenger.getInstance().joinWorkgroup(mChatSession);
            }

            // A session without a name gets a query so that a later new_sess event can fill in the
            // title.
            if (TextUtils.isEmpty(mChatSession.name)) {
                Messenger.getInstance().querySession(mChatSession);
            }
            // Marked active here and cleared to null in onClearBindings.
            Messenger.getInstance().setActiveChatSession(mChatSession);
            setTitle();
            checkUserBlacklist();
        });
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_SEND_TEXT_MESSAGE, (a, b) -> sendTextMessage());

        // Tells the view whether the input now holds any text at all, which is a true or false
        // value.
        bindViewEventHandler(VIEW_EVENT_MESSAGE_CONTENT_CHANGED, (a, b) ->
                fireEvent(VM_EVENT_MESSAGE_CONTENT_UPDATED, !a.toString().isEmpty())
        );

        bindListItemViewEventHandler(VIEW_EVENT_RESEND_MESSAGE,
                (ListItemViewEventHandler<ChatMessage>) (vh, position, item, a, b) -> {
                    // The row's send state goes back to 1 before the resend, matching the state
                    // new messages start with.
                    setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.createUpdater(position, KEY_SEND_MESSAGE_STATE,
                            (ChatMessage message) -> {
                                message.state = 1;
                                return message.state;
                            }));

                    // msgType 4 is voice and 5 is image, the same values sendVoiceMessage and
                    // sendImageMessage set; any other type is resent as text.
                    if (item.msgType == 4) {
                        Messenger.getInstance().sendVoiceMessage(item);
                    } else if (item.msgType == 5) {
                        Messenger.getInstance().sendImageMessage(item);
                    } else {
                        Messenger.getInstance().sendTextMessage(item);
                    }
                });

        bindViewEventHandler(VIEW_EVENT_LOAD_CHAT_HISTORY, (a, b) -> loadMoreChatHistory());

        bindListItemViewEventHandler(VIEW_EVENT_PREVIEW_CHAT_IMAGES,
                (ListItemViewEventHandler<ChatMessage>) (vh, position, item, a, b) -> {
            // The viewer gets every image message in list order, and index is the tapped image's
            // place among images alone; for example, in [tag, text, image A, image B], tapping B
            // gives index 1.
            List<String> imageList = new ArrayList<>();
            int index = 0;
            for (Object object : (List) getBindingValue(KEY_CHAT_MESSAGE_LIST)) {
                if (!(object instanceof ChatMessage)) {
                    continue;
                }
                ChatMessage message = (ChatMessage) object;
                if (message.msgType == 5) {
                    // Reference comparison, so only the very object bound to the tapped row
                    // counts.
                    if (item == message) {
                        index = imageList.size();
                    }
                    ChatMessage.ImageContent content = message.getMsgContentAs();
                    // The server url is preferred and the local file path is used until an upload
                    // has set the url.
                    imageList.add(TextUtils.isEmpty(content.url) ? content.localFilePath : content.url);
                }
            }

            fireEvent(VM_EVENT_PREVIEW_CHAT_IMAGES, new Pair<>(imageList, index));
        });

        bindListItemViewEventHandler(VIEW_EVENT_PLAY_OR_PAUSE_VOICE_MESSAGE,
                (ListItemViewEventHandler<ChatMessage>) (vh, position, item, a, b) -> {
            // A tap on the message that is playing releases it, a tap on the same message when it
            // is not playing resumes it, and a tap on any other message starts it.
            VoiceMessagePlayable playable = mVoiceMessagePlayModel.getCurrentPlayable();
            if (playable != null && playable.getChatMessage() == item) {
                if (mVoiceMessagePlayModel.isPlaying()) {
                    mVoiceMessagePlayModel.release();
                } else {
                    mVoiceMessagePlayModel.resume();
                }
            } else {
                mVoiceMessagePlayModel.play2(new VoiceMessagePlayable(item));
            }
        });
    }

    @Override
    protected boolean isBoundValueValidForKey(String key, Object newValue) {
        // Only the session key is checked; a false return turns the binding down after the view
        // has had the reason through VM_EVENT_INVALID_CHAT_SESSION.
        if (KEY_CHAT_SESSION.equals(key)) {
            if (newValue == null) {
                fireEvent(VM_EVENT_INVALID_CHAT_SESSION, "Chat session object cannot be null");
                return false;
            }

            if (!(newValue instanceof ChatSessionMinimal)) {
                fireEvent(VM_EVENT_INVALID_CHAT_SESSION, "Invalid chat session object");
                return false;
            }

            // A full ChatSession is kept as it is, while a minimal one is widened into a new
            // ChatSession built from its chat type and receiver alone.
            if (newValue instanceof ChatSession) {
                mChatSession = (ChatSession) newValue;
            } else {
                ChatSessionMinimal sessionMinimal = (ChatSessionMinimal) newValue;
                mChatSession = new ChatSession(sessionMinimal.chatType, sessionMinimal.receiver);
            }
        }

        // Keys other than the session, and a valid session, are always accepted.
        return true;
    }

    public void sendVoiceMessage(VoiceMsgInfo info) {
        // The empty strings are fields left blank for now; the local file path is kept so playback
        // and upload can use it.
        ChatMessage.VoiceContent content = new ChatMessage.VoiceContent("", info.duration,
                info.startTime, "", info.filePath);
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.sender = UserManager.getInstance().getUserId();
        chatMessage.receiver = mChatSession.receiver;
        chatMessage.chatType = mChatSession.chatType;
        // New outgoing messages start in state 1; the send_msg_done and sendMsgResp handlers later
        // move them to another state.
        chatMessage.state = 1;
        chatMessage.msgType = 4;
        chatMessage.setMsgContentAs(content);

        Messenger.getInstance().sendVoiceMessage(chatMessage);
    }

    /**
     * Each picture becomes its own image message, sent in list order; an empty list sends nothing.
     */
    public void sendImageMessages(List<PictureDesc> pictureDescs) {
        for (PictureDesc desc : pictureDescs) {
            ChatMessage.ImageContent content = new ChatMessage.ImageContent("", desc.size,
                    desc.width, desc.height, desc.localPath);
            sendImageMessage(content);
        }
    }

    private void sendImageMessage(ChatMessage.ImageContent content) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.sender = UserManager.getInstance().getUserId();
        chatMessage.receiver = mChatSession.receiver;
        chatMessage.chatType = mChatSession.chatType;
        chatMessage.state = 1;
        chatMessage.msgType = 5;
        chatMessage.setMsgContentAs(content);

        Messenger.getInstance().sendImageMessage(chatMessage);
    }

    private void sendTextMessage() {
        // Whitespace is trimmed first, so input made only of spaces counts as empty and is turned
        // down with a result message.
        String text = getBindingValue(KEY_TEXT_MESSAGE).toString().trim();
        if (TextUtils.isEmpty(text)) {
            fireEvent(VM_EVENT_OPERATION_RESULT, "消息内容不能为空");
            return;
        }

        /* 单条消息允许最长1000字符，多余的截掉另外新起一条消息发送
        */
        int i = 0;
        // For example, 2500 characters send [0,1000) and [1000,2000) in the loop and [2000,2500)
        // below; exactly 1000 skips the loop and goes out once, and 2000 sends two chunks of 1000.
        while (text.length() - i > MAX_SINGLE_MESSAGE_LENGTH) {
            int j = i + MAX_SINGLE_MESSAGE_LENGTH;
            doSendTextChatMessage(text.substring(i, j));
            i = j;
        }

        if (i < text.length()) {
            doSendTextChatMessage(text.substring(i));
        }

        // The input is cleared only after every chunk has been handed to Messenger.
        setBindingValue(KEY_TEXT_MESSAGE, "");
    }

    private void doSendTextChatMessage(String text) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.sender = UserManager.getInstance().getUserId();
        chatMessage.receiver = mChatSession.receiver;
        chatMessage.chatType = mChatSession.chatType;
        chatMessage.state = 1;
        chatMessage.setMsgContentAs(new ChatMessage.TextContent(text));
        Messenger.getInstance().sendTextMessage(chatMessage);
    }

    /**
     * Messenger answers through the msg_list subscription, which replaces the whole bound list.
     */
    public void queryChatMessageList() {
        Messenger.getInstance().queryChatMessages(mChatSession);
    }

    private void loadMoreChatHistory() {
        // The oldest loaded message is the anchor for the history request
        Object object = Observable.fromIterable((List) getBindingValue(KEY_CHAT_MESSAGE_LIST))
                .filter((Predicate<Object>) object1 -> object1 instanceof ChatMessage).firstElement().blockingGet();
        // blockingGet returns null when the list holds no ChatMessage, so the view is told loading
        // is done and no request is made.
        if (object == null) {
            fireEvent(VM_EVENT_DONE_LOADING_CHAT_HISTORY);
            return;
        }
        ChatMessage message = (ChatMessage) object;
        // Asks for up to 40 messages older than the anchor's server id; the result is handled on
        // the main thread and its Disposable is kept for onClearBindings.
        mDisposableList.add(ApiClient.getInstance()
                .getApiService()
                .loadChatHistory(mChatSession.chatType, mChatSession.receiver,
                        message.serverMsgId, 40L)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response<ChatMessageHistory>>) listApiResponse -> {
                    // Only a non-empty page is prepended, with time tags worked out against the
                    // list's current first entry.
                    if (listApiResponse.isOK() && listApiResponse.data.msgList != null && !listApiResponse.data.msgList.isEmpty()) {
                        setBindingValue(KEY_CHAT_MESSAGE_LIST,
                                cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependList.create(insertChatTimeTagForHistoryChatMessageList(listApiResponse.data.msgList)));
                    }
                    // The done event carries null when a page arrived, a no-more-history text when
                    // the list came back empty, and a failure text when the response was not OK.
                    fireEvent(VM_EVENT_DONE_LOADING_CHAT_HISTORY, listApiResponse.isOK()
                            ? (listApiResponse.data.msgList != null && !listApiResponse.data.msgList.isEmpty() ? null : "没有更多历史消息")
                            : "加载历史消息失败");
                }, throwable -> {
                    throwable.printStackTrace();
                    fireEvent(VM_EVENT_DONE_LOADING_CHAT_HISTORY, "加载历史消息失败");
                }));
    }

    private void listenForRemoteMessages() {
        mDisposableList.add(Messenger.getInstance().subscribe("msg_list",
                (List<ChatMessage> messageList) -> {
                    // The list is rebuilt from scratch, so the time-tag base goes back to 0 and
                    // the first message always gets a tag.
                    mLastChatTimeTag = 0;
                    List<ChatMessage> msgList = new ArrayList<>(messageList.size());
                    msgList.addAll(messageList);
                    // Messenger's list is reversed into a copy so the bound list runs oldest
                    // first; the incoming list itself is left untouched.
                    Collections.reverse(msgList);
                    List<Object> messages = insertChatTimeTagForChatMessageList(msgList);
                    setBindingValue(KEY_CHAT_MESSAGE_LIST, messages);
                    // The size minus one is the last position, so the view can scroll to the
                    // bottom.
                    fireEvent(VM_EVENT_NEW_MESSAGES_APPENDED, messages.size() - 1);
                }));

        mDisposableList.add(Messenger.getInstance().subscribe("new_msgs", (List<ChatMessage> s) ->
        {
            // Only the first message is checked, so the whole batch is taken as belonging to a
            // single session; batches for other sessions are ignored.
            ChatMessage message = s.get(0);
            if (message.chatType != mChatSession.chatType
                    || message.receiver != mChatSession.receiver) {
                return;
            }

            // Uses the shared mLastChatTimeTag, so a tag is added only if the new messages are
            // more than an hour past the last tag.
            List<Object> chatMessageList = insertChatTimeTagForChatMessageList(s);
            setBindingValue(KEY_CHAT_MESSAGE_LIST,
                    cn.uc.android.lib.valuebinding.binding.incrementalupdate.AppendList.create(chatMessageList));
            fireEvent(VM_EVENT_NEW_MESSAGES_APPENDED, ((List) getBindingValue(KEY_CHAT_MESSAGE_LIST)).size() - 1);
        }));

        mDisposableList.add(Messenger.getInstance().subscribe("send_msg_done",
                (ChatMessage chatMessage) -> {
                    List chatMessageList = (List) getBindingValue(KEY_CHAT_MESSAGE_LIST);
                    // Searched from the end, where the newest sends are, and stopped at the first
                    // row whose clientMsgId matches.
                    for (int i = chatMessageList.size() - 1; i >= 0; i--) {
                        Object object = chatMessageList.get(i);
                        if (!(object instanceof ChatMessage)) {
                            continue;
                        }
                        ChatMessage msg = (ChatMessage) object;
                        if (chatMessage.clientMsgId.equals(msg.clientMsgId)) {
                            msg.state = chatMessage.state;
                            msg.setMsgContent(chatMessage.getMsgContent());
                            String errorMsg = null;
                            // State 2 copies the server id and timestamp and clears any old error;
                            // in any other state the error text, if one is present, is stored on
                            // the row.
                            if (chatMessage.state == 2) {
                                msg.clearExtendedContentMember(ChatMessage.ERROR_MESSAGE);
                                msg.serverMsgId = chatMessage.serverMsgId;
                                msg.timestamp = chatMessage.timestamp;
                            } else {
                                errorMsg = chatMessage.getExtendedContentMember(ChatMessage.ERROR_MESSAGE);
                                if (!TextUtils.isEmpty(errorMsg)) {
                                    msg.setExtendedContentMember(ChatMessage.ERROR_MESSAGE, errorMsg);
                                }
                            }

                            // Updates just this row's error and state bindings rather than
                            // rebinding the list.
                            setBindingValueForChatMessage(i, msg);
                            if (!TextUtils.isEmpty(errorMsg)) {
                                fireEvent(VM_EVENT_SEND_MESSAGE_FAILED, ((List) getBindingValue(KEY_CHAT_MESSAGE_LIST)).size() - 1);
                            }
                            return;
                        }
                    }
                }));

        mDisposableList.add(Messenger.getInstance().subscribe("sendMsgResp",
                (ResponseMessage chatId) -> {
                    switch (chatId.header.code) {
                        // Only this response code is handled; it sets the matching pending message
                        // to state 3 and refreshes its row.
                        case -1000000: {
                            List chatMessageList = (List) getBindingValue(KEY_CHAT_MESSAGE_LIST);
                            for (int i = chatMessageList.size() - 1; i >= 0; i--) {
                                Object object = chatMessageList.get(i);
                                if (!(object instanceof ChatMessage)) {
                                    continue;
                                }
                                ChatMessage msg = (ChatMessage) object;
                                if (chatId.header.id.equals(msg.clientMsgId)) {
                                    msg.state = 3;
                                    setBindingValueForChatMessage(i, msg);
                                    return;
                                }
                            }
                        }
                    }
                }));

        mDisposableList.add(Messenger.getInstance().subscribe("sess_deleted", messageSession ->
        {
            // Depends on ChatSession.equals to match the session being shown; on a match the view
            // is told so that it can leave.
            if (messageSession.equals(mChatSession)) {
                fireEvent(VM_EVENT_CHAT_SESSION_DELETED);
            }
        }));

        mDisposableList.add(Messenger.getInstance().subscribe("new_sess", (ChatSession newSession) ->
        {
            // A matching session object replaces the stored one, which may carry a name the first
            // one lacked, and the title is redrawn.
            if (newSession.equals(mChatSession)) {
                mChatSession = newSession;
                setTitle();
            }
        }));

        mDisposableList.add(Messenger.getInstance().subscribe("voice_msg_file_uploaded", (ChatMessage chatMessage) -> {
            List<Object> list = (List) getBindingValue(KEY_CHAT_MESSAGE_LIST);
            // indexOf uses ChatMessage.equals, so the bound copy is found even when the event
            // carries a different object; only its content is replaced and no row update is sent.
            int i = list.indexOf(chatMessage);
            if (i == -1) return;

            ((ChatMessage) list.get(i)).setMsgContentAs(chatMessage.getMsgContentAs());
        }));
    }

    /**
     * Two single-row updates at the same index, first the error text and then the state; both read
     * from msg at the time the updater runs.
     */
    private void setBindingValueForChatMessage(final int index, final ChatMessage msg) {
        setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.createUpdater(index,
                KEY_SEND_MESSAGE_ERROR_MSG, message ->
                        msg.getExtendedContentMember(ChatMessage.ERROR_MESSAGE)));

        setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.createUpdater(index,
                KEY_SEND_MESSAGE_STATE, message -> msg.state));
    }

    private void setTitle() {
        // Falls back to the receiver id as text when the session has no name.
        setBindingValue(KEY_TITLE, !TextUtils.isEmpty(mChatSession.name) ? mChatSession.name : String.valueOf(mChatSession.receiver));
    }

    @NotNull
    private List<Object> insertChatTimeTagForHistoryChatMessageList(List<ChatMessage> historyList) {
        List chatMessageList = (List) getBindingValue(KEY_CHAT_MESSAGE_LIST);
        long lastChatTimeTag = 0;
        boolean isLastDataEntryPrecededByChatTimeTag = false;
        // If the list already starts with a time tag, the newest history message is not given a
        // tag of its own, so two tags never sit side by side at the seam.
        if (!chatMessageList.isEmpty()) {
            Object object = chatMessageList.get(0);
            if (object instanceof ChatMessage) {
                lastChatTimeTag = ((ChatMessage) object).timestamp;
            } else if (object instanceof ChatTimeTag) {
                lastChatTimeTag = ((ChatTimeTag) object).timestamp;
                isLastDataEntryPrecededByChatTimeTag = true;
            }
        }

        // There can be at most one time tag for 2 messages, so create list of such size at most
        List<Object> list = new ArrayList<>(historyList.size() * 3 / 2);

        ChatMessage message = null;
        for (int i = historyList.size() - 1; i >= 0; i--) {
            message = historyList.get(i);
            // Insert a time tag where messages are more than an hour apart
            if (!isLastDataEntryPrecededByChatTimeTag && lastChatTimeTag - (60 * 60 * 1000) > message.timestamp) {
                lastChatTimeTag = message.timestamp;
                list.add(new ChatTimeTag(lastChatTimeTag));
                isLastDataEntryPrecededByChatTimeTag = true;
            } else {
                isLastDataEntryPrecededByChatTimeTag = false;
            }
            list.add(message);
        }

        // The oldest message of the page always gets a tag, so the start of each history page is
        // marked; an empty page adds nothing.
        if (message != null) {
            list.add(new ChatTimeTag(message.timestamp));
        }
        Collections.reverse(list);
        return list;
    }

    @NotNull
    private List<Object> insertChatTimeTagForChatMessageList(List<ChatMessage> messageList) {
        List<Object> list = new ArrayList<>();

        for (ChatMessage message : messageList) {
            // Insert a time tag where messages are more than an hour apart
            if (message.timestamp - (60 * 60 * 1000) > mLastChatTimeTag) {
                mLastChatTimeTag = message.timestamp;
                list.add(new ChatTimeTag(mLastChatTimeTag));
            }
            list.add(message);
        }

        return list;
    }

    /**
     * Compared with the user id read once in the constructor, not with the current UserManager
     * value.
     */
    public boolean isItMe(long chatUserId) {
        return chatUserId == mCurrentUserId;
    }

    public VoiceMessagePlayable getCurrentPlayingVoiceMessage() {
        return mVoiceMessagePlayModel.getCurrentPlayable();
    }

    /**
     * On success the local session is deleted through Messenger as well; a failure only sends a
     * result message.
     */
    public void deleteFriend() {
        mDisposableList.add(ApiClient.getInstance()
                .getApiService()
                .deleteFriend(mChatSession.receiver)
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) response -> {
                    Messenger.getInstance().deleteChatSession(mChatSession);
                    fireEvent(VM_EVENT_OPERATION_RESULT, "删除成功");
                }, throwable -> {
                    throwable.printStackTrace();
                    fireEvent(VM_EVENT_OPERATION_RESULT, "删除好友失败");
                }));
    }

    public void toggleUserBlacklist() {
        // Reads only the cache, so until checkUserBlacklist has answered the user is taken to be
        // not blacklisted and the toggle adds them.
        if (isUserBlacklisted()) {
            removeFromBlacklist();
        } else {
            addToBlacklist();
        }
    }

    private void addToBlacklist() {
        mDisposableList.add(ApiClient.getInstance()
                .getApiService()
                .addToBlacklist(mChatSession.receiver)
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) response -> {
                    // The cache is updated only after the server confirms, so a failed call leaves
                    // the old value in place.
                    mCachedBlacklist.put(new Pair<>(mCurrentUserId, mChatSession.receiver), true);
                    fireEvent(VM_EVENT_OPERATION_RESULT, "已将对方加入黑名单");
                }, throwable -> {
                    throwable.printStackTrace();
                    fireEvent(VM_EVENT_OPERATION_RESULT, "加入黑名单失败");
                }));
    }

    private void removeFromBlacklist() {
        mDisposableList.add(ApiClient.getInstance()
                .getApiService()
                .removeFromBlacklist(mChatSession.receiver)
                .compose(ResponseTransformers.checkSuccess())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) response -> {
                    mCachedBlacklist.put(new Pair<>(mCurrentUserId, mChatSession.receiver), false);
                    fireEvent(VM_EVENT_OPERATION_RESULT, "已将对方移出黑名单");
                }, throwable -> {
                    throwable.printStackTrace();
                    fireEvent(VM_EVENT_OPERATION_RESULT, "移除黑名单失败");
                }));
    }

    /**
     * A missing entry counts as not blacklisted.
     */
    public boolean isUserBlacklisted() {
        Boolean isBlacklisted = mCachedBlacklist.get(new Pair<>(mCurrentUserId, mChatSession.receiver));
        return isBlacklisted != null && isBlacklisted;
    }

    private void checkUserBlacklist() {
        Pair<Long, Long> key = new Pair<>(mCurrentUserId, mChatSession.receiver);
        Boolean isBlacklisted = mCachedBlacklist.get(key);
        // Any cached answer, true or false, skips the network call; since the map is static the
        // answer holds for later screens with the same pair.
        if (isBlacklisted != null) return;

        mDisposableList.add(ApiClient.getInstance()
                .getApiService()
                .isUserBlacklisted(mChatSession.receiver)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<Response>) response -> {
                    // Stores the server's answer under the pair captured before the call, not the
                    // session current when the answer arrives.
                    Boolean oldInfo = mCachedBlacklist.put(key, ((CheckUserBlacklist) response.data).isBlacklisted);
                }, Throwable::printStackTrace));
    }

    public void report(String content) {
        // The subscription sets no schedulers here, so threading is whatever buildReportRequest
        // gives; 4 is passed to it as given.
        mDisposableList.add(new ReportService().buildReportRequest(mChatSession.receiver, 4, content)
                .subscribe((Consumer<Response>) response -> fireEvent(VM_EVENT_OPERATION_RESULT, "举报成功"),
                        throwable -> {
                            throwable.printStackTrace();
                            fireEvent(VM_EVENT_OPERATION_RESULT, "举报失败");
                        }));
    }

    public String getChatSessionAvatarIcon() {
        return mChatSession.icon;
    }

    public ChatSession getChatSession() {
        return mChatSession;
    }

    public boolean isWorkgroup() {
        // False before a session is bound; true only for chat type 1 with the workgroup receiver
        // id.
        return mChatSession != null && mChatSession.chatType == 1 && mChatSession.receiver == MessageConstant.CHAT_WORKGROUP_ID;
    }

    @Override
    protected void onClearBindings() {
        // Playback is released before the model is destroyed.
        mVoiceMessagePlayModel.release();
        mVoiceMessagePlayModel.destroy();
        if (mChatSession != null) {
            List chatMessageList = (List) getBindingValue(KEY_CHAT_MESSAGE_LIST);
            // Searches from the end for the newest message in state 2 and reports its server id as
            // read; a list with no such message sends no sync.
            for (int i = chatMessageList.size() - 1; i >= 0; i--) {
                Object object = chatMessageList.get(i);
                if (!(object instanceof ChatMessage)) {
                    continue;
                }
                ChatMessage message = (ChatMessage) object;
                if (message.state == 2) {
                    Messenger.getInstance().sendLastReadSync(new LastChatMessageSync(mChatSession.chatType,
                            mChatSession.receiver, message.serverMsgId));
                    break;
                }
            }
        }
        // Disposing stops every Messenger subscription and pending API callback this instance
        // registered, so none of them touches the bindings after teardown.
        for (io.reactivex.disposables.Disposable disposable : mDisposableList) {
            disposable.dispose();
        }
        // Clears what the constructor set, so Messenger no longer treats any session as active.
        Messenger.getInstance().setActiveChatSession((ChatSessionMinimal) null);
    }

    /**
     * Passes player callbacks on to the view model, casting each IPlayable to
     * VoiceMessagePlayable; play, pause, stop and play-end redraw the message's row, and the other
     * handlers do nothing.
     */
    private class VoicePlayCallback implements PlayModel.Callback {

        @Override
        public void onQueryInfo(PlayStatus playStatus) {

        }

        @Override
        public void onLoadStart(IPlayable playable) {
            handleLoadStart((VoiceMessagePlayable) playable);
        }

        public void handleLoadStart(VoiceMessagePlayable playable) {

        }

        @Override
        public void onLoadEnd(IPlayable playable) {
            handleLoadEnd((VoiceMessagePlayable) playable);
        }

        public void handleLoadEnd(VoiceMessagePlayable playable) {

        }

        @Override
        public void onLoadError(IPlayable playable) {
            handleLoadError((VoiceMessagePlayable) playable);
        }

        public void handleLoadError(VoiceMessagePlayable playable) {

        }

        @Override
        public void onPlay(IPlayable playable) {
            markPlayedAndRefresh((VoiceMessagePlayable) playable);
        }

        @Override
        public void onPause(IPlayable playable) {
            refreshOnPause((VoiceMessagePlayable) playable);
        }

        @Override
        public void onStop(IPlayable playable) {
            refreshOnStop((VoiceMessagePlayable) playable);
        }

        @Override
        public void onPlayEnd(IPlayable playable) {
            refreshOnPlayEnd((VoiceMessagePlayable) playable);
        }

        @Override
        public void onKicked(IPlayable playable) {
            handleKicked((VoiceMessagePlayable) playable);
        }

        public void handleKicked(VoiceMessagePlayable playable) {

        }

        @Override
        public void onAudioSessionId(int audioSessionId) {

        }

        @Override
        public void onProgress(IPlayable playable) {
            handleProgress((VoiceMessagePlayable) playable);
        }

        public void handleProgress(VoiceMessagePlayable playable) {

        }

        public void refreshOnPause(VoiceMessagePlayable playable) {
            refreshVoiceMessage(playable);
        }

        /**
         * A message from someone else is marked read on its first play, once locally by setting
         * state 2 and once through Messenger; the user's own messages and ones already in state 2
         * are only redrawn.
         */
        public void markPlayedAndRefresh(VoiceMessagePlayable playable) {
            ChatMessage message = playable.getChatMessage();
            if (message.sender != mCurrentUserId
                    && message.state != 2) {
                message.state = 2;
                Messenger.getInstance().markMessageRead(mChatSession, message.clientMsgId, message.serverMsgId);
            }
            refreshVoiceMessage(playable);
        }

        public void refreshOnStop(VoiceMessagePlayable playable) {
            refreshVoiceMessage(playable);
        }

        public void refreshOnPlayEnd(VoiceMessagePlayable playable) {
            refreshVoiceMessage(playable);
        }

        /**
         * Looks the message up with indexOf and, if it is still in the bound list, sends a
         * single-row update with a null value to redraw that row's play state.
         */
        private void refreshVoiceMessage(VoiceMessagePlayable playable) {
            int i = ((List) getBindingValue(KEY_CHAT_MESSAGE_LIST)).indexOf(playable.getChatMessage());
            if (i != -1) {
                setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.createUpdaterAt(i, null));
            }
        }
    }
}
