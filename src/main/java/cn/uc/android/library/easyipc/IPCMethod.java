/*
 * Packs interface name, method name and argument list into a Parcel and back. writeToParcel and
 * the Parcel constructor must keep the same order, string, string, list, because the reader relies
 * on position alone.
 */
package cn.uc.android.library.easyipc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of an interface method in another process: the interface's class name, the method name
 * and the arguments in order. Each argument must be a value Parcel.writeValue accepts.
 */
public class IPCMethod implements Parcelable {

    private final String interfaceName;

    private final String methodName;

    private final List<Object> args;

    public IPCMethod(String interfaceName, String methodName, List<Object> args) {
        this.interfaceName = interfaceName;
        this.methodName = methodName;
        // A null list becomes an empty one, so a locally built call never writes a null list.
        this.args = args != null ? args : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    protected IPCMethod(Parcel in) {
        interfaceName = in.readString();
        methodName = in.readString();
        // Arguments are rebuilt with this class's loader, which has to reach every Parcelable or
        // Serializable class passed as an argument.
        args = in.readArrayList(IPCMethod.class.getClassLoader());
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Object> getArgs() {
        return args;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(interfaceName);
        dest.writeString(methodName);
        dest.writeList(args);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IPCMethod> CREATOR = new Creator<IPCMethod>() {
        @Override
        public IPCMethod createFromParcel(Parcel in) {
            return new IPCMethod(in);
        }

        @Override
        public IPCMethod[] newArray(int size) {
            return new IPCMethod[size];
        }
    };
}
