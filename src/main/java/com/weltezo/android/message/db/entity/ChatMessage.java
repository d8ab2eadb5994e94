/*
 * Models one chat message as a Room row in chat_message that can also be passed between Android
 * components as a Parcelable. The body is kept as a raw Gson JsonElement, which is what gets
 * stored and parcelled. Next to it sits a cached typed Content object that parseMsgContent builds
 * according to msgType. setMsgContentAs fills both forms and msgType together, while
 * getMsgContentAs rebuilds the cache lazily when only the JSON is present, as after unparcelling.
 * A separate JsonObject holds optional extra values addressed by typed keys, and equality and
 * hashing rest on clientMsgId alone.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.weltezo.android.common.gson.ExcludeField;
import com.weltezo.android.message.db.DatabaseTypeConverters;
import com.draratro.android.log.AppLogger;

/**
 * clientMsgId is unique per row, and so is the triple of chatType, receiver and serverMsgId, so a
 * server id may repeat only across different chats; the sender and state index is not unique.
 */
@Entity(tableName = "chat_message", indices = {
        @Index(value = "clientMsgId", unique = true),
        @Index(value = {"chatType", "receiver", "serverMsgId"}, unique = true),
        @Index(value = {"sender", "state"}),
})
public class ChatMessage implements Parcelable {

    // Pairs a member name in extendedContent with the class Gson reads it back as, so get and set
    // calls for one key agree on the type; ERROR_MESSAGE, for example, reads the member named
    // errorMsg as a String.
    public static class ExtendedContentKey<T> {
        public final String key;
        public final Class<T> cls;

        public ExtendedContentKey(String key, Class<T> cls) {
            this.key = key;
            this.cls = cls;
        }
    }

    public static final ExtendedContentKey<String> ERROR_MESSAGE = new ExtendedContentKey<>("errorMsg", String.class);

    @PrimaryKey(autoGenerate = true)
    public long id;
    public int chatType;
    // Must stay non-null because hashCode and equals call methods on it; a new message starts with
    // the empty string.
    @NonNull
    public String clientMsgId = "";
    // Gson reads and writes this under the JSON name msgId.
    @ExcludeField
    @SerializedName("msgId")
    public long serverMsgId;
    public long sender;
    public long receiver;
    public int msgType;
    @ExcludeField
    public int state;
    public int flags;
    // Gson maps this to the JSON name createTime.
    @SerializedName("createTime")
    public long timestamp;
    private JsonElement msgContent;
    private JsonObject extendedContent;

    public ChatMessage() {
    }

    // Parses at once using the current msgType, so msgType must already hold the right value; if
    // it changes later, the cached object keeps the class chosen here.
    public void setMsgContent(JsonElement msgContent) {
        this.msgContent = msgContent;
        parseMsgContent();
    }

    public JsonElement getMsgContent() {
        return msgContent;
    }

    // Cached typed body: Room ignores it, it is not parcelled, and it is rebuilt from msgContent
    // on demand.
    @Ignore
    @ExcludeField
    private Object msgContentObject;

    // Keeps all three body fields consistent by caching the object, turning it into a JSON tree
    // with Gson and taking msgType from the content, so a TextContent sets msgType to 1.
    public <T extends Content> void setMsgContentAs(T msgContentObject) {
        this.msgContentObject = msgContentObject;
        this.msgContent = new Gson().toJsonTree(msgContentObject);
        this.msgType = msgContentObject.getMessageType();
    }

    // The cast is unchecked, so the caller must ask for the class that matches msgType or its
    // assignment fails with ClassCastException.
    @NonNull
    public <T extends Content> T getMsgContentAs() {
        // A message without a body cannot give a typed view, so this fails fast instead of
        // returning an empty object.
        if (msgContent == null) {
            throw new IllegalStateException("msgContent is null");
        }
        if (msgContentObject == null) {
            parseMsgContent();
        }
        // Parsing can still leave null, as when msgContent is a JSON null, which Gson turns into
        // null; this fallback then has an empty summary, unlike the fallback-text UnknownContent
        // from parseMsgContent.
        if (msgContentObject == null) {
            msgContentObject = new UnknownContent("");
        }
        //noinspection unchecked
        return (T) msgContentObject;
    }

    // msgType 1 and 100 both read as TextContent, 4 as VoiceContent and 5 as ImageContent; any
    // other value logs a warning and caches an UnknownContent with no message.
    private void parseMsgContent() {
        switch (msgType) {
            case 1:
            case 100:
                msgContentObject = new Gson().fromJson(msgContent, TextContent.class);
                break;
            case 4:
                msgContentObject = new Gson().fromJson(msgContent, VoiceContent.class);
                break;
            case 5:
                msgContentObject = new Gson().fromJson(msgContent, ImageContent.class);
                break;
            default:
                AppLogger.warn("invalid msg type: %d", msgType);
                msgContentObject = new UnknownContent();
        }
    }

    public void setExtendedContent(JsonObject extendedContent) {
        this.extendedContent = extendedContent;
    }

    public JsonObject getExtendedContent() {
        return extendedContent;
    }

    // Returns null when there is no extended object or no member under the key; otherwise Gson
    // converts the member to the key's class.
    public <T> T getExtendedContentMember(ExtendedContentKey<T> key) {
        if (extendedContent != null) {
            JsonElement member = extendedContent.get(key.key);
            if (member != null) {
                return new Gson().fromJson(member, key.cls);
            }
        }
        return null;
    }

    // Creates the extended object on first use; adding under an existing name replaces the old
    // member.
    public <T> void setExtendedContentMember(ExtendedContentKey<T> key, T value) {
        if (extendedContent == null) {
            extendedContent = new JsonObject();
        }
        extendedContent.add(key.key, new Gson().toJsonTree(value));
    }

    public <T> void clearExtendedContentMember(ExtendedContentKey<T> key) {
        if (extendedContent != null) {
            extendedContent.remove(key.key);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Field order must match the Parcel constructor exactly, since Parcel data is read back by
    // position; the two JSON fields travel as strings made by DatabaseTypeConverters.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeInt(this.chatType);
        dest.writeString(this.clientMsgId);
        dest.writeLong(this.serverMsgId);
        dest.writeLong(this.sender);
        dest.writeLong(this.receiver);
        dest.writeInt(this.msgType);
        dest.writeString(DatabaseTypeConverters.toJson(this.msgContent));
        dest.writeInt(this.state);
        dest.writeInt(this.flags);
        dest.writeLong(this.timestamp);
        dest.writeString(DatabaseTypeConverters.toJson(this.extendedContent));
    }

    // Assigns msgContent without parsing, leaving msgContentObject empty until getMsgContentAs
    // fills it.
    protected ChatMessage(Parcel in) {
        this.id = in.readLong();
        this.chatType = in.readInt();
        this.clientMsgId = in.readString();
        this.serverMsgId = in.readLong();
        this.sender = in.readLong();
        this.receiver = in.readLong();
        this.msgType = in.readInt();
        this.msgContent = DatabaseTypeConverters.parseElement(in.readString());
        this.state = in.readInt();
        this.flags = in.readInt();
        this.timestamp = in.readLong();
        this.extendedContent = DatabaseTypeConverters.parseObject(in.readString());
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", chatType=" + chatType +
                ", clientMsgId='" + clientMsgId + '\'' +
                ", serverMsgId=" + serverMsgId +
                ", sender=" + sender +
                ", receiver=" + receiver +
                ", msgType=" + msgType +
                ", msgContent=" + msgContent +
                ", state=" + state +
                ", flags=" + flags +
                ", timestamp=" + timestamp +
                ", extendedContent=" + extendedContent +
                '}';
    }

    // Uses only clientMsgId, matching equals, so two instances with the same client id hash alike
    // even if other fields differ.
    @Override
    public int hashCode() {
        return clientMsgId.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ChatMessage)) {
            return false;
        }
        return clientMsgId.equals(((ChatMessage) obj).clientMsgId);
    }

    public interface Content {
        int getMessageType();

        String getSummary();
    }

    public static class TextContent implements Content {
        public final String text;

        public TextContent(String text) {
            this.text = text;
        }

        @Override
        public String getSummary() {
            return text;
        }

        @Override
        public int getMessageType() {
            return 1;
        }
    }

    // Its type 9999 is not a value parseMsgContent maps, so storing it and parsing again yields
    // another UnknownContent.
    public static class UnknownContent implements Content {

        private String mMessage;

        public UnknownContent(String s) {
            this.mMessage = s;
        }

        public UnknownContent() {
        }

        @Override
        public String getSummary() {
            // A null message, from the no-argument constructor, gives the fixed fallback text; an
            // empty string is returned as is.
            return mMessage != null ? mMessage : "版本太低，升级新版查看此信息。";
        }

        @Override
        public int getMessageType() {
            return 9999;
        }
    }

    // url and size can be changed after construction, while duration and recgText stay fixed.
    public static class VoiceContent implements Content {
        public String url;
        public long size;
        public final long duration;
        public final String recgText;
        @ExcludeField
        public String localFilePath;

        public VoiceContent(String url, long size, long duration, String recgText, String localFilePath) {
            this.url = url;
            this.size = size;
            this.duration = duration;
            this.recgText = recgText;
            this.localFilePath = localFilePath;
        }

        @Override
        public String getSummary() {
            return "[语音]";
        }

        @Override
        public int getMessageType() {
            return 4;
        }
    }

    // Its Parcel carries all five fields, localFilePath included, in the order the Parcel
    // constructor reads them back.
    public static class ImageContent implements Parcelable, Content {
        public String url;
        public final long size;
        public final int width;
        public final int height;
        @ExcludeField
        public String localFilePath;

        public ImageContent(String url, long size, int width, int height, String localFilePath) {
            this.url = url;
            this.size = size;
            this.width = width;
            this.height = height;
            this.localFilePath = localFilePath;
        }

        @Override
        public String getSummary() {
            return "[图片]";
        }

        @Override
        public int getMessageType() {
            return 5;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.url);
            dest.writeLong(this.size);
            dest.writeInt(this.width);
            dest.writeInt(this.height);
            dest.writeString(this.localFilePath);
        }

        protected ImageContent(Parcel in) {
            this.url = in.readString();
            this.size = in.readLong();
            this.width = in.readInt();
            this.height = in.readInt();
            this.localFilePath = in.readString();
        }

        public static final Creator<ImageContent> CREATOR = new Creator<ImageContent>() {
            @Override
            public ImageContent createFromParcel(Parcel source) {
                return new ImageContent(source);
            }

            @Override
            public ImageContent[] newArray(int size) {
                return new ImageContent[size];
            }
        };
    }
}
