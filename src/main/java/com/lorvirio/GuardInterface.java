/*
 * Defines a binder interface for reading and setting one active flag, together with the stub and
 * proxy that carry those two calls between processes. asInterface turns an IBinder into the
 * interface: an in-process stub is returned as it is, and anything else is wrapped in a proxy. The
 * proxy writes the descriptor token and the arguments into a Parcel and sends it with transact.
 * The stub's onTransact checks the token, calls the local implementation, and writes a
 * no-exception header before any result. When transact returns false and a default implementation
 * exists, the proxy passes the call to that implementation instead.
 */
package com.lorvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GuardInterface extends IInterface {
    boolean isActive() throws RemoteException;
    void setActive(boolean shutdown) throws RemoteException;
    abstract class GuardStub extends Binder implements GuardInterface {
        /**
         * The descriptor is written as the interface token of every outgoing Parcel and is also
         * the key for queryLocalInterface, so the proxy and the stub must use exactly the same
         * string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.mhb.alarm.Main_GuardAidlInterface";
        /**
         * setActive takes the first call code and isActive the next one; the proxy and onTransact
         * both switch on these constants, so the two values must stay distinct.
         */
        static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setActive = IBinder.FIRST_CALL_TRANSACTION;

        public GuardStub() {
            // Registering this stub under the descriptor is what lets queryLocalInterface in
            // asInterface find it and skip parceling for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        public static GuardInterface getDefaultImpl() {
            // Returns the proxy's static fallback, which stays null until something assigns
            // GuardProxy.defaultImpl.
            return GuardProxy.defaultImpl;
        }
        public static GuardInterface asInterface(IBinder binder) {
            // A null binder yields null; a local object implementing the interface is returned
            // directly; any other binder gets a new proxy on every call.
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof GuardInterface)
                return (GuardInterface)iin;
            return new GuardProxy(binder);
        }
        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class GuardProxy implements GuardInterface {
            public static GuardInterface defaultImpl;
            private IBinder remote;
            GuardProxy(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public boolean isActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean isActive = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the code was not handled, and only then is the
                    // call redirected, provided a default implementation exists; otherwise the
                    // reply is read normally.
                    if (!remote.transact(TRANSACTION_isActive, data, reply, 0) && GuardStub.getDefaultImpl() != null) {
                        return GuardStub.getDefaultImpl().isActive();
                    }
                    // readException rethrows any exception reported by the remote side, and it
                    // must run before readInt because the stub writes the no-exception header
                    // ahead of the result.
                    reply.readException();
                    isActive = reply.readInt() != 0;
                } finally {
                    // Both Parcels are recycled on every path, including the early return through
                    // the default implementation.
                    reply.recycle();
                    data.recycle();
                }
                return isActive;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
            @Override
            public void setActive(boolean shutdown) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean travels as 1 or 0, which matches readInt() != 0 in onTransact.
                    data.writeInt(shutdown ? 1 : 0);
                    if (!remote.transact(TRANSACTION_setActive, data, reply, 0) && GuardStub.getDefaultImpl() != null) {
                        GuardStub.getDefaultImpl().setActive(shutdown);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is answered with the descriptor so a remote caller can ask
                // which interface this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setActive:
                    // enforceInterface checks that the incoming token equals the descriptor before
                    // the argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    setActive(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isActive:
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isActive();
                    reply.writeNoException();
                    // The result int follows the no-exception header, in the same order the proxy
                    // reads them.
                    reply.writeInt(result ? 1 : 0);
                    return true;
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
