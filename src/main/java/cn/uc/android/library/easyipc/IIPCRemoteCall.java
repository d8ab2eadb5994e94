/*
 * Carries three requests from a client to the service process over one binder: ipcCall sends an
 * IPCMethod and gets an IPCArgs back, ipcCallAsync sends an IPCMethod with no result, and
 * ipcSetCallback hands over an IIPCMessageCallback binder for messages. The Proxy writes the
 * interface token, a presence flag and the payload; Stub.onTransact reads them in that order,
 * calls the implementation and writes a no-exception header before any result. Both sides must use
 * the same DESCRIPTOR and numbering of codes.
 */
package cn.uc.android.library.easyipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a RemoteService: a method call answered with its result, a call whose
 * result is not awaited, and the callback that receives published messages. Written the way the
 * AIDL tool lays out a generated interface.
 */
public interface IIPCRemoteCall extends IInterface {

    IPCArgs ipcCall(IPCMethod ipcMethod) throws RemoteException;

    void ipcCallAsync(IPCMethod ipcMethod) throws RemoteException;

    void ipcSetCallback(IIPCMessageCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IIPCRemoteCall {

        private static final String DESCRIPTOR = "cn.uc.android.library.easyipc.IIPCRemoteCall";

        static final int TRANSACTION_ipcCall = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes are FIRST_CALL_TRANSACTION plus 0, 1 and 2; a Proxy and Stub that disagree on them
         * dispatch to the wrong method.
         */
        static final int TRANSACTION_ipcCallAsync = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_ipcSetCallback = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIPCRemoteCall asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIPCRemoteCall) {
                return (IIPCRemoteCall) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_ipcCall: {
                    data.enforceInterface(DESCRIPTOR);
                    IPCArgs result = ipcCall(readMethod(data));
                    // Must precede the result because Proxy.ipcCall calls readException first and
                    // then reads the flag and the IPCArgs.
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // IPCArgs.writeToParcel ignores flags, so the bytes are the same as with
                        // 0.
                        result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_ipcCallAsync:
                    data.enforceInterface(DESCRIPTOR);
                    ipcCallAsync(readMethod(data));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_ipcSetCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder written by the Proxy arrives as null and asInterface passes it
                    // on as null; a binder from another process becomes an IIPCMessageCallback
                    // proxy.
                    ipcSetCallback(IIPCMessageCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Mirror of Proxy.writeMethod after the token: 0 means a null IPCMethod, any other int
         * means its fields follow.
         */
        private static IPCMethod readMethod(Parcel data) {
            return data.readInt() != 0 ? IPCMethod.CREATOR.createFromParcel(data) : null;
        }

        private static class Proxy implements IIPCRemoteCall {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IPCArgs ipcCall(IPCMethod ipcMethod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    writeMethod(data, ipcMethod);
                    remote.transact(TRANSACTION_ipcCall, data, reply, 0);
                    reply.readException();
                    // Reads the flag and then the IPCArgs in the order Stub wrote them, so a null
                    // result from the service arrives as null.
                    return reply.readInt() != 0 ? IPCArgs.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void ipcCallAsync(IPCMethod ipcMethod) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    writeMethod(data, ipcMethod);
                    // Flags 0 makes this a two-way transaction: transact returns once the Stub has
                    // run ipcCallAsync and written a reply holding only the exception status.
                    remote.transact(TRANSACTION_ipcCallAsync, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void ipcSetCallback(IIPCMessageCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback travels as a binder object, giving the service a reference it
                    // can transact on later.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_ipcSetCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by ipcCall and ipcCallAsync so both write the token and null flag the way
             * readMethod reads them.
             */
            private static void writeMethod(Parcel data, IPCMethod ipcMethod) {
                data.writeInterfaceToken(DESCRIPTOR);
                if (ipcMethod != null) {
                    data.writeInt(1);
                    ipcMethod.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }
}
