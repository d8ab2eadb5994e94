package com.weltezo.android.message.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Body of syncMsg: the last seqId this device holds (0 for a full sync) and whether offline
 * messages are to be pulled. Crosses from the message service to the main process, hence
 * Parcelable.
 */
public class SyncMessageRequest implements Parcelable {
    public long seqId;
    public boolean needPull;

    public SyncMessageRequest(long seqId, boolean needPull) {
        this.seqId = seqId;
        this.needPull = needPull;
    }

    protected SyncMessageRequest(Parcel in) {
        this.seqId = in.readLong();
        this.needPull = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.seqId);
        dest.writeByte(this.needPull ? (byte) 1 : (byte) 0);
    }

    public static final Creator<SyncMessageRequest> CREATOR = new Creator<SyncMessageRequest>() {
        @Override
        public SyncMessageRequest createFromParcel(Parcel source) {
            return new SyncMessageRequest(source);
        }

        @Override
        public SyncMessageRequest[] newArray(int size) {
            return new SyncMessageRequest[size];
        }
    };
}
