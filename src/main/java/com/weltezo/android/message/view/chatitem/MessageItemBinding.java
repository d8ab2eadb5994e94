/*
 * Abstract base for chat message rows, typed to ChatMessage. Subclasses supply the layout and type
 * teller and call super first. The base binds the avatar view with AvatarBinding and a debounced
 * click that opens the sender's profile through Navigator.openUserById. For each row it shows the
 * chat session's avatar from the view model and an identity badge for chat type 1 with an identity
 * receiver.
 */
package com.weltezo.android.message.view.chatitem;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.valuebinding.ImageBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;

public abstract class MessageItemBinding extends RecyclerItemBinder<ChatMessage> implements ListItemViewEventHandler {
    /**
     * Shared with subclasses through getViewModel, which they use for type tests and events.
     */
    private ChatViewModel chatViewModel;

    /**
     * This handler is registered only for the avatar click, so every event it receives is treated
     * as an avatar click.
     */
    @Override
    public void onListItemViewEvent(String key, int pos, Object data, Object extraData, Object rawData) {
        onAvatarClick(key, pos, (ChatMessage) data, extraData, rawData);
    }

    public MessageItemBinding(ChatViewModel chatViewModel) {
        this.chatViewModel = chatViewModel;
    }

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding viewBinding) {
        viewBinding.bindViewEvent(R.id.iv_avatar_icon, "", ViewEventWrappers.debouncedClick, this);
        viewBinding.bind(R.id.iv_avatar_icon, new ImageBinding.AvatarBinding(viewBinding.getView(R.id.iv_avatar_icon)));
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding dataBinding, ChatMessage data, int pos) {
        // Every row gets the same session avatar from the view model, whoever sent the message.
        dataBinding.setData(R.id.iv_avatar_icon, chatViewModel.getChatSessionAvatarIcon());
        ((IdentityImageView) dataBinding.getView(R.id.iv_avatar_icon)).setShowIdentityIcon(
                data.chatType == 1 && AvatarLoader.isIdentityUserId(data.receiver));
    }

    /**
     * rawData is the clicked View and supplies the context, and the profile opened is the
     * message's sender.
     */
    public void onAvatarClick(String key, int pos, ChatMessage data, Object extraData, Object rawData) {
        View itemView = (View) rawData;
        Navigator.openUserById(itemView.getContext(), data.sender);
    }

    protected ChatViewModel getViewModel() {
        return chatViewModel;
    }
}
