package cn.uc.android.library.easyipc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A keyed value carried across processes: a published message (key and content) or the result of
 * a remote call (no key). The content must be a value Parcel.writeValue accepts.
 */
public class IPCArgs implements Parcelable {

    private final String key;

    private final Object content;

    public IPCArgs(String key, Object content) {
        this.key = key;
        this.content = content;
    }

    protected IPCArgs(Parcel in) {
        key = in.readString();
        content = in.readValue(IPCArgs.class.getClassLoader());
    }

    public String getKey() {
        return key;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeValue(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCArgs> CREATOR = new Creator<IPCArgs>() {
        @Override
        public IPCArgs createFromParcel(Parcel in) {
            return new IPCArgs(in);
        }

        @Override
        public IPCArgs[] newArray(int size) {
            return new IPCArgs[size];
        }
    };
}
