/*
 * Defines a one-call Binder interface, isGuarded, in the usual AIDL shape. The service extends
 * GuardAidlStub and implements isGuarded. A client calls asInterface and gets the stub itself in
 * the same process, or a GuardAidlProxy otherwise. The proxy writes the interface token and sends
 * transaction 1; onTransact checks the token, calls isGuarded and replies with an exception header
 * then 1 or 0, which the proxy reads in that order. The descriptor string must be identical on
 * both sides.
 */
package com.lorvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GuardAidl extends IInterface{
    boolean isGuarded() throws RemoteException;

    abstract class GuardAidlStub extends Binder implements GuardAidl{

        public GuardAidlStub(){
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            this.attachInterface(this, "com.mhb.alarm.GuardAidl");
        }

        public static GuardAidl asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.mhb.alarm.GuardAidl");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof GuardAidl)) ? new GuardAidlProxy(iBinder) : (GuardAidl) queryLocalInterface;
        }

        public static GuardAidl getDefaultImpl(){
            return GuardAidlProxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface throws SecurityException if the caller's token does not
                    // match the descriptor.
                    data.enforceInterface("com.mhb.alarm.GuardAidl");
                    boolean isGuarded = this.isGuarded();
                    reply.writeNoException();
                    reply.writeInt(isGuarded ? 1 : 0);
                    return true;
                case IBinder.INTERFACE_TRANSACTION://1598968902
                    reply.writeString("com.mhb.alarm.GuardAidl");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class GuardAidlProxy implements GuardAidl {
            private IBinder remote;

            GuardAidlProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public static GuardAidl defaultImpl;
            @Override
            public boolean isGuarded() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken("com.mhb.alarm.GuardAidl");
                    // transact returns false when the remote side did not handle code 1. Only
                    // then, and only if a default implementation is set, is the call forwarded to
                    // it instead of reading the reply.
                    if (this.remote.transact(1, data, reply, 0) || GuardAidlStub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            result = true;
                        }
                        return result;
                    }
                    result = GuardAidlStub.getDefaultImpl().isGuarded();
                    return result;
                } finally {
                    // Both parcels are returned to the pool on every path, including when
                    // readException rethrows a remote error.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
