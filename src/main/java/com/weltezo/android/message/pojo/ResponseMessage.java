/*
 * Holds a server reply or event as a Header and a raw JsonObject body that stays untyped until
 * getBodyAs converts it. The Header carries the command, request id, numeric code and message.
 * Both classes are Parcelable, and the body crosses the parcel as a JSON string through
 * DatabaseTypeConverters. Command names the server commands; RESP_SUFFIX lets IPCMessageService
 * tell replies from server-initiated events.
 */
package com.weltezo.android.message.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringDef;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weltezo.android.message.db.DatabaseTypeConverters;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ResponseMessage implements Parcelable {

    public Header header;
    public JsonObject body;//内容

    @StringDef({Command.FORCED_LOGOUT, Command.CHAT_SESSION_UPDATE_EVENT, Command.NEW_MSG_EVENT, Command.SYNC_MSG_RESP, Command.SEND_MSG_RESP, Command.QUERY_SESSION_RESP, Command.BIND_RESP})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {
        String BIND_RESP = "bindResp";
        String QUERY_SESSION_RESP = "querySessionResp";
        String SEND_MSG_RESP = "sendMsgResp";
        String SYNC_MSG_RESP = "syncMsgResp";
        String NEW_MSG_EVENT = "newMsgEvent";
        String CHAT_SESSION_UPDATE_EVENT = "sessionUpdateEvent";
        String FORCED_LOGOUT = "logoutEvent";

        // RESP_SUFFIX is a marker, not a command. Any cmd ending with it, such as "bindResp" or
        // "querySessionResp", is routed as a reply by IPCMessageService, while "newMsgEvent" is
        // not.
        String RESP_SUFFIX = "Resp";
    }

    public static class Header implements Parcelable {

        public String cmd;//命令
        public String id;
        public int code;//错误码
        public String msg;//错误信息

        public Header(String cmd, String id, int code, String msg) {
            this.cmd = cmd;
            this.id = id;
            this.code = code;
            this.msg = msg;
        }

        /**
         * This constructor leaves cmd and msg null, so a parcel round trip writes and reads them
         * back as null strings.
         */
        public Header(String id, int code) {
            this.id = id;
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order cmd, id, code, msg must match the read order in Header(Parcel).
            // Changing one side alone shifts every later field, so code would be read from a
            // string slot.
            dest.writeString(this.cmd);
            dest.writeString(this.id);
            dest.writeInt(this.code);
            dest.writeString(this.msg);
        }

        /**
         * This no-arg constructor lets Gson instantiate a Header while parsing and then fill its
         * fields from the JSON.
         */
        public Header() {
        }

        protected Header(Parcel in) {
            this.cmd = in.readString();
            this.id = in.readString();
            this.code = in.readInt();
            this.msg = in.readString();
        }

        public static final Creator<Header> CREATOR = new Creator<Header>() {
            @Override
            public Header createFromParcel(Parcel source) {
                return new Header(source);
            }

            @Override
            public Header[] newArray(int size) {
                return new Header[size];
            }
        };

        @Override
        public String toString() {
            return "Header{" +
                    "cmd='" + cmd + '\'' +
                    ", id='" + id + '\'' +
                    ", code=" + code +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }

    public ResponseMessage(String cmd, String msgId, int code, String msg) {
        this.header = new Header(cmd, msgId, code, msg);
    }

    public ResponseMessage(String msgId, int code) {
        this.header = new Header(msgId, code);
    }

    /**
     * A new Gson is built on each call, and a null body returns null instead of throwing. Fields
     * missing from the JSON keep Java defaults, so an absent int reads as 0.
     */
    public <T> T getBodyAs(Class<T> type) {
        return this.body == null ? null : new Gson().fromJson(this.body, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The body travels as a JSON string through DatabaseTypeConverters and is rebuilt on read. Header and body
     * must be read back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.header, flags);
        dest.writeString(DatabaseTypeConverters.toJson(this.body));
    }

    /**
     * IPCMessageService parses replies with Gson.fromJson(…, ResponseMessage.class), which uses
     * this constructor and then sets header and body from the JSON.
     */
    public ResponseMessage() {
    }

    protected ResponseMessage(Parcel in) {
        // Passing Header's class loader lets the nested Parcelable be resolved when the parcel is
        // unpacked.
        this.header = in.readParcelable(Header.class.getClassLoader());
        this.body = DatabaseTypeConverters.parseObject(in.readString());
    }

    public static final Creator<ResponseMessage> CREATOR = new Creator<ResponseMessage>() {
        @Override
        public ResponseMessage createFromParcel(Parcel source) {
            return new ResponseMessage(source);
        }

        @Override
        public ResponseMessage[] newArray(int size) {
            return new ResponseMessage[size];
        }
    };
}
