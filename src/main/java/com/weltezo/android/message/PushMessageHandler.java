/*
 * Turns an incoming push intent into an AgooPushMessage and runs it through a fixed chain of
 * handlers. dispatch first starts MainProcessService for normal messages, then asks each handler
 * in list order and stops at the first that returns true. onInter selects the path: 1 can only
 * show a notification, while 2 opens a deep link, a chat screen, or the main screen as a last
 * resort. Order matters, since LaunchMessageHandler accepts any onInter of 2 and must come last.
 */
package com.weltezo.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.weltezo.android.message.router.ChatRouter;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.service.MainProcessService;
import com.weltezo.android.util.DeepLinkRouter;
import com.weltezo.android.util.Navigator;
import com.weltezo.android.util.NetworkUtils;
import com.draratro.android.LinkActivity;
import com.draratro.android.stat.Stat;
import com.draratro.android.utils.GsonHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PushMessageHandler {

    private final Context context;
    private AgooPushMessage message;
    /**
     * Built once in the static block and shared by every instance. Only that block adds to it, so
     * the order is fixed.
     */
    private static final List<MessageHandler> handlers;

    static {
        List<MessageHandler> original = new ArrayList<>();
        original.add(new ClickMessageHandler());
        original.add(new NotificationMessageHandler());
        original.add(new ChatMessageHandler());
        original.add(new LaunchMessageHandler());
        handlers = Collections.synchronizedList(original);
    }

    public PushMessageHandler(Context context, Intent intent) {
        this.context = context;
        message = AgooPushMessage.fromPushIntent(intent);
    }

    @SuppressWarnings("unused")
    public void setShowNotif(boolean showNotif) {
        if (message != null) {
            // Stored as 1 or 0, and NotificationMessageHandler shows a notification only for 1.
            message.exts.showNotif = showNotif ? 1 : 0;
        }
    }

    /**
     * For example, a normal message with onInter 1 and showNotif 1 starts the service and stops at
     * NotificationMessageHandler. An onInter other than 1 or 2 matches no handler, so only the
     * service start can happen.
     */
    public void dispatch(int onInter) {
        // 如果是普通类型,通知MainProcessService
        if (AgooPushMessage.isNormal(message)) {
            Intent intent = new Intent(context, MainProcessService.class);
            intent.setAction("weltezo.action.RECEIVE_COMMENT_NOTIFICATION");
            Navigator.startServiceSafe(context, intent);
        }
        for (MessageHandler handler : handlers) {
            if (handler.handle(context, message, onInter)) {
                break;
            }
        }
    }

    private static class ClickMessageHandler implements MessageHandler {
        @Override
        public boolean handle(Context context, AgooPushMessage message, int onInter) {
            // Consumes clicked normal messages: it records a click stat with type, id and template
            // id, then opens exts.link.
            if (AgooPushMessage.isNormal(message) && onInter == 2) {
                Stat.customHit("outside_page", "msg_click")
                        .put("qe_msg_type", message.exts.type)
                        .put("qe_msg_id", message.exts.id)
                        .put("qe_msg_template_id", message.exts.templateId)
                        .send2();
                DeepLinkRouter.openUri(context, message.exts.link, true);
                return true;
            }
            return false;
        }
    }

    private static class NotificationMessageHandler implements MessageHandler {

        @Override
        public boolean handle(Context context, AgooPushMessage message, int onInter) {
            try {
                // Any exception while building or showing the notification is printed and returns
                // false. The later handlers all require onInter 2, so that message ends unhandled.
                if (AgooPushMessage.isNormal(message) && message.exts.showNotif == 1
                        && onInter == 1) {
                    Stat.customHit("outside_page", "msg_show")
                            .put("qe_msg_type", "1")
                            .put("qe_msg_id", message.exts.id)
                            .put("qe_msg_template_id", message.exts.templateId)
                            .send2();
                    // The notification opens LinkActivity with extras that mark it as coming from
                    // a notification and carry the message id and template id. The link becomes
                    // the intent data only when it is non-empty.
                    Intent intent = new Intent(context, LinkActivity.class);
                    intent.putExtra("extra_from_notification", true);
                    intent.putExtra("extra_msg_type", "1");
                    intent.putExtra("extra_msg_id", message.exts.id);
                    intent.putExtra("extra_msg_temp_id", message.exts.templateId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (!TextUtils.isEmpty(message.exts.link)) {
                        intent.setData(Uri.parse(message.exts.link));
                    }
                    // PendingIntents with the same request code match when action and data match
                    // too, and extras don't count. The request code is Objects.hash of the message
                    // id, so FLAG_UPDATE_CURRENT rewrites only extras of a repeated id. The
                    // notification id is Objects.hash of the message id, so a repeated id replaces
                    // the shown notification.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context,
                            Objects.hash(message.exts.id),
                            intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    //show notification
                    NetworkUtils.showNotification(context, Objects.hash(message.exts.id),
                            message.title, message.text, null, pendingIntent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private static class ChatMessageHandler implements MessageHandler {

        @Override
        public boolean handle(Context context, AgooPushMessage message, int onInter) {
            if (AgooPushMessage.isChat(message) && onInter == 2) {
                try {
                    // exts.body is parsed twice: first as a ResponseMessage, then the msgList
                    // array in its body as ChatMessage objects. A missing msgList or bad JSON
                    // throws, is caught below, and leaves the message to LaunchMessageHandler.
                    ResponseMessage responseMessage = GsonHolder.GSON.fromJson(message.exts.body, ResponseMessage.class);
                    List<ChatMessage> msgList = GsonHolder.GSON.fromJson(responseMessage
                                    .body.get("msgList").getAsJsonArray(),
                            new TypeToken<List<ChatMessage>>() {
                            }.getType());
                    // An empty list also returns false. Otherwise the last message picks the
                    // session; with three messages, for example, it is index 2, and its chatType
                    // and receiver are used.
                    if (!msgList.isEmpty()) {
                        ChatMessage lastMsg = msgList.get(msgList.size() - 1);
                        context.startActivities(ChatRouter.buildIntents(context,
                                new ChatSessionMinimal(lastMsg.chatType, lastMsg.receiver)));
                        return true;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return false;
        }
    }


    private static class LaunchMessageHandler implements MessageHandler {
        @Override
        public boolean handle(Context context, AgooPushMessage message, int onInter) {
            // Fallback for any message with onInter 2, whatever its type: it opens the main
            // screen.
            if (onInter == 2) {
                Navigator.openMain(context);
                return true;
            }
            return false;
        }
    }

    /**
     * Returning true consumes the message and ends the dispatch loop.
     */
    private interface MessageHandler {
        boolean handle(Context context, AgooPushMessage message, int onInter);
    }
}
