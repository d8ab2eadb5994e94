/*
 * Adapts a voice ChatMessage to the player's BasePlayable. The constructor rejects any other
 * message type, and url() prefers the local file path over the remote URL. When neither is set,
 * url() falls back to an empty string.
 */
package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.draratro.android.player.BasePlayable;

public class VoiceMessagePlayable extends BasePlayable {

    private ChatMessage mChatMessage;

    public VoiceMessagePlayable(ChatMessage chatMessage) {
        if (chatMessage.msgType != MessageConstant.MessageType.VOICE) {
            throw new IllegalArgumentException("message is not of VOICE type");
        }
        mChatMessage = chatMessage;
    }

    @Override
    public String url() {
        // Given the constructor guard, the cast to VoiceContent holds. The empty string below is
        // returned when the content has neither a local path nor a URL.
        if (mChatMessage.msgType == MessageConstant.MessageType.VOICE) {
            ChatMessage.VoiceContent content = (ChatMessage.VoiceContent) mChatMessage.getMsgContentAs();
            if (content.localFilePath != null) {
                return content.localFilePath;
            } else if (content.url != null) {
                return content.url;
            }
        }
        return "";
    }

    @Override
    public String name() {
        // all voice messages share the same name
        return "voice_msg_play";
    }

    public ChatMessage getChatMessage() {
        return mChatMessage;
    }
}
