/*
 * Binds text messages (type 1) from other users. At view creation it attaches a long-press copy
 * menu through MessageCopyHandler and gives the text a white bubble with a top-left arrow. For
 * each row, bindItemData sets only the message text after the base avatar binding.
 */
package com.weltezo.android.message.view.chatitem;

import android.graphics.Color;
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

public class IncomingTextBinding extends MessageItemBinding {
    public IncomingTextBinding(ChatViewModel chatViewModel) {
        super(chatViewModel);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_incoming_text;
    }

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding itemBinding) {
        super.bindItemView(parent, itemBinding);
        // Each created row gets its own MessageCopyHandler, and the event name is left empty.
        itemBinding.bindViewEvent(R.id.tv_content, "", ViewEventWrappers.longClick, new MessageCopyHandler());

        TextView textView = itemBinding.getItemView().findViewById(R.id.tv_content);
        // The background is set once per view because it does not depend on the message.
        // setBackgroundKeepPadding is used so the text view's padding survives the background
        // change.
        ViewUtils.setBackgroundKeepPadding(textView,
                CornerArrowDrawable.createTopLeft(textView.getContext()).setColor(Color.WHITE));
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding dataBinding, ChatMessage data, int pos) {
        super.bindItemData(parent, dataBinding, data, pos);
        // The cast to TextContent relies on isIncomingText having admitted only type-1 messages.
        ChatMessage.TextContent textContent = data.getMsgContentAs();
        dataBinding.setData(R.id.tv_content, textContent.text);
    }

    /**
     * @return tester which determine how it should handle the data item.
     */
    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return this::isIncomingText;
    }

    /**
     * A type-1 message whose sender isItMe reports as the current user returns false here.
     */
    private boolean isIncomingText(Object data) {
        if (!(data instanceof ChatMessage)) {
            return false;
        }
        ChatMessage msg = (ChatMessage) data;
        return msg.msgType == 1 && !getViewModel().isItMe(msg.sender);
    }
}
