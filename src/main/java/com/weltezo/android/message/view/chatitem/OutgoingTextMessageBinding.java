/*
 * Row binder for text messages sent by the current user. On top of the base bindings, it sends a
 * long press on the content to a copy handler and paints a top-right arrow bubble with a
 * two-colour theme gradient. On each bind it puts the message text into the content view by view
 * id. Its type teller claims only ChatMessage items of type 1 whose sender the view model reports
 * as the current user.
 */
package com.weltezo.android.message.view.chatitem;

import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.corner.CornerArrowDrawable;
import com.draratro.android.R;

public class OutgoingTextMessageBinding extends BaseChatMessageBinding {
    public OutgoingTextMessageBinding(ChatViewModel chatViewModel) {
        super(chatViewModel);
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // Calling super first keeps the resend click, error banner and send-state bindings that
        // this row shares with the other chat rows.
        super.bindItemView(recyclerView, itemViewBinding);
        // Each row view gets its own MessageCopyHandler. The event name is left empty.
        itemViewBinding.bindViewEvent(R.id.tv_content, "", ViewEventWrappers.longClick, new MessageCopyHandler());

        TextView textView = itemViewBinding.getItemView().findViewById(R.id.tv_content);
        // The two theme colours become the start and end of the bubble's gradient.
        int themeColor1 = textView.getResources().getColor(R.color.primarytheme1_2);
        int themeColor2 = textView.getResources().getColor(R.color.primarytheme1_3);

        ViewUtils.setBackgroundKeepPadding( textView, CornerArrowDrawable.createTopRight(textView.getContext()).setGradientColors(themeColor1, themeColor2));
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, ChatMessage data, int poistion) {
        super.bindItemData(recyclerView, itemDataBinding, data, poistion);
        // The content is read as TextContent through the explicit type argument. The type teller
        // limits this binder to type 1 messages.
        itemDataBinding.setData(R.id.tv_content, data.<ChatMessage.TextContent>getMsgContentAs().text);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return (dataItem) -> isOutgoingTextMessage(dataItem);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_outgoing_text;
    }

    // 消息类型 1 为文本消息
    private boolean isOutgoingTextMessage(Object obj)
    {
        // Items that are not ChatMessage are rejected here, so the cast below cannot fail.
        if (!(obj instanceof ChatMessage))
        {
            return false;
        }
        ChatMessage chatMessage = (ChatMessage)obj;

        // Both checks must pass. A type 1 message from someone else returns false, so this
        // outgoing layout is not used for it.
        return chatMessage.msgType == 1 && getChatViewModel().isItMe(chatMessage.sender);
    }

}
