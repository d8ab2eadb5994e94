/*
 * Extends the minimal session key with the stored data of one chat session in the same
 * chat_session table. summary and timestamp are not columns but still travel through the Parcel,
 * which writes the superclass key first and these fields after it. Sessions sort with the newest
 * timestamp first.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;

import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.JsonElement;
import com.weltezo.android.message.db.DatabaseTypeConverters;

/**
 * inheritSuperIndices keeps the indices declared on ChatSessionMinimal, whose chatType and
 * receiver fields this class inherits.
 */
@Entity(tableName = "chat_session", inheritSuperIndices = true)
public class ChatSession extends ChatSessionMinimal implements Comparable<ChatSession> {

    public String name;
    public String icon;
    public long expireTime;
    public int style;
    public int unreadMsgCount;
    public int flags;
    public JsonElement properties;
    /**
     * Room ignores summary and timestamp, so they hold only what is set after loading.
     */
    @Ignore
    public String summary = "";
    @Ignore
    public long timestamp;

    public ChatSession() {
    }

    @Ignore
    public ChatSession(int chatType, long receiver) {
        super(chatType, receiver);
    }

    @Ignore
    public ChatSession(int chatType, long receiver, String name) {
        super(chatType, receiver);
        this.name = name;
    }

    /**
     * The Parcel constructor calls super(in) before reading these fields, so both sides keep the
     * superclass fields first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.summary);
        dest.writeLong(this.expireTime);
        dest.writeInt(this.style);
        dest.writeInt(this.unreadMsgCount);
        dest.writeInt(this.flags);
        dest.writeString(DatabaseTypeConverters.toJson(this.properties));
        dest.writeLong(this.timestamp);
    }

    protected ChatSession(Parcel in) {
        super(in);
        this.name = in.readString();
        this.icon = in.readString();
        this.summary = in.readString();
        this.expireTime = in.readLong();
        this.style = in.readInt();
        this.unreadMsgCount = in.readInt();
        this.flags = in.readInt();
        this.properties = DatabaseTypeConverters.parseElement(in.readString());
        this.timestamp = in.readLong();
    }

    public static final Creator<ChatSession> CREATOR = new Creator<ChatSession>() {
        @Override
        public ChatSession createFromParcel(Parcel source) {
            return new ChatSession(source);
        }

        @Override
        public ChatSession[] newArray(int size) {
            return new ChatSession[size];
        }
    };

    /**
     * The arguments are reversed to sort newest first: with this.timestamp 200 and o.timestamp 100
     * the result is Long.compare(100, 200), which is negative, so this session comes before o.
     */
    @Override
    public int compareTo(ChatSession o) {
        return Long.compare(o.timestamp, timestamp);
    }
}
