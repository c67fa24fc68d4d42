/*
 * Defines a Binder interface through which a client, in this process or another, can add, remove,
 * arm and mark lock entries and control a delayed relock alarm. Stub is the receiving side. A
 * service subclasses it, and onTransact decodes each incoming call by its transaction code and
 * dispatches it to the abstract methods. Proxy is the calling side. Each of its methods writes the
 * interface token and the arguments into a parcel, transacts with the remote binder and rethrows
 * any exception found in the reply. Both sides must agree on the descriptor string, the
 * transaction codes and the order in which arguments are written and read.
 */
package com.veltanor.facebooklock.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LockService extends IInterface {
    void addLockEntry(final String packageName) throws RemoteException;

    void removeLockEntry(final String packageName) throws RemoteException;

    void activateEntry(final String packageName) throws RemoteException;

    void markEntryShown() throws RemoteException;

    void destroyDelayAlarm() throws RemoteException;

    void openDelayAlarm(final int delayMillis) throws RemoteException;

    void changeLockDelayAlarm(final int delayMillis) throws RemoteException;

    public abstract static class Stub extends Binder implements LockService {
        /**
         * Interface token written by every proxy call and checked by onTransact. attachInterface
         * also registers it, so asInterface can find an implementation in the same process.
         */
        private static final String DESCRIPTOR = "com.veltanor.facebooklock.service.ILockService";
        /**
         * Transaction codes must stay equal on both sides, because onTransact's switch and the
         * proxy methods use the same constants to choose the method.
         */
        static final int TRANSACTION_addLockEntry = 1;
        static final int TRANSACTION_removeLockEntry = 2;
        static final int TRANSACTION_activateEntry = 3;
        static final int TRANSACTION_markEntryShown = 4;
        static final int TRANSACTION_destroyDelayAlarm = 5;
        static final int TRANSACTION_openDelayAlarm = 6;
        static final int TRANSACTION_changeLockDelayAlarm = 7;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. If the binder is a local Stub registered under
         * DESCRIPTOR, it is returned as is, so calls stay direct method calls. Otherwise calls go
         * through a new Proxy that marshals them.
         */
        public static LockService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof LockService) {
                return (LockService) queryLocalInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int n, final Parcel parcel, final Parcel parcel2, final int n2) throws RemoteException {
            switch (n) {
                default:
                    return super.onTransact(n, parcel, parcel2, n2);
                // Answers the system's interface query with the descriptor string.
                case INTERFACE_TRANSACTION:
                    parcel2.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addLockEntry:
                    // enforceInterface throws if the caller's token differs from DESCRIPTOR, so a
                    // mismatched client fails before any argument is read.
                    parcel.enforceInterface(DESCRIPTOR);
                    this.addLockEntry(parcel.readString());
                    // Writing no exception lets the proxy's readException return normally.
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_removeLockEntry:
                    parcel.enforceInterface(DESCRIPTOR);
                    this.removeLockEntry(parcel.readString());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_activateEntry:
                    parcel.enforceInterface(DESCRIPTOR);
                    this.activateEntry(parcel.readString());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_markEntryShown:
                    parcel.enforceInterface(DESCRIPTOR);
                    this.markEntryShown();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_destroyDelayAlarm:
                    parcel.enforceInterface(DESCRIPTOR);
                    this.destroyDelayAlarm();
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_openDelayAlarm:
                    parcel.enforceInterface(DESCRIPTOR);
                    // The int is read back from the same position the proxy wrote it, directly
                    // after the token.
                    this.openDelayAlarm(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
                case TRANSACTION_changeLockDelayAlarm:
                    parcel.enforceInterface(DESCRIPTOR);
                    this.changeLockDelayAlarm(parcel.readInt());
                    parcel2.writeNoException();
                    return true;
            }
        }

        /**
         * Client-side implementation used when the binder is not a local Stub. It holds no state
         * beyond the remote binder.
         */
        private static class Proxy implements LockService {
            private IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void addLockEntry(final String s) throws RemoteException {
                // obtain carries the request and obtain2 carries the reply. Both come from the
                // Parcel pool and are returned in the finally block, even when transact or
                // readException throws.
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    // Flag 0 makes the call synchronous, so this blocks until the service has run
                    // addLockEntry and written its reply.
                    this.remote.transact(TRANSACTION_addLockEntry, obtain, obtain2, 0);
                    // Rethrows on this side any exception the service recorded in the reply.
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void removeLockEntry(final String s) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    this.remote.transact(TRANSACTION_removeLockEntry, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void activateEntry(final String s) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeString(s);
                    this.remote.transact(TRANSACTION_activateEntry, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void markEntryShown() throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // No argument follows the token for this call, which matches the service side:
                    // it reads nothing after enforceInterface.
                    this.remote.transact(TRANSACTION_markEntryShown, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void destroyDelayAlarm() throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_destroyDelayAlarm, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void openDelayAlarm(final int n) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(n);
                    this.remote.transact(TRANSACTION_openDelayAlarm, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void changeLockDelayAlarm(final int n) throws RemoteException {
                final Parcel obtain = Parcel.obtain();
                final Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(n);
                    this.remote.transact(TRANSACTION_changeLockDelayAlarm, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
