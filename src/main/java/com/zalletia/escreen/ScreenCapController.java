/*
 * Binder interface for a screen-capture controller: callers set an integer capture mode, start and
 * stop capture, and ask whether it runs and for an integer status. ScreenCapStub.asInterface
 * returns the in-process Stub directly or wraps a binder from another process in ScreenCapProxy,
 * which marshals each call into a Parcel under a fixed transaction code and unpacks the reply. On
 * the service side onTransact checks the interface token, dispatches to the abstract methods and
 * writes an exception marker before any result. A default implementation, settable once, answers a
 * proxy call whose code the other end does not handle.
 */
package com.zalletia.escreen;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScreenCapController extends IInterface {

    void setCaptureMode(int mode) throws RemoteException;

    boolean isRunning() throws RemoteException;

    void start() throws RemoteException;

    void stop() throws RemoteException;

    int getStatus() throws RemoteException;

    /**
     * Returns false, 0 and a null binder and ignores the other calls.
     */
    public static class ScreenCapDefault implements ScreenCapController {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void setCaptureMode(int mode) {
        }

        @Override
        public int getStatus() {
            return 0;
        }
    }

    /**
     * Declared inside an interface, so the class is implicitly public and static; service code
     * subclasses it and implements the five methods.
     */
    abstract class ScreenCapStub extends Binder implements ScreenCapController {
        private static final String DESCRIPTOR = "com.zalletia.escreen.ScreenCapController";
        /**
         * Numbering differs from IHttpServer: here isRunning is 1 and getStatus is 5. Both
         * processes must use this same table, since the code alone selects the method.
         */
        static final int TRANSACTION_getStatus = 5;
        static final int TRANSACTION_isRunning = 1;
        static final int TRANSACTION_setCaptureMode = 4;
        static final int TRANSACTION_start = 2;
        static final int TRANSACTION_stop = 3;

        private static class ScreenCapProxy implements ScreenCapController {
            /**
             * One default for all proxies; null until setDefaultImpl succeeds.
             */
            public static ScreenCapController sDefaultImpl;
            private IBinder mRemote;

            ScreenCapProxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setCaptureMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The mode is sent as a plain int and passed unchanged to setCaptureMode on
                    // the service side.
                    _data.writeInt(mode);
                    // Flag 0 blocks until the service replies. A false result means the code was
                    // not handled; if a default is set it receives the same mode locally and the
                    // reply is not read.
                    if (!this.mRemote.transact(ScreenCapStub.TRANSACTION_setCaptureMode, _data, _reply, 0) && ScreenCapStub.getDefaultImpl() != null) {
                        ScreenCapStub.getDefaultImpl().setCaptureMode(mode);
                        return;
                    }
                    // Even a void call reads the reply, so an exception thrown in the service is
                    // rethrown to the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(ScreenCapStub.TRANSACTION_getStatus, _data, _reply, 0) && ScreenCapStub.getDefaultImpl() != null) {
                        _result = ScreenCapStub.getDefaultImpl().getStatus();
                        return _result;
                    }
                    _reply.readException();
                    // The status int is returned exactly as the service wrote it.
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(ScreenCapStub.TRANSACTION_isRunning, _data, _reply, 0) && ScreenCapStub.getDefaultImpl() != null) {
                        _result = ScreenCapStub.getDefaultImpl().isRunning();
                        return _result;
                    }
                    _reply.readException();
                    // Nonzero means running, mirroring the 1 or 0 written by onTransact.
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
            public void start() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(ScreenCapStub.TRANSACTION_start, _data, _reply, 0) && ScreenCapStub.getDefaultImpl() != null) {
                        ScreenCapStub.getDefaultImpl().start();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same pattern as start: only the token is written and no result is read.
                    if (!this.mRemote.transact(ScreenCapStub.TRANSACTION_stop, _data, _reply, 0) && ScreenCapStub.getDefaultImpl() != null) {
                        ScreenCapStub.getDefaultImpl().stop();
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
         * A null binder gives null. If this process hosts the Stub under DESCRIPTOR,
         * queryLocalInterface returns it and calls skip Parcels; otherwise each call creates a new
         * proxy.
         */
        public static ScreenCapController asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ScreenCapController)) {
                return new ScreenCapProxy(iBinder);
            }
            return (ScreenCapController) queryLocalInterface;
        }

        public static ScreenCapController getDefaultImpl() {
            return ScreenCapProxy.sDefaultImpl;
        }

        /**
         * Keeps the first non-null argument; null returns false, and any call once a default
         * exists throws IllegalStateException.
         */
        public static boolean setDefaultImpl(ScreenCapController screencapcontroller) {
            if (ScreenCapProxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (screencapcontroller == null) {
                return false;
            } else {
                ScreenCapProxy.sDefaultImpl = screencapcontroller;
                return true;
            }
        }

        /**
         * attachInterface records this object with DESCRIPTOR, which is what queryLocalInterface
         * matches in asInterface.
         */
        public ScreenCapStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_isRunning:
                    // enforceInterface throws SecurityException for a Parcel whose token is not
                    // DESCRIPTOR, so the method never runs for a mismatched caller.
                    data.enforceInterface(DESCRIPTOR);
                    boolean isRunning = isRunning();
                    reply.writeNoException();
                    reply.writeInt(isRunning ? 1 : 0);
                    return true;
                case TRANSACTION_start:
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setCaptureMode:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order the proxy wrote: the token, then one int.
                    setCaptureMode(data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int status = getStatus();
                    reply.writeNoException();
                    // The result follows writeNoException, the order the proxy's readException
                    // then readInt expects.
                    reply.writeInt(status);
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the descriptor query behind IBinder.getInterfaceDescriptor without
                    // checking a token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Other codes are left to Binder; when it returns false, the calling proxy may
                    // use the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
