/*
 * Models a push payload parsed from JSON, with top-level title, text, sound and badge plus an Exts
 * block holding id, type, body, link, template id and a showNotif flag. fromPushIntent reads the
 * "body" string extra and parses it through the shared Gson instance, returning null when parsing
 * throws. isNormal and isChat classify a parsed message by exts.type, and both return false for a
 * null message or missing exts.
 */
package com.weltezo.android.message.pojo;

import android.content.Intent;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.draratro.android.log.AppLogger;
import com.draratro.android.utils.GsonHolder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AgooPushMessage {
    public String title;
    public String text;
    public String sound;
    public String badge;
    public Exts exts;

    public static boolean isNormal(AgooPushMessage message) {
        return message != null && message.exts != null && message.exts.type == Type.NORMAL;
    }

    public static boolean isChat(AgooPushMessage message) {
        return message != null && message.exts != null && message.exts.type == Type.CHAT_MESSAGE;
    }

    public static class Exts {
        public String id;
        public int type;
        public String body;
        public String link;
        public String templateId;
        /**
         * Gson builds Exts through its no-arg constructor, so this initializer applies and
         * showNotif stays 1 when the JSON omits the field.
         */
        public int showNotif = 1;

        @Override
        public String toString() {
            return "Exts{" +
                    "id='" + id + '\'' +
                    ", type='" + type + '\'' +
                    ", body=" + body +
                    ", link=" + link +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "AgooPushMessage{" +
                "title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", sound='" + sound + '\'' +
                ", badge='" + badge + '\'' +
                ", exts=" + exts +
                '}';
    }

    @IntDef({Type.CHAT_MESSAGE, Type.NORMAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int CHAT_MESSAGE = 1;
        int NORMAL = 2;
    }

    @IntDef({Action.RECEIVED, Action.CLICKED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
        /**
         * 收到消息
         */
        int RECEIVED = 1;

        /**
         * 点击通知打开页面
         */
        int CLICKED = 2;
    }

    /**
     * Gson returns null for null input and throws on malformed JSON; the exception propagates to
     * the caller here.
     */
    public static AgooPushMessage from(String jsonData) {
        return GsonHolder.GSON.fromJson(jsonData, AgooPushMessage.class);
    }

    @Nullable
    public static AgooPushMessage fromPushIntent(Intent intent) {
        // A missing extra gives null, and from(null) returns null, so the method yields null
        // without ever reaching the catch block.
        String json = intent.getStringExtra("body");
        AgooPushMessage message = null;
        try {
            AppLogger.debug(">>>>>> push message: %s", json);
            message = from(json);
        } catch (Throwable e) {
            AppLogger.error("failed to parse AgooPushMessage: %s", json);
            e.printStackTrace();
        }
        return message;
    }
}
