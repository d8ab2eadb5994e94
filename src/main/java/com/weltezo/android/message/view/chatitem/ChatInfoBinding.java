/*
 * Renders info rows in a chat: time tags, and any message whose type is above 5. isInfoItem
 * decides which items reach this binder. bindItemData then picks the text: a formatted date for a
 * ChatTimeTag, the content summary for type 100, and the app_version_too_low string for anything
 * else.
 */
package com.weltezo.android.message.view.chatitem;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.pojo.ChatTimeTag;
import com.weltezo.android.util.TimeFormatUtil;
import com.draratro.android.R;

public class ChatInfoBinding extends RecyclerItemBinder {
    /**
     * Used only to resolve string resources.
     */
    private Context context;

    public ChatInfoBinding(Context context) {
        this.context = context;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_info_item;
    }

    /**
     * Nothing needs per-view setup, because all the content is set in bindItemData.
     */
    @Override
    protected void bindItemView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding viewBinding) {

    }

    @Override
    protected void bindItemData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding itemBindings, Object itemData, int pos) {
        String content;
        if (itemData instanceof ChatTimeTag) {
            content = TimeFormatUtil.formatDateTime(((ChatTimeTag) itemData).timestamp);
        } else if (itemData instanceof ChatMessage) {
            ChatMessage msg = (ChatMessage) itemData;
            // Type 100 is the only info type whose content is read. Another accepted type, such as
            // 7, shows the app_version_too_low text.
            if (msg.msgType == 100) {
                content = msg.getMsgContentAs().getSummary();
            } else {
                content = context.getString(R.string.app_version_too_low);
            }
        } else {
            content = context.getString(R.string.app_version_too_low);
        }
        itemBindings.setData(R.id.tv_content, content);
    }

    /**
     * @return tester which determine how it should handle the data item.
     */
    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return ChatInfoBinding::isInfoItem;
    }

    /**
     * For example, message type 5 returns false and type 6 returns true, and every ChatTimeTag
     * returns true.
     */
    private static boolean isInfoItem(Object data) {
        return data instanceof ChatTimeTag ||
                (data instanceof ChatMessage && ((ChatMessage) data).msgType > 5);
    }
}
