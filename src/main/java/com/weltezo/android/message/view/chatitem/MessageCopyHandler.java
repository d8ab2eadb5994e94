/*
 * Shows a one-item "copy" popup anchored at the long-pressed view. Choosing the item puts the
 * message's text content on the clipboard and shows a "copied" toast. rawData must be the View,
 * and data must be a ChatMessage with text content.
 */
package com.weltezo.android.message.view.chatitem;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.util.CommonUtils;
import com.draratro.android.R;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;

public class MessageCopyHandler implements ListItemViewEventHandler {
    @Override
    public void onListItemViewEvent(String key, int pos, Object data, Object extraData, Object rawData) {
        showCopyMenu(key, pos, (ChatMessage) data, extraData, rawData);
    }

    /**
     * The popup's context comes from the pressed view, and the same context is reused for the
     * clipboard and the toast.
     */
    public void showCopyMenu(String key, int pos, ChatMessage data, Object extraData, Object rawData) {
        View itemView = (View) rawData;
        Context context = itemView.getContext();
        PopupItem[] popupItems = {new PopupItem<>(context.getString(R.string.copy), data)};
        SimplePopupWindow popupWindow = new SimplePopupWindow(context, popupItems);
        popupWindow.setItemClickListener((index, item) -> copyTextMessage(context, data, index, item));
        popupWindow.showAt(itemView);
    }

    /**
     * Index 0 is the only popup entry. The content is read as TextContent, so this suits only text
     * messages.
     */
    private static void copyTextMessage(Context context, ChatMessage data, int index, PopupItem item) {
        if (index == 0) {
            CommonUtils.copyToClipboard(context, data.<ChatMessage.TextContent>getMsgContentAs().text);
            Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show();
        }
    }
}
