/*
 * Declares a Binder interface with ten methods plus the two classes that carry it across
 * processes. A caller gets an AidlTink from asInterface: inside the serving process that is the
 * Stub subclass itself, elsewhere it is a Proxy. Each Proxy method writes the interface token and
 * its arguments into a Parcel and calls transact with that method's code. On the serving side,
 * onTransact checks the token, reads the arguments in the same order, calls the abstract method
 * and writes a no-exception header followed by the result. When transact returns false and
 * Proxy.sDefaultImpl is set, the Proxy sends the call there instead.
 */
package com.lorvirio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import alarm.ui.ParcelableItem;

import java.util.List;
import java.util.Map;

public interface AidlTink extends IInterface {
    /**
     * config crosses as an int presence marker followed by WarnItem's own fields, so null is
     * allowed and arrives as null.
     */
    void applyTinkConfig(int group, int bookId, WarnItem config) throws RemoteException;

    void deleteTink(int key) throws RemoteException;

    /**
     * A null result is sent as a 0 marker and comes back to the caller as null.
     */
    ParcelableItem getTinkInfo(int index, String name) throws RemoteException;

    /**
     * The raw Map goes through Parcel.writeMap and is read back with readHashMap, so keys and
     * values must be types Parcel can write, and the caller always receives a HashMap.
     */
    Map getTinkMap() throws RemoteException;

    /**
     * The proxy rebuilds the reply with createStringArrayList, so the caller gets an ArrayList, or
     * null if the server returned null.
     */
    List<String> getTinkNames(int index) throws RemoteException;

    /**
     * The boolean crosses as an int, and the proxy treats any nonzero value as true.
     */
    boolean hasTink(String name) throws RemoteException;

    void putTink(String name, String path) throws RemoteException;

    void saveTinkInfo(int index, String name, ParcelableItem item) throws RemoteException;

    void setTinkStatus(int index, String name) throws RemoteException;

    void updateTink(String name, String path) throws RemoteException;

    /**
     * Server base class: a service subclasses Stub and implements the ten methods. The constructor
     * registers the instance under DESCRIPTOR, so queryLocalInterface finds it when the binder is
     * used inside the same process.
     */
    public abstract static class Stub extends Binder implements AidlTink {
        /**
         * Both sides must use this exact descriptor.
         */
        private static final String DESCRIPTOR = "com.mhb.alarm.AidlTink";
        /**
         * These codes are the contract with the other process, and renumbering breaks clients
         * built against the old values.
         */
        static final int TRANSACTION_applyTinkConfig = 10;
        /**
         * onTransact switches on the code alone, so no two methods may share a value. Stub and
         * Proxy must name the same constant for each method.
         */
        static final int TRANSACTION_deleteTink = 3;
        static final int TRANSACTION_getTinkInfo = 5;
        static final int TRANSACTION_getTinkMap = 2;
        static final int TRANSACTION_getTinkNames = 1;
        static final int TRANSACTION_hasTink = 8;
        static final int TRANSACTION_putTink = 7;
        static final int TRANSACTION_saveTinkInfo = 4;
        static final int TRANSACTION_setTinkStatus = 6;
        static final int TRANSACTION_updateTink = 9;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A local object is returned directly, so same-process
         * calls skip parceling entirely. Any other binder is wrapped in a new Proxy; the
         * descriptor is checked only later, by enforceInterface on the server, as each call
         * arrives.
         */
        public static AidlTink asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return localInterface != null && localInterface instanceof AidlTink ? (AidlTink) localInterface : new AidlTink.Stub.Proxy(binder);
        }

        /**
         * Returns null until something assigns Proxy.sDefaultImpl. While it is null, every proxy
         * call reads the remote reply, even when transact returned false.
         */
        public static AidlTink getDefaultImpl() {
            return AidlTink.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the system query for the descriptor, answered in the else
            // branch.
            if (code != INTERFACE_TRANSACTION) {
                int index;
                String name;
                boolean hasTink;
                List list;
                Map tinkMap;
                ParcelableItem tinkInfo;
                ParcelableItem parcelableItem;
                switch (code) {
                    // Codes outside 1 to 10 go to Binder's own handler, which returns false for
                    // codes it does not know; that false is what sends a Proxy to its default
                    // implementation.
                    default:
                        return super.onTransact(code, data, reply, flags);
                    case TRANSACTION_applyTinkConfig :
                        data.enforceInterface(DESCRIPTOR);
                        index = data.readInt();
                        int bookId = data.readInt();
                        WarnItem tinkConfig = null;
                        // An int marker precedes the Parcelable: 0 means the caller passed null,
                        // and any other value means WarnItem fields follow.
                        if (data.readInt() != 0) {
                            tinkConfig = WarnItem.CREATOR.createFromParcel(data);
                        }

                        this.applyTinkConfig(index, bookId, tinkConfig);
                        // writeNoException must come first in every reply, because the proxy's
                        // readException consumes that header before it reads any result.
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_updateTink :
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates the two readString calls left to right, so the first
                        // string the proxy wrote binds to name and the second to path.
                        this.updateTink(data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_hasTink :
                        data.enforceInterface(DESCRIPTOR);
                        hasTink = this.hasTink(data.readString());
                        reply.writeNoException();
                        reply.writeInt(hasTink ? 1 : 0);
                        return true;
                    case TRANSACTION_putTink :
                        data.enforceInterface(DESCRIPTOR);
                        this.putTink(data.readString(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_setTinkStatus :
                        data.enforceInterface(DESCRIPTOR);
                        this.setTinkStatus(data.readInt(), data.readString());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getTinkInfo :
                        data.enforceInterface(DESCRIPTOR);
                        tinkInfo = this.getTinkInfo(data.readInt(), data.readString());
                        reply.writeNoException();
                        // The 1/0 marker lets the proxy tell a null result apart from an item's
                        // fields.
                        if (tinkInfo != null) {
                            reply.writeInt(1);
                            tinkInfo.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                        } else {
                            reply.writeInt(0);
                        }

                        return true;
                    case TRANSACTION_saveTinkInfo :
                        data.enforceInterface(DESCRIPTOR);
                        index = data.readInt();
                        name = data.readString();
                        parcelableItem = null;
                        // The same presence marker as in applyTinkConfig, here for ParcelableItem.
                        if (data.readInt() != 0) {
                            parcelableItem = ParcelableItem.CREATOR.createFromParcel(data);
                        }

                        this.saveTinkInfo(index, name, parcelableItem);
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_deleteTink :
                        data.enforceInterface(DESCRIPTOR);
                        this.deleteTink(data.readInt());
                        reply.writeNoException();
                        return true;
                    case TRANSACTION_getTinkMap :
                        data.enforceInterface(DESCRIPTOR);
                        tinkMap = this.getTinkMap();
                        reply.writeNoException();
                        // The map is written as it is; the client picks its class loader when
                        // reading it back.
                        reply.writeMap(tinkMap);
                        return true;
                    case TRANSACTION_getTinkNames :
                        data.enforceInterface(DESCRIPTOR);
                        list = this.getTinkNames(data.readInt());
                        reply.writeNoException();
                        reply.writeStringList(list);
                        return true;
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client-side implementation for a binder in another process. Each method obtains two
         * parcels, writes the token and arguments, and calls transact with flags 0, which blocks
         * until the reply arrives. It then reads the reply and recycles both parcels in finally,
         * so they go back to the pool even when transact or readException throws.
         */
        private static class Proxy implements AidlTink {
            /**
             * Static, so one value is shared by every Proxy instance. When it is set, it receives
             * each call whose transact returns false.
             */
            public static AidlTink sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void applyTinkConfig(int group, int bookId, WarnItem tinkConfig) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(group);
                    data.writeInt(bookId);
                    if (tinkConfig != null) {
                        data.writeInt(1);
                        tinkConfig.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // readException rethrows an exception that the remote side reported.
                    if (!this.mRemote.transact(Stub.TRANSACTION_applyTinkConfig, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        // Reached only when the remote side did not handle the code and a default
                        // exists; the same arguments are passed through unchanged.
                        Stub.getDefaultImpl().applyTinkConfig(group, bookId, tinkConfig);
                    } else {
                        reply.readException();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy, so passing it on or comparing
                // binders refers to the service object.
                return this.mRemote;
            }

            @Override
            public void deleteTink(int key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(key);
                    // The same test as in applyTinkConfig, written the other way round: the reply
                    // is read when the remote handled the code or no default exists.
                    if (this.mRemote.transact(Stub.TRANSACTION_deleteTink, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().deleteTink(key);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelableItem getTinkInfo(int index, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(index);
                    data.writeString(name);
                    if (this.mRemote.transact(Stub.TRANSACTION_getTinkInfo, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        ParcelableItem parcelableItem = null;
                        // Mirrors the marker written by onTransact; only a nonzero marker means
                        // item fields follow.
                        if (reply.readInt() != 0) {
                            parcelableItem = ParcelableItem.CREATOR.createFromParcel(reply);
                        }
                        // The return value is fully read from the reply before the finally block
                        // recycles it.
                        return parcelableItem;
                    }
                    return Stub.getDefaultImpl().getTinkInfo(index, name);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Map getTinkMap() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_getTinkMap, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The proxy's class loader is used to instantiate any Parcelable or
                        // Serializable values stored in the map.
                        return reply.readHashMap(this.getClass().getClassLoader());
                    }
                    return Stub.getDefaultImpl().getTinkMap();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<String> getTinkNames(int index) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(index);
                    if (this.mRemote.transact(Stub.TRANSACTION_getTinkNames, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return reply.createStringArrayList();
                    }
                    return Stub.getDefaultImpl().getTinkNames(index);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasTink(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    if (!this.mRemote.transact(Stub.TRANSACTION_hasTink, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().hasTink(name);
                    }
                    reply.readException();
                    // Any nonzero int counts as true, matching the 1/0 that onTransact writes.
                    if (reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void putTink(String name, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(path);
                    if (this.mRemote.transact(Stub.TRANSACTION_putTink, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().putTink(name, path);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void saveTinkInfo(int index, String name, ParcelableItem parcelableItem) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(index);
                    data.writeString(name);
                    if (parcelableItem != null) {
                        data.writeInt(1);
                        // Arguments are written with flag 0, while onTransact writes return values
                        // with PARCELABLE_WRITE_RETURN_VALUE.
                        parcelableItem.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_saveTinkInfo, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().saveTinkInfo(index, name, parcelableItem);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setTinkStatus(int index, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(index);
                    data.writeString(name);
                    if (this.mRemote.transact(Stub.TRANSACTION_setTinkStatus, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().setTinkStatus(index, name);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateTink(String name, String path) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeString(path);
                    if (this.mRemote.transact(Stub.TRANSACTION_updateTink, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    Stub.getDefaultImpl().updateTink(name, path);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
