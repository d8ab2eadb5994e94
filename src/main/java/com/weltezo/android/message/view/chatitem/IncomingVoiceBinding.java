/*
 * Binds voice messages (type 4) from other users. At view creation it styles the voice bubble and
 * sends debounced taps to the view model as "view_ev_play_or_pause_voice_message". It also
 * registers two ValueBindings: an unread dot fed a Boolean, and a voice view fed the whole
 * message. For each row, bindItemData feeds both, and bindVoiceState compares the message with the
 * view model's currently playing voice message.
 */
package com.weltezo.android.message.view.chatitem;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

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

public class IncomingVoiceBinding extends MessageItemBinding {
    public IncomingVoiceBinding(ChatViewModel chatViewModel) {
        super(chatViewModel);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_incoming_voice;
    }

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding itemBinding) {
        super.bindItemView(parent, itemBinding);
        itemBinding.bindViewEvent(R.id.layout_voice, "view_ev_play_or_pause_voice_message", ViewEventWrappers.debouncedClick, getViewModel());
        itemBinding.bind(R.id.iv_unread_indicator,
                new ValueBinding<>(itemBinding.getItemView().findViewById(R.id.iv_unread_indicator),
                        IncomingVoiceBinding::updateUnreadIndicator));

        // Colours and the white top-left-arrow background are applied once per created view,
        // because they do not depend on the message.
        CoolAudioLayout voiceView = (CoolAudioLayout) itemBinding.getItemView().findViewById(R.id.layout_voice);
        voiceView.getDurationTextView().setTextColor(voiceView.getResources().getColor(R.color.textColorSecondary));
        voiceView.setTintColor(voiceView.getResources().getColor(R.color.textColorSecondary));
        voiceView.setBackground(CornerArrowDrawable.createTopLeft(voiceView.getContext()).setColor(Color.WHITE));

        itemBinding.bind(R.id.layout_voice, new ValueBinding<>(voiceView, this::bindVoiceState));
    }

    /**
     * true hides the dot and false shows it.
     */
    private static void updateUnreadIndicator(ImageView view, Boolean hasPlayed) {
        view.setVisibility(hasPlayed ? View.GONE : View.VISIBLE);
    }

    /**
     * Prefers the local file path, then the URL, then an empty string. The row shows state 1 when
     * the view model's current message is playing and this path ends with its url, for example
     * "/cache/a.amr" ending with "a.amr", and state 2 otherwise. The duration is capped, so 95000
     * ms is shown as 60000.
     */
    private void bindVoiceState(CoolAudioLayout voiceView, ChatMessage data) {
        ChatMessage.VoiceContent voiceContent = data.getMsgContentAs();
        String voiceUrl = voiceContent.localFilePath != null ? voiceContent.localFilePath :
                voiceContent.url != null ? voiceContent.url : "";

        VoiceMessagePlayable playingMsg = getViewModel().getCurrentPlayingVoiceMessage();
        boolean playing = playingMsg != null && playingMsg.playing() && voiceUrl.endsWith(playingMsg.url());

        voiceView.setState(playing ? 1 : 2);
        voiceView.setAudioDurationInMills(voiceContent.duration > 60000L ? 60000L : voiceContent.duration);
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding dataBinding, ChatMessage data, int pos) {
        super.bindItemData(parent, dataBinding, data, pos);
        dataBinding.setData(R.id.layout_voice, data);
        // Only state 2 counts as played and hides the dot. Every other state shows it.
        dataBinding.setData(R.id.iv_unread_indicator, data.state == 2);
    }

    /**
     * @return tester which determine how it should handle the data item.
     */
    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return this::isIncomingVoice;
    }

    private boolean isIncomingVoice(Object data) {
        if (!(data instanceof ChatMessage)) {
            return false;
        }
        ChatMessage msg = (ChatMessage) data;
        // The same type-4 message sent by the current user is rejected here and left for another
        // binder.
        return msg.msgType == 4 && !getViewModel().isItMe(msg.sender);
    }
}
