package com.weltezo.android.message.router;

import android.content.Context;
import android.content.Intent;

import com.draratro.android.MainActivity;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.view.ChatActivity;

/**
 * Routes into a chat session from outside the app (notification, push) and keeps the foreground
 * state the main process reports, so the message service can skip notifications for the open chat.
 */
public class ChatRouter {
    private static volatile boolean appInForeground;

    public static void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    public static boolean isAppInForeground(Context context) {
        return appInForeground;
    }

    /**
     * The main screen below the chat, so Back from the chat lands in the app.
     */
    public static Intent[] buildIntents(Context context, ChatSessionMinimal session) {
        Intent main = new Intent(context, MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chat = new Intent(context, ChatActivity.class);
        chat.putExtra(ChatActivity.EXTRA_CHAT_SESSION, session);
        return new Intent[]{main, chat};
    }
}
