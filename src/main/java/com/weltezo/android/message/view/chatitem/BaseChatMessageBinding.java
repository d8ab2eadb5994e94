/*
 * Base row binder for chat messages. When a row view is created it does three things: it sends
 * clicks on the failure icon to the view model, and it registers two keyed value bindings that
 * drive the error banner and the sending/failed indicators. When a message is bound, it pushes
 * that message's error text and send state into those same keys. Subclasses must call super in
 * both bindItemView and bindItemData, or the shared indicators are never registered or never fed.
 */
package com.weltezo.android.message.view.chatitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerItemBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.view.ViewEventWrappers;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.draratro.android.R;

public abstract class BaseChatMessageBinding extends RecyclerItemBinder<ChatMessage> {

    private ChatViewModel chatViewModel;

    public BaseChatMessageBinding(ChatViewModel chatViewModel) {
        this.chatViewModel = chatViewModel;
    }

    @Override
    protected void bindItemView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // Clicks on the failure icon reach the view model under the event name
        // view_ev_resend_message, with the view model as handler.
        itemViewBinding.bindViewEvent(R.id.iv_state_failed, "view_ev_resend_message", ViewEventWrappers.click, chatViewModel);

        // The views are looked up once per row view and captured by the lambdas, so each later
        // data bind only updates them.
        View errorMsgContainer = itemViewBinding.getItemView().findViewById(R.id.layout_error_msg_container);
        TextView errorMsgTextView = itemViewBinding.getItemView().findViewById(R.id.tv_error_msg);
        // The key must match the one passed to setData in bindItemData. The Void source is null
        // because the callback needs only the value.
        itemViewBinding.bind("key_send_message_error_msg", new ValueBinding<Void, String>(null, (_dummy, errorMsg) ->
        {
            showErrorMessage(errorMsgContainer, errorMsgTextView, _dummy, errorMsg);
        } ));

        View sendingProgressBar = itemViewBinding.getItemView().findViewById(R.id.pb_state_sending);
        View failureFlag = itemViewBinding.getItemView().findViewById(R.id.iv_state_failed);
        itemViewBinding.bind("key_send_message_state", new ValueBinding<Void, Integer>(null, (_dummy, state) ->
        {
            updateSendState(sendingProgressBar, failureFlag, _dummy, state);
        }));
    }

    private static void showErrorMessage(View errorMsgContainer, TextView errorMsgTextView, Void _dummy, String errorMsg)
    {
        // A null or empty error hides the whole container and leaves the old text untouched. For
        // example, "" gives GONE, while "timeout" gives VISIBLE and sets that text.
        boolean empty = TextUtils.isEmpty(errorMsg);
        errorMsgContainer.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty)
        {
            errorMsgTextView.setText(errorMsg);
        }
    }

    // 状态 1 表示发送中，3 表示发送失败
    private static void updateSendState(View sendingProgressBar, View failureFlag, Void _dummy, Integer state) {
        // The comparisons unbox state, so a null state would throw. Any value other than 1 or 3,
        // such as 2, hides both views.
        sendingProgressBar.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        failureFlag.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindItemData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, ChatMessage data, int poistion) {
        // The error text comes from the message's extended content under ERROR_MESSAGE. A missing
        // entry hides the banner through showErrorMessage.
        itemDataBinding.setData("key_send_message_error_msg", data.getExtendedContentMember(ChatMessage.ERROR_MESSAGE));
        itemDataBinding.setData("key_send_message_state", data.state);
    }

    /**
     * Gives subclasses the view model for their own event wiring and type checks.
     */
    protected ChatViewModel getChatViewModel()
    {
        return chatViewModel;
    }
}
