package com.weltezo.android.message.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.DeleteSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.MoveSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.PrependSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.service.Messenger;
import com.draratro.android.http.ApiClient;
import com.draratro.android.http.ResponseTransformers;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionListViewModel extends BaseViewModel {

    public static final String KEY_CHAT_SESSION_LIST = "key_chat_sess_list";
    public static final String VM_EVENT_HAS_CHAT_SESSIONS = "vm_ev_has_chat_session";
    public static final String VM_EVENT_NEW_CHAT_SESSION_ADDED = "vm_ev_new_chat_session_added";
    public static final String VM_EVENT_TOTAL_UNREAD_MESSAGE_COUNT_UPDATED = "vm_ev_total_unread_msg_count_updated";
    public static final String VM_EVENT_OPERATION_RESULT = "vm_ev_operation_result";

    private List<Disposable> mDisposableList = new ArrayList<>();
    private int mLastAnchoredPosition = -1;

    public ChatSessionListViewModel(Application application) {
        super(application);

        listenForRemoteMessages();

        if (!Messenger.getInstance().isUserLoggedIn())
        {
            Messenger.getInstance().login(UserManager.getInstance().getUser());
        }
    }

    public void queryChatSessionList()
    {
        Messenger.getInstance().queryChatSessionList();
    }

    public int getNextUnreadChatSessionPosition(boolean precedes)
    {
        int position = -1;
        List<ChatSession> list = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
        for (int i = mLastAnchoredPosition + 1; i < list.size(); ++i)
        {
            ChatSession chatSession = list.get(i);
            if (chatSession.unreadMsgCount > 0)
            {
                position = i;
                break;
            }
        }

        if (position != -1)
        {
            mLastAnchoredPosition = position;
            return position;
        }

        if (precedes && position == -1)
        {
            mLastAnchoredPosition = 0;
            return getNextUnreadChatSessionPosition(false);
        }
        mLastAnchoredPosition = 0;
        return 0;
    }

    public void deleteChatSession(ChatSession chatSession)
    {
        mDisposableList.add(
                ApiClient.getInstance().getApiService().deleteChatSession(chatSession.chatType, chatSession.receiver)
                        .compose(ResponseTransformers.checkSuccess())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe((response) -> {
                            Messenger.getInstance().deleteChatSession(chatSession);
                        }, (err) -> {
                            fireEvent(VM_EVENT_OPERATION_RESULT, "删除会话失败");
                        })
        );
    }

    private void listenForRemoteMessages() {
        mDisposableList.add(Messenger.getInstance().subscribe("sess_list", (ArrayList<ChatSession> chatSessions) -> {
            setBindingValue(KEY_CHAT_SESSION_LIST, chatSessions);
            fireEvent(VM_EVENT_HAS_CHAT_SESSIONS, !chatSessions.isEmpty());
            updateUnreadMessageCount();
        }));
        mDisposableList.add(Messenger.getInstance().subscribe("new_sess", (ChatSession chatSession) -> {
            List<ChatSession> currentList = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);

            // 无论任何时候，更新或添加记录，都要调整这条记录的位置到最前面
            int chatSessionPosition = currentList.indexOf(chatSession);
            if (chatSessionPosition == -1)
            {
                setBindingValue(KEY_CHAT_SESSION_LIST, PrependSingle.create(chatSession));
            }
            else
            {
                // 如果并不是第一条记录的话
                if (chatSessionPosition > 0)
                {
                    currentList.set(chatSessionPosition, chatSession);
                    setBindingValue(KEY_CHAT_SESSION_LIST, MoveSingle.create(chatSessionPosition, 0));
                }
                else // 直接更新第一条记录即可
                {
                    setBindingValue(KEY_CHAT_SESSION_LIST, UpdateSingle.createValueAt(chatSessionPosition, chatSession));
                }
            }
            updateUnreadMessageCount();
            fireEvent(VM_EVENT_HAS_CHAT_SESSIONS, true);
            fireEvent(VM_EVENT_NEW_CHAT_SESSION_ADDED);
        }));
        mDisposableList.add(Messenger.getInstance().subscribe("update_sess", (ChatSession chatSession) ->
        {
            List<ChatSession> currentList = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
            int chatSessionPosition = currentList.indexOf(chatSession);
            if (chatSessionPosition != -1)
            {
                ChatSession oldChatSession = currentList.get(chatSessionPosition);

                currentList.set(chatSessionPosition, chatSession);
                if (chatSessionPosition > 0 && (chatSession.timestamp > oldChatSession.timestamp))
                {
                    setBindingValue(KEY_CHAT_SESSION_LIST, MoveSingle.create(chatSessionPosition, 0));
                }
                else // 直接更新记录即可
                {
                    setBindingValue(KEY_CHAT_SESSION_LIST, UpdateSingle.createValueAt(chatSessionPosition, chatSession));
                }
            }
            updateUnreadMessageCount();
        }));
        mDisposableList.add(Messenger.getInstance().subscribe("sess_deleted", (ChatSessionMinimal compared) ->
        {
            List<ChatSession> currentList = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
            ChatSession doomedChatSession = null;

            for (int i = 0; i < currentList.size(); ++i)
            {
                ChatSession chatSession = currentList.get(i);
                if (compared.equals(chatSession))
                {
                    doomedChatSession = chatSession;
                    break;
                }
            }
            if (doomedChatSession != null)
            {
                setBindingValue(KEY_CHAT_SESSION_LIST, DeleteSingle.deleteItem(doomedChatSession));
            }
            updateUnreadMessageCount();

            fireEvent(VM_EVENT_HAS_CHAT_SESSIONS, !currentList.isEmpty());
        }));
    }

    private void updateUnreadMessageCount()
    {
        int count = 0;

        List<ChatSession> sessionList = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
        for (ChatSession chatSession : sessionList)
        {
            count+=chatSession.unreadMsgCount;
        }
        fireEvent(VM_EVENT_TOTAL_UNREAD_MESSAGE_COUNT_UPDATED, count);
    }

    @Override
    protected void onClearBindings() {
        for (Disposable disposable : mDisposableList)
        {
            disposable.dispose();
        }
    }


}
