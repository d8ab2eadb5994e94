/*
 * Shows the user's chat sessions in a vertical list and puts a header row above them for starting
 * a chat by numeric user id. onViewCreated subscribes to the view model's events before it binds
 * the list under "key_chat_sess_list" and calls queryChatSessionList, so events raised by that
 * query reach the toast, empty-state, scroll and unread-count handlers. Tapping a row opens
 * ChatActivity. A long press routes to onListItemViewEvent, which offers deletion behind a confirm
 * dialog. Because of the header, list positions from the view model are shifted by one when
 * scrolling.
 */
package com.weltezo.android.message.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.viewmodel.ChatSessionListViewModel;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.util.AvatarLoader;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.TimeFormatUtil;
import com.weltezo.android.valuebinding.ImageBinding;
import com.weltezo.android.widget.IdentityImageView;
import com.draratro.android.R;
import com.draratro.android.app.AppGlobals;
import com.draratro.android.base.WeltezoBaseFragment;
import com.draratro.android.popup.PopupItem;
import com.draratro.android.popup.SimplePopupWindow;
import com.draratro.android.stat.PageName;

import java.util.Collections;
import java.util.List;

@PageName("respond_friend")
public class ChatSessionListFragment extends WeltezoBaseFragment<ChatSessionListViewModel> implements ListItemViewEventHandler {
    /**
     * Assigned only in onViewCreated, so anchorAtNextUnreadChatSession must not run before the
     * view exists.
     */
    private RecyclerView mRvMessageList;
    private View mLayoutChatEntry;

    /**
     * Stays null until setUnreadMessageCountListener is called; while it is null, unread-count
     * updates are dropped.
     */
    private UnreadMessageCountListener mUnreadMessageCountListener;


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvMessageList = view.findViewById(R.id.rv_chat_session_list);
        mRvMessageList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // With no item animator, rebound rows are redrawn in place without the default change
        // animation.
        mRvMessageList.setItemAnimator(null);

        ChatSessionListFragment friendIt = this;
        // Each operation result from the view model is shown as a short toast of its toString()
        // text.
        vm().bindVmEventHandler("vm_ev_operation_result", result ->
                Toast.makeText(friendIt.getContext(), result.toString(), Toast.LENGTH_SHORT).show());
        // The count is unboxed to int when passed on, so the view model must send a non-null
        // Integer.
        vm().bindVmEventHandler("vm_ev_total_unread_msg_count_updated", (VmEventHandler<Integer>) count -> {
            if (mUnreadMessageCountListener != null) {
                mUnreadMessageCountListener.onUnreadMessageUpdated(count);
            }
        });

        // The empty-state view is always toggled opposite to the list, so exactly one of the two
        // is visible.
        View layoutNoClick = view.findViewById(R.id.layout_no_friend);
        vm().bindVmEventHandler("vm_ev_has_chat_session", (VmEventHandler<Boolean>) hasChatSession -> {
            mRvMessageList.setVisibility(hasChatSession ? View.VISIBLE : View.GONE);
            layoutNoClick.setVisibility(hasChatSession ? View.GONE : View.VISIBLE);
        });
        // Position 0 is the top of the adapter, where the header sits, so a newly added session
        // brings the list back to the top.
        vm().bindVmEventHandler("vm_ev_new_chat_session_added",
                data -> mRvMessageList.scrollToPosition(0));

        // The first item callback sets up per-view bindings once per created row, and the second
        // fills data for each position. A long press goes to this fragment, and a tap passes the
        // session to ChatActivity as "extra_session".
        RecyclerViewBinding itemBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRvMessageList)
                .addHeaderView(createChatEntryHeader(mRvMessageList), true)
                .setOnItemLongClickListener(null, this)
                .setOnItemClickListener(null, (ListItemViewEventHandler<ChatSession>) (eventName, position, data, eventData, rawEvent) -> {
                    Intent intent = new Intent(friendIt.getContext(), ChatActivity.class);
                    intent.putExtra("extra_session", data);
                    friendIt.startActivity(intent);
                })
                .addItemBinding(R.layout.layout_chat_session_item, (itemView, dataBinding) -> {
                    // The bound value arrives as a boxed Long timestamp and is formatted by
                    // TimeFormatUtil.formatChatTime.
                    dataBinding.bind(R.id.tv_time, new ValueBinding(dataBinding.getView(R.id.tv_time), (timeView, data) -> {
                        ((TextView) timeView).setText(TimeFormatUtil.formatChatTime((Long) data));
                    }));
                    dataBinding.bind(R.id.iv_avatar_icon, new ImageBinding.AvatarBinding(dataBinding.getView(R.id.iv_avatar_icon)));
                }, (RecyclerView parent, RecyclerViewBinding.ItemDataBinding dataBinding, ChatSession data, int pos) -> {
                    dataBinding.setData(R.id.tv_name, data.name);
                    dataBinding.setData(R.id.iv_avatar_icon, data.icon);
                    dataBinding.setData(R.id.tv_summary, data.summary);
                    dataBinding.setData(R.id.tv_time, data.timestamp);
                    // A count of 3 sets "3", while a count of 0 or less sets null instead of "0".
                    dataBinding.setData(R.id.tv_unread_msg_count, data.unreadMsgCount > 0 ?
                            String.valueOf(data.unreadMsgCount) : null, true);
                    ((IdentityImageView) dataBinding.getView(R.id.iv_avatar_icon)).setShowIdentityIcon(
                            data.chatType == 1 && AvatarLoader.isIdentityUserId(data.receiver));
                }).build();
        vm().bind("key_chat_sess_list", itemBinding);

        vm().queryChatSessionList();
    }

    /**
     * Inflates the header without attaching it, because the RecyclerView binding adds it. The
     * chat-entry row is visible only when the current user id appears in the config's
     * customer-service list, and a null list counts as empty.
     */
    public View createChatEntryHeader(RecyclerView recyclerView) {
        View root = getLayoutInflater().inflate(R.layout.layout_chat_entry, recyclerView, false);
        EditText userIdEt = root.findViewById(R.id.et_user_id);
        // Gives the id field a solid white background with a 20dp corner radius.
        userIdEt.setBackground(DrawableUtils.createSolidDrawable(getResources().getColor(R.color.constant_white), ScreenUtils.dpToPx(20)));
        InitConfigData initConfig = AppGlobals.getInitConfig();
        List<?> ids = initConfig.customerServiceUserIdList != null ?
                initConfig.customerServiceUserIdList : Collections.emptyList();
        mLayoutChatEntry = root.findViewById(R.id.layout_chat_entry);
        mLayoutChatEntry.setVisibility(ids.contains(UserManager.getInstance().getUserId()) ?
                View.VISIBLE : View.GONE);
        ChatSessionListFragment friendIt = ChatSessionListFragment.this;
        root.findViewById(R.id.btn_start_chat).setOnClickListener(v -> {
            String userId = userIdEt.getText().toString().trim();
            // Blank, whitespace-only or non-numeric input is ignored. Otherwise this opens a chat
            // of type 1 with the typed user id.
            if (!TextUtils.isEmpty(userId)) {
                long receiver;
                try {
                    // For example, " 42 " is trimmed to "42" and parses to 42, while "4x2" throws
                    // and the click does nothing.
                    receiver = Long.parseLong(userId);
                } catch (NumberFormatException e) {
                    return;
                }
                ChatSession session = new ChatSession(1, receiver);
                Navigator.openChat(friendIt.getContext(), session);
            }
        });
        return root;
    }

    /**
     * Handles a long press on a session row. A chat-type-1 session with the workgroup receiver
     * gets no menu. Any other session gets a one-item popup whose only entry, index 0, asks for
     * confirmation before passing the session held in item.value to deleteChatSession.
     */
    @Override
    public void onListItemViewEvent(String eventName, int position, Object data, Object eventData, Object rawEvent) {
        ChatSession session = (ChatSession) data;
        if (session.chatType == 1 &&
                session.receiver == MessageConstant.CHAT_WORKGROUP_ID) {
            return;
        }

        PopupItem[] popupItems = {
                new PopupItem<>(getString(R.string.delete), data)
        };
        SimplePopupWindow popupWindow = new SimplePopupWindow(getActivity(), popupItems);
        popupWindow.setItemClickListener((index, item) -> {
            if (index == 0) {
                DialogUtils.createBuilder(getContext())
                        .setMessage(R.string.confirm_delete_session)
                        .setPositiveText(R.string.common_delete_en)
                        .setOnConfirmListener((dialog, which) -> vm().deleteChatSession((ChatSession) item.value))
                        .create().show();
            }
        });
        // rawEvent is expected to be the pressed row's View, which anchors the popup.
        popupWindow.showAt((View) rawEvent);
    }

    /**
     * Scrolls so the next unread session is at the top with no offset. The +1 skips the header, so
     * a view-model position of 2 becomes adapter position 3.
     */
    public void anchorAtNextUnreadChatSession() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRvMessageList.getLayoutManager();
        int nextUnreadChatSession = vm().getNextUnreadChatSessionPosition(true);
        layoutManager.scrollToPositionWithOffset(nextUnreadChatSession + 1, 0);
    }

    /**
     * May be called at any time; only count events that arrive after this call reach the new
     * listener.
     */
    public void setUnreadMessageCountListener(UnreadMessageCountListener unreadMessageCountListener) {
        mUnreadMessageCountListener = unreadMessageCountListener;
    }

    public interface UnreadMessageCountListener {
        void onUnreadMessageUpdated(int count);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_chat_session_list;
    }
}
