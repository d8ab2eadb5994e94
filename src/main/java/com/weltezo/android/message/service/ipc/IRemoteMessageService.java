/*
 * Declares the calls a client makes on a message service: login state, the app's foreground flag,
 * the active chat session, read marks, and saving or uploading and sending messages. Every query
 * method returns void, so its results must come back some other way.
 */
package com.weltezo.android.message.service.ipc;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.polo.User;

public interface IRemoteMessageService {
    boolean isUserLoggedIn();

    void login(User user);

    void logout();

    void notifyPendingRequest(String type, String msg);

    void setAppIsInForeground(boolean isInForeground);

    void saveOutgoingChatMessage(ChatMessage msg);

    void setActiveChatSession(ChatSessionMinimal sess);

    void updateMessageAsRead(ChatSessionMinimal sess, String msgId);

    void queryChatSessionList();

    void queryChatMessageList(ChatSessionMinimal sess);

    void queryTotalUnreadChatMessageCount();

    void deleteChatSessionAndMessages(ChatSessionMinimal sess);

    void uploadVoiceFileAndSendChatMessage(ChatMessage chatMessage);

    void uploadImageFileAndSendChatMessage(ChatMessage chatMessage);
}
