/*
 * Binder interface for an HTTP server that reports its port and running state, takes a root
 * directory and can be started. Callers turn an IBinder into an IHttpServer with Stub.asInterface,
 * which gives the local object when the service lives in the same process and a proxy otherwise.
 * The proxy writes the interface token and arguments into a Parcel, sends them under a numbered
 * transaction and reads back an exception marker and result. On the service side Stub.onTransact
 * checks the token, calls the matching abstract method and writes the reply. A default
 * implementation, set once, can answer when a transaction is not handled.
 */
package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHttpServer extends IInterface {

    int getPort() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void setRootDir(String rootDir) throws RemoteException;

    void start() throws RemoteException;

    /**
     * Returns 0, false and a null binder and ignores the other calls.
     */
    public static class Default implements IHttpServer {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int getPort() {
            return 0;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void setRootDir(String rootDir) {
        }

        @Override
        public void start() {
        }
    }

    /**
     * Service code extends this class and supplies the four methods; the constructor attaches this
     * object under DESCRIPTOR so queryLocalInterface can find it in-process.
     */
    public abstract static class Stub extends Binder implements IHttpServer {
        private static final String DESCRIPTOR = "com.zalletia.belnenex.IHttpServer";
        /**
         * The proxy and onTransact both switch on these numbers, so both ends of a connection need
         * the same table; 1 equals IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_getPort = 4;
        static final int TRANSACTION_isRunning = 3;
        static final int TRANSACTION_setRootDir = 1;
        static final int TRANSACTION_start = 2;

        private static class HttpServerProxy implements IHttpServer {
            /**
             * Shared by every proxy and set only through setDefaultImpl.
             */
            public static IHttpServer sDefaultImpl;
            private IBinder mRemote;

            HttpServerProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int getPort() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous. transact returns false when the code was
                    // not handled; only then, and only if a default is set, the default answers
                    // instead of the reply Parcel.
                    if (!this.mRemote.transact(TRANSACTION_getPort, _data, _reply, 0) && IHttpServer.Stub.getDefaultImpl() != null) {
                        _result = IHttpServer.Stub.getDefaultImpl().getPort();
                        return _result;
                    }
                    // readException rethrows an exception the service wrote into the reply, so a
                    // service-side failure surfaces here before the int is read.
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    // Both Parcels come from a pool and go back in finally, even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_isRunning, _data, _reply, 0) && IHttpServer.Stub.getDefaultImpl() != null) {
                        _result = IHttpServer.Stub.getDefaultImpl().isRunning();
                        return _result;
                    }
                    _reply.readException();
                    // Booleans travel as ints: any nonzero value reads as true, matching the 1 or
                    // 0 that onTransact writes.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRootDir(String rootDir) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null rootDir is written as a null string and read back as null by
                    // onTransact.
                    _data.writeString(rootDir);
                    if (!this.mRemote.transact(TRANSACTION_setRootDir, _data, _reply, 0) && IHttpServer.Stub.getDefaultImpl() != null) {
                        IHttpServer.Stub.getDefaultImpl().setRootDir(rootDir);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_start, _data, _reply, 0) && IHttpServer.Stub.getDefaultImpl() != null) {
                        IHttpServer.Stub.getDefaultImpl().start();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder. queryLocalInterface finds the Stub only in the same
         * process, where calls then skip Parcels entirely; otherwise a new proxy wraps the binder.
         */
        public static IHttpServer asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IHttpServer)) {
                return new HttpServerProxy(iBinder);
            }
            return (IHttpServer) queryLocalInterface;
        }

        public static IHttpServer getDefaultImpl() {
            return HttpServerProxy.sDefaultImpl;
        }

        /**
         * Keeps the first non-null argument; null returns false without setting anything, and a
         * call once a default exists throws IllegalStateException.
         */
        public static boolean setDefaultImpl(IHttpServer iHttpServer) {
            if (HttpServerProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iHttpServer == null) {
                return false;
            } else {
                HttpServerProxy.sDefaultImpl = iHttpServer;
                return true;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_setRootDir:
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    setRootDir(data.readString());
                    // writeNoException comes first so the proxy's readException passes before any
                    // result is read.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isRunning:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isRunning = isRunning();
                    reply.writeNoException();
                    reply.writeInt(isRunning ? 1 : 0);
                    return true;
                case TRANSACTION_getPort:
                    data.enforceInterface(DESCRIPTOR);
                    int port = getPort();
                    reply.writeNoException();
                    reply.writeInt(port);
                    return true;
                // Answers descriptor queries without a token check.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes go to Binder's own handling; a false result lets the calling
                    // proxy try the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
