/*
 * Carries one IPCArgs from the service process back to the client over Binder. Proxy writes the
 * interface token, a presence flag and the args into a Parcel and transacts; on the receiving side
 * Stub.onTransact reads them in the same order and calls ipcOnReceiveMessage. asInterface chooses
 * between the local object and a Proxy, so a caller in the same process skips the Parcel round
 * trip. Both sides must agree on DESCRIPTOR and the transaction code.
 */
package cn.uc.android.library.easyipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which a RemoteService hands published messages back to the process
 * that bound it. Written the way the AIDL tool lays out a generated interface.
 */
public interface IIPCMessageCallback extends IInterface {

    void ipcOnReceiveMessage(IPCArgs args) throws RemoteException;

    abstract class Stub extends Binder implements IIPCMessageCallback {

        /**
         * Written first by Proxy and checked by enforceInterface on the receiving side; a mismatch
         * makes the receiver throw SecurityException.
         */
        private static final String DESCRIPTOR = "cn.uc.android.library.easyipc.IIPCMessageCallback";

        static final int TRANSACTION_ipcOnReceiveMessage = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIPCMessageCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object registered by attachInterface only when obj
            // lives in this process; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIPCMessageCallback) {
                return (IIPCMessageCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_ipcOnReceiveMessage) {
                data.enforceInterface(DESCRIPTOR);
                // The int before the payload is the null marker Proxy writes: 0 means null,
                // anything else means an IPCArgs follows.
                IPCArgs args = data.readInt() != 0 ? IPCArgs.CREATOR.createFromParcel(data) : null;
                ipcOnReceiveMessage(args);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIPCMessageCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void ipcOnReceiveMessage(IPCArgs args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (args != null) {
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_ipcOnReceiveMessage, data, reply, 0);
                    // Rethrows here an exception the receiver reported; after writeNoException on
                    // the other side it returns normally.
                    reply.readException();
                } finally {
                    // Parcels come from a pool, so both are returned even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
