/*
 * Binder interface for a single call, calculate, laid out as the usual AIDL Stub and Proxy pair.
 * Stub.asInterface hands a caller either the local object, when it is in the same process, or a
 * Proxy that marshals the eight arguments into a Parcel and transacts with the remote binder. On
 * the receiving side, onTransact unmarshals them in the same order and calls the concrete
 * calculate. The reply carries only the exception status, so changes the implementation makes to
 * the meters or results lists stay in the receiving process.
 */
package com.lorvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface RequestCalculateInterface extends IInterface {

    void calculate(int station, int meterId, int bookIndex, String note, List meters, int calculateFlag, List results, double threshold) throws RemoteException;

    abstract class Stub extends Binder implements RequestCalculateInterface {

        /**
         * Both sides must use this descriptor: it is the token written and enforced on every call
         * and the key for queryLocalInterface.
         */
        public static final String DESCRIPTOR = "com.mhb.alarm.RequestCalculateInterface";

        /**
         * The lowest code available to user calls.
         */
        static final int TRANSACTION_calculate = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it
            // in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static RequestCalculateInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the caller and the stub share a process, so calls
            // go direct without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof RequestCalculateInterface) {
                return (RequestCalculateInterface) iin;
            }
            return new Proxy(obj);
        }

        public static RequestCalculateInterface getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            if (code != TRANSACTION_calculate) {
                // INTERFACE_TRANSACTION is the platform's descriptor query and is answered with
                // the descriptor string.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString(descriptor);
                    return true;
                }
            } else {
                // The read order must mirror Proxy.calculate's write order exactly: station, meterId,
                // bookIndex, note, meters, calculateFlag, results, threshold.
                data.enforceInterface(descriptor);
                int station = data.readInt();
                int meterId = data.readInt();
                int bookIndex = data.readInt();
                String note = data.readString();
                // Lists are read with the stub class's class loader, so their elements must be
                // types that loader can unparcel.
                List meters = data.readArrayList(this.getClass().getClassLoader());
                int calculateFlag = data.readInt();
                List results = data.readArrayList(this.getClass().getClassLoader());
                double threshold = data.readDouble();
                this.calculate(station, meterId, bookIndex, note, meters, calculateFlag, results, threshold);
                reply.writeNoException();
                return true;
            }
        }

        private static class Proxy implements RequestCalculateInterface {

            /**
             * The fallback used when transact returns false; it stays null unless some code
             * assigns it.
             */
            public static RequestCalculateInterface defaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void calculate(int station, int meterId, int bookIndex, String note, List meters, int calculateFlag, List results, double threshold) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(station);
                    data.writeInt(meterId);
                    data.writeInt(bookIndex);
                    data.writeString(note);
                    data.writeList(meters);
                    data.writeInt(calculateFlag);
                    data.writeList(results);
                    data.writeDouble(threshold);
                    // Flags 0 makes the call synchronous, so it waits for the reply. If transact
                    // returns false and a default implementation exists, the call runs on that
                    // implementation locally instead.
                    if (!this.remote.transact(TRANSACTION_calculate, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().calculate(station, meterId, bookIndex, note, meters, calculateFlag, results, threshold);
                        return;
                    }
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled on every path, including after the fallback
                    // return.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
