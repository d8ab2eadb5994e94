/*
 * Binds image messages (type 5) sent by someone other than the current user. The super calls add
 * the shared avatar handling from MessageItemBinding. bindItemView wraps a click on the image in
 * debouncedClick, which sends "view_ev_preview_chat_images" to the view model. It also registers a
 * ValueBinding that sizes the view and loads the thumbnail whenever bindItemData sets the image
 * content.
 */
package com.weltezo.android.message.view.chatitem;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.util.ViewUtils;
import com.draratro.android.R;

public class IncomingImageBinding extends MessageItemBinding {
    public IncomingImageBinding(ChatViewModel chatViewModel) {
        super(chatViewModel);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_incoming_image;
    }

    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding itemBinding) {
        super.bindItemView(parent, itemBinding);

        // The view model receives the click under this event name, wrapped by
        // ViewEventWrappers.debouncedClick.
        itemBinding.bindViewEvent(
                R.id.iv_image, "view_ev_preview_chat_images", ViewEventWrappers.debouncedClick, getViewModel());
        itemBinding.bind(R.id.iv_image, new ValueBinding<>(
                itemBinding.getItemView().findViewById(R.id.iv_image), null, null,
                IncomingImageBinding::bindImage));
    }

    /**
     * Sizes the view from the content's width and height before loading, then loads the thumbnail
     * URL with Glide. Any URL containing ".gif", such as "x.gif?w=200", decodes as ARGB_8888. All
     * others use RGB_565, which takes two bytes per pixel instead of four.
     */
    private static void bindImage(ImageView imageView, ChatMessage.ImageContent data) {
        ViewUtils.fitImageLayout(imageView, data.width, data.height);
        String url = ViewUtils.buildThumbnailUrl(data);
        Glide.with(imageView).load(url)
                .format(url.lastIndexOf(".gif") != -1 ? DecodeFormat.PREFER_ARGB_8888 : DecodeFormat.PREFER_RGB_565)
                .into(imageView);
    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding dataBinding, ChatMessage data, int pos) {
        super.bindItemData(parent, dataBinding, data, pos);
        // getMsgContentAs is read as ImageContent here, which holds because the teller only lets
        // type-5 messages through.
        dataBinding.setData(R.id.iv_image, data.getMsgContentAs());
    }

    /**
     * @return tester which determine how it should handle the data item.
     */
    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return this::isIncomingImage;
    }

    /**
     * A row is incoming when isItMe is false for the sender, so the same type-5 message from the
     * current user goes to another binder.
     */
    private boolean isIncomingImage(Object data) {
        if (!(data instanceof ChatMessage)) {
            return false;
        }
        ChatMessage msg = (ChatMessage) data;
        return msg.msgType == 5 && !getViewModel().isItMe(msg.sender);
    }
}
