/*
 * Binder contract through which the app drives the key-event service. It covers starting and
 * stopping reading with a listener callback, querying state and uid, running keyed requests that
 * return a Bundle, and shutting the service down. A caller wraps the service binder with
 * Stub.asInterface and gets either the local object or a Proxy, which parcels each call, sends it
 * synchronously and unpacks the reply; the service side extends Stub, whose onTransact reverses
 * that. _Parcel adds a presence flag so a null Bundle survives the trip, and Default does nothing
 * and returns false, 0 or null where a value is due.
 */
package com.privarix.app.shizuku;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the key-event service: starting and stopping the key
 * reader, querying its state and uid, running requests, and shutting down.
 */
public interface IKeyEventService extends IInterface {

    /**
     * The token each Proxy call writes first and each Stub checks with enforceInterface. It must
     * be identical in both processes.
     */
    String DESCRIPTOR = "com.privarix.app.shizuku.IKeyEventService";

    /** Tears down the service. */
    void destroy() throws RemoteException;

    /** Executes a request and returns its result bundle, or null. */
    android.os.Bundle exec(String key, int callerUid) throws RemoteException;

    /** Asks the service to exit. */
    void exit() throws RemoteException;

    /** @return whether the reader is running. */
    boolean isReading() throws RemoteException;

    /** @return the uid of the service process. */
    int myUid() throws RemoteException;

    /** Starts reading key events, delivering them to {@code listener}. */
    boolean startReading(IKeyEventListener listener) throws RemoteException;

    /** Stops reading key events. */
    void stopReading() throws RemoteException;

    /** Helpers for reading and writing nullable typed objects in a parcel. */
    class _Parcel {
        /**
         * Writes 1 followed by the object, or just 0 for null, so the reader knows whether
         * anything follows.
         */
        private static <T extends Parcelable> void writeTypedObject(Parcel s, T v, int f) {
            if (v != null) {
                s.writeInt(1);
                v.writeToParcel(s, f);
            } else {
                s.writeInt(0);
            }
        }

        private static <T> T readTypedObject(Parcel s, Parcelable.Creator<T> c) {
            // A 0 flag means null, and no further data is read. Any other value means the creator
            // reads the object next.
            if (s.readInt() != 0) {
                return c.createFromParcel(s);
            }
            return null;
        }

        /** [writeTypedObject] for the generated Stub. */
        public static void writeBundle(Parcel s, android.os.Bundle b) {
            // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the Bundle as a return value
            // written into a reply.
            writeTypedObject(s, b, 1);
        }

        /** [readTypedObject] for the generated Stub. */
        public static Object readObject(Parcel s, Parcelable.Creator c) {
            // Untyped, so the caller must cast the result, as the Proxy does for exec.
            return readTypedObject(s, c);
        }
    }

    abstract class Stub extends Binder implements IKeyEventService {
        /**
         * A fixed code that is not an offset from FIRST_CALL_TRANSACTION like the rest. The Proxy
         * sends this same constant, so both ends agree.
         */
        static final int TRANSACTION_destroy = 16777115;
        /**
         * The other codes are offsets from FIRST_CALL_TRANSACTION, for example exit at base plus 1
         * and exec at base plus 6. Both processes must be built with the same values, or calls
         * reach the wrong method.
         */
        static final int TRANSACTION_exec = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_exit = FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startReading = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_stopReading = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isReading = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_myUid = FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Cast an incoming IBinder to [IKeyEventService], proxying if remote. */
        public static IKeyEventService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub has attached itself under DESCRIPTOR, so calls skip
            // parceling. Otherwise a Proxy forwards each call through the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IKeyEventService) {
                return (IKeyEventService) iin;
            }
            return new IKeyEventService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // System codes such as INTERFACE_TRANSACTION carry no token, so only the user call
            // range is checked. A wrong token makes enforceInterface throw.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_destroy:
                    destroy();
                    // writeNoException must come before any result, so that the Proxy's
                    // readException finds the status header first.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_exit:
                    exit();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startReading:
                    // Unwraps the listener binder into null if the caller sent none, the local
                    // listener, or a Proxy that calls back across processes.
                    boolean _result = startReading(IKeyEventListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false, and the Proxy reads
                    // them back as nonzero.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_stopReading:
                    stopReading();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isReading:
                    boolean _result_2 = isReading();
                    reply.writeNoException();
                    reply.writeInt(_result_2 ? 1 : 0);
                    return true;
                case TRANSACTION_myUid:
                    int _result_3 = myUid();
                    reply.writeNoException();
                    reply.writeInt(_result_3);
                    return true;
                case TRANSACTION_exec:
                    android.os.Bundle _result_4 =
                            exec(data.readString(), data.readInt());
                    reply.writeNoException();
                    // Written with a presence flag, so a null result reaches the caller as null.
                    _Parcel.writeBundle(reply, _result_4);
                    return true;
            }
            // Codes not listed fall back to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IKeyEventService {
            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void destroy() throws RemoteException {
                // Each Proxy call takes a data parcel and a reply parcel from the pool, and
                // recycles both in finally even if transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so the caller blocks until the service
                    // answers.
                    mRemote.transact(TRANSACTION_destroy, _data, _reply, 0);
                    // Reads the status header the Stub writes first, and throws if that header
                    // carries an exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.os.Bundle exec(String key, int callerUid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeInt(callerUid);
                    mRemote.transact(TRANSACTION_exec, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag in the reply yields null; otherwise Bundle.CREATOR rebuilds the
                    // Bundle.
                    return (android.os.Bundle) _Parcel.readObject(_reply, android.os.Bundle.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void exit() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_exit, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean startReading(IKeyEventListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the listener as a strong binder so the service can call it back. A
                    // null listener goes as a null binder.
                    _data.writeStrongInterface(listener);
                    mRemote.transact(TRANSACTION_startReading, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopReading() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopReading, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isReading() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isReading, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int myUid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_myUid, _data, _reply, 0);
                    _reply.readException();
                    // The uid comes from the service process, so it can differ from this app's own
                    // uid.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /** No-op default implementation. */
    class Default implements IKeyEventService {
        @Override
        public int myUid() throws RemoteException {
            return 0;
        }

        @Override
        public void stopReading() throws RemoteException {
        }

        @Override
        public boolean startReading(IKeyEventListener listener) throws RemoteException {
            // Reports that reading did not start, and the listener is never called.
            return false;
        }

        @Override
        public void destroy() throws RemoteException {
        }

        @Override
        public void exit() throws RemoteException {
        }

        @Override
        public android.os.Bundle exec(String key, int callerUid) throws RemoteException {
            return null;
        }

        @Override
        public boolean isReading() throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            // Returns null, since no binder backs this object.
            return null;
        }
    }
}
