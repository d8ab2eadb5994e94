/*
 * Identifies a chat session by the pair of chatType and receiver, which forms the primary key of
 * chat_session and the whole basis of equality, hashing and isSame. It parcels as just those two
 * values, and ChatSession writes its own fields after them.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.Objects;

@Entity(tableName = "chat_session", primaryKeys = {"chatType", "receiver"})
public class ChatSessionMinimal implements Parcelable {

    public int chatType;
    public long receiver;

    public ChatSessionMinimal() {
    }

    @Ignore
    public ChatSessionMinimal(int chatType, long receiver) {
        this.chatType = chatType;
        this.receiver = receiver;
    }

    // Compares against a key given as raw values, so callers need not build an instance.
    public boolean isSame(int chatType, long target) {
        return this.chatType == chatType && this.receiver == target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.chatType);
        dest.writeLong(this.receiver);
    }

    protected ChatSessionMinimal(Parcel in) {
        this.chatType = in.readInt();
        this.receiver = in.readLong();
    }

    public static final Creator<ChatSessionMinimal> CREATOR = new Creator<ChatSessionMinimal>() {
        @Override
        public ChatSessionMinimal createFromParcel(Parcel source) {
            return new ChatSessionMinimal(source);
        }

        @Override
        public ChatSessionMinimal[] newArray(int size) {
            return new ChatSessionMinimal[size];
        }
    };

    // Casting chatType to long boxes both values as Long, and equal keys give equal hashes, as
    // equals requires.
    @Override
    public int hashCode() {
        return Objects.hash((long) chatType, receiver);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof accepts subclasses, so a ChatSession equals any ChatSessionMinimal or
        // ChatSession with the same key, whatever its other fields.
        if (!(obj instanceof ChatSessionMinimal)) {
            return false;
        }
        ChatSessionMinimal another = (ChatSessionMinimal) obj;
        return another.receiver == receiver && another.chatType == chatType;
    }
}
