/*
 * Binder callback contract for key events. The sender holds a Proxy and sends one-way
 * transactions, while the receiving side extends Stub, whose onTransact unpacks each parcel and
 * calls onKeyLine or onReaderExit. asInterface returns the local object when there is one, so
 * in-process callers skip parceling; otherwise it returns a Proxy. Both calls are one-way, so the
 * sender never waits for the receiver or learns its result, and Default gives empty bodies.
 */
package com.privarix.app.shizuku;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the key-event service pushes key lines and
 * reader-exit notices back to the app.
 */
public interface IKeyEventListener extends IInterface {

    /**
     * Written as the interface token on each call and checked by enforceInterface on receipt. Both
     * sides must use the same string, or incoming calls are rejected.
     */
    String DESCRIPTOR = "com.privarix.app.shizuku.IKeyEventListener";

    /** Delivers one key-event line. */
    void onKeyLine(String line) throws RemoteException;

    /** Reports that the reader stopped, with a code and a message. */
    void onReaderExit(int reason, String message) throws RemoteException;

    abstract class Stub extends Binder implements IKeyEventListener {
        /**
         * Transaction codes shared by Proxy and Stub. Changing only one side makes the other
         * dispatch to the wrong method, or fall through to super.onTransact.
         */
        static final int TRANSACTION_onKeyLine = 1;
        static final int TRANSACTION_onReaderExit = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Cast an incoming IBinder to [IKeyEventListener], proxying if remote. */
        public static IKeyEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A Stub created in this process registered itself under the descriptor, so the lookup
            // returns it and calls run directly without a parcel.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IKeyEventListener) {
                return (IKeyEventListener) iin;
            }
            return new IKeyEventListener.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user call codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION do not, so checking them would fail.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onKeyLine:
                    onKeyLine(data.readString());
                    return true;
                case TRANSACTION_onReaderExit:
                    // Fields are read in the order the Proxy wrote them: the int first, then the
                    // string.
                    onReaderExit(data.readInt(), data.readString());
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IKeyEventListener {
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
            public void onKeyLine(String line) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(line);
                    // FLAG_ONEWAY with a null reply returns at once, so an exception thrown in the
                    // receiver never reaches the caller.
                    mRemote.transact(TRANSACTION_onKeyLine, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onReaderExit(int reason, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reason);
                    _data.writeString(message);
                    mRemote.transact(TRANSACTION_onReaderExit, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /** No-op default implementation. */
    class Default implements IKeyEventListener {
        @Override
        public void onKeyLine(String line) throws RemoteException {
        }

        @Override
        public void onReaderExit(int reason, String message) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
