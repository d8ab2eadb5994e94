/*
 * Row binder for voice messages sent by the current user. When a row is created, it sends clicks
 * on the voice layout to the view model as view_ev_play_or_pause_voice_message and paints the same
 * gradient arrow bubble. It also registers a value binding keyed by the layout id. Each data bind
 * then pushes the whole ChatMessage into that binding, and the callback works out the play state
 * from the view model's current playing message and sets a capped duration. Its type teller claims
 * type 4 messages from the current user.
 */
package com.weltezo.android.message.view.chatitem;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.pojo.VoiceMessagePlayable;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.widget.CoolAudioLayout;
import com.weltezo.android.widget.corner.CornerArrowDrawable;
import com.draratro.android.R;

public class OutgoingVoiceMessageBinding extends BaseChatMessageBinding {
    public OutgoingVoiceMessageBinding(ChatViewModel chatViewModel) {
        super(chatViewModel);
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        super.bindItemView(recyclerView, itemViewBinding);
        itemViewBinding.bindViewEvent(R.id.layout_voice, "view_ev_play_or_pause_voice_message", ViewEventWrappers.click,
                getChatViewModel());

        CoolAudioLayout voiceLayout = itemViewBinding.getItemView().findViewById(R.id.layout_voice);

        int themeColor1 = voiceLayout.getResources().getColor(R.color.primarytheme1_2);
        int themeColor2 = voiceLayout.getResources().getColor(R.color.primarytheme1_3);
        Drawable arrowDrawable = CornerArrowDrawable.createTopRight(voiceLayout.getContext()).setGradientColors(themeColor1, themeColor2);
        // Unlike the text row, the background is set directly on the layout with setBackground.
        voiceLayout.setBackground(arrowDrawable);

        // The layout is the binding's source, so the callback gets it as its first argument. The
        // message arrives from setData in bindItemData.
        ValueBinding<CoolAudioLayout, ChatMessage> voiceVbder =
                new ValueBinding<>(voiceLayout,
                        (voiceLayout1, message) -> bindVoiceState(voiceLayout1, message));
        itemViewBinding.bind(R.id.layout_voice, voiceVbder);
    }

    private void bindVoiceState(CoolAudioLayout container,
                                ChatMessage message)
    {
        ChatMessage.VoiceContent voiceContent = message.getMsgContentAs();
        // The match key prefers the local file path, then the remote url, and is empty if both are
        // null.
        String key = voiceContent.localFilePath != null ? voiceContent.localFilePath :
                (voiceContent.url != null ? voiceContent.url : "");

        VoiceMessagePlayable voiceMessage = getChatViewModel().getCurrentPlayingVoiceMessage();

        int state;
        // 状态 2 表示未播放，1 表示正在播放
        if (voiceMessage == null || notPlaying(voiceMessage) || !key.endsWith(voiceMessage.url()))
        {
            state = 2;
        }
        else
        {
            state = 1;
        }

        container.setState(state);

        // The shown duration is capped at 60000 ms. For example, 75000 becomes 60000, while 42000
        // stays 42000.
        long inMills = voiceContent.duration <= 60000L ? voiceContent.duration :
                60000L;
        container.setAudioDurationInMills(inMills);
    }

    private boolean notPlaying(VoiceMessagePlayable voiceMessage)
    {
        return !voiceMessage.playing();
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, ChatMessage data, int poistion) {
        super.bindItemData(recyclerView, itemDataBinding, data, poistion);
        // The whole message is pushed, not one field, because bindVoiceState needs both the
        // content paths and the duration.
        itemDataBinding.setData(R.id.layout_voice, data);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_outgoing_voice;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return (dataItem) -> isOutgoingVoiceMessage(dataItem);
    }

    // 消息类型 4 为语音消息
    private boolean isOutgoingVoiceMessage(Object obj)
    {
        if (!(obj instanceof ChatMessage))
        {
            return false;
        }
        ChatMessage chatMessage = (ChatMessage)obj;

        // Only type 4 counts as voice. The sender must also be the current user, or the row is
        // left to another binder.
        boolean isVoice = chatMessage.msgType == 4;
        return isVoice && getChatViewModel().isItMe(chatMessage.sender);
    }
}
