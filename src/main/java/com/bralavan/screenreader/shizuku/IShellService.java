/*
 * A Binder interface for asking another process to run a command string with a timeout in
 * milliseconds and return a Bundle, or to tear itself down. The serving side extends Stub, whose
 * onTransact decodes each call from a Parcel. The calling side gets an IShellService from
 * asInterface, which is a Proxy that encodes the same fields in the same order and sends them.
 * Both sides must agree on the descriptor, the transaction codes and the field order, or reads go
 * out of step.
 */
package com.bralavan.screenreader.shizuku;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IShellService extends IInterface {
    /**
     * The Proxy writes this as the interface token and the Stub checks it with enforceInterface,
     * so both processes must use the same string.
     */
    String DESCRIPTOR = "com.bralavan.screenreader.shizuku.IShellService";

    /**
     * A null result is sent as the presence marker 0 and arrives at the caller as null.
     */
    Bundle exec(String cmd, int timeoutMs) throws RemoteException;

    void destroy() throws RemoteException;

    abstract class Stub extends Binder implements IShellService {
        /**
         * Both codes lie between FIRST_CALL_TRANSACTION (1) and LAST_CALL_TRANSACTION (16777215),
         * so onTransact checks the interface token for both.
         */
        static final int TRANSACTION_exec = 2;
        static final int TRANSACTION_destroy = 16777115;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface in the same process
         * find it.
         */
        public Stub() { attachInterface(this, DESCRIPTOR); }

        /**
         * Returns null for a null binder, the Stub itself when caller and service share a process
         * so no parceling happens, and otherwise a Proxy around the remote binder.
         */
        public static IShellService asInterface(IBinder b) {
            if (b == null) return null;
            IInterface iface = b.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IShellService) return (IShellService) iface;
            return new Proxy(b);
        }

        @Override public IBinder asBinder() { return this; }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // INTERFACE_TRANSACTION lies above LAST_CALL_TRANSACTION, so a descriptor query is
            // answered without a token check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION
                    && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_exec: {
                    // The string is read before the int, matching the Proxy's write order.
                    String cmd = data.readString();
                    int timeout = data.readInt();
                    Bundle r = exec(cmd, timeout);
                    // The no-exception header goes before the Bundle because the Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    _Parcel.writeObject(reply, r);
                    return true;
                }
                case TRANSACTION_destroy: {
                    destroy();
                    reply.writeNoException();
                    return true;
                }
                // Codes this interface does not define go to Binder's own handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IShellService {
            private IBinder mRemote;
            public Proxy(IBinder r) { mRemote = r; }
            @Override public IBinder asBinder() { return mRemote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }
            @Override public Bundle exec(String cmd, int timeout) throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // or readException throws.
                Parcel data = Parcel.obtain(); Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmd); data.writeInt(timeout);
                    mRemote.transact(TRANSACTION_exec, data, reply, 0);
                    // Rethrows on the caller's side any exception the serving side wrote in place
                    // of the no-exception header.
                    reply.readException();
                    return (Bundle) _Parcel.readObject(reply, Bundle.CREATOR);
                } finally { reply.recycle(); data.recycle(); }
            }
            @Override public void destroy() throws RemoteException {
                Parcel data = Parcel.obtain(); Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    reply.readException();
                } finally { reply.recycle(); data.recycle(); }
            }
        }
    }

    /**
     * A no-op implementation: exec returns null, destroy does nothing, and asBinder returns null.
     */
    class Default implements IShellService {
        @Override public IBinder asBinder() { return null; }
        @Override public Bundle exec(String cmd, int timeout) throws RemoteException { return null; }
        @Override public void destroy() throws RemoteException {}
    }

    /**
     * Nullable values are written as an int marker and then the value: a null Bundle writes just
     * 0, while a non-null one writes 1 and then its contents. The reader calls the creator only
     * when the marker is non-zero.
     */
    class _Parcel {
        private static <T extends Parcelable> void writeTypedObject(Parcel p, T v, int flags) {
            if (v != null) { p.writeInt(1); v.writeToParcel(p, flags); }
            else { p.writeInt(0); }
        }
        private static <T> T readTypedObject(Parcel p, Parcelable.Creator<T> c) {
            return p.readInt() != 0 ? c.createFromParcel(p) : null;
        }
        /**
         * Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, since the Bundle is written as a
         * call's return value.
         */
        public static void writeObject(Parcel p, Bundle v) { writeTypedObject(p, v, 1); }
        public static Object readObject(Parcel p, Parcelable.Creator c) {
            return readTypedObject(p, c);
        }
    }
}
