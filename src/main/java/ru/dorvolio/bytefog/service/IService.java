/*
 * Defines a Binder IPC contract with three calls. Stub is the receiving side and Proxy the calling
 * side. Proxy writes the interface token and arguments into a Parcel and calls transact.
 * Stub.onTransact reads the arguments back in the same order, calls the implementation, then
 * writes a no-exception header followed by any result. The caller reads that header first, then
 * the result. Both sides must agree on the transaction codes and on the field order for each call.
 */
package ru.dorvolio.bytefog.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IService extends IInterface
{
    void setListener(IServiceListener listener) throws RemoteException;
    String convertBytefogMagnetToHlsPlaylistUri(String magnet) throws RemoteException;
    void cancelAllRequests() throws RemoteException;

    public static abstract class Stub extends Binder implements IService
    {
        private static final String DESCRIPTOR = "ru.dorvolio.bytefog.service.IService";
        /**
         * Codes are consecutive from FIRST_CALL_TRANSACTION; both Proxy and onTransact use these
         * constants, so reordering them changes the wire protocol.
         */
        static final int TRANSACTION_setListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_convertBytefogMagnetToHlsPlaylistUri = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_cancelAllRequests = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub()
        {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IService asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            // A caller in the same process gets the implementation directly, with no marshalling;
            // otherwise calls go through a Proxy over the binder.
            IInterface in = binder.queryLocalInterface(DESCRIPTOR);

            if ((in != null) && (in instanceof IService))
            {
                return (IService)in;
            }

            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                // Answers the framework's descriptor query without requiring an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_setListener: {
                    // Checks the token written by writeInterfaceToken and throws if the descriptor
                    // does not match.
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder yields a null listener, so the implementation can receive
                    // null.
                    IServiceListener listener = IServiceListener.Stub.asInterface(data.readStrongBinder());
                    setListener(listener);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_convertBytefogMagnetToHlsPlaylistUri: {
                    data.enforceInterface(DESCRIPTOR);
                    String magnet = data.readString();
                    String hlsPlaylistUri = convertBytefogMagnetToHlsPlaylistUri(magnet);
                    // The no-exception header must precede the result, because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(hlsPlaylistUri);
                    return true;
                }

                case TRANSACTION_cancelAllRequests: {
                    data.enforceInterface(DESCRIPTOR);
                    cancelAllRequests();
                    reply.writeNoException();
                    return true;
                }

                default: {
                    // Unknown codes fall through to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IService
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void setListener(IServiceListener listener) throws RemoteException
            {
                // Both parcels come from a pool and are recycled in the finally block, even when
                // transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which Stub turns back into null.
                    data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
                    // Flags 0 make this a blocking two-way call that waits for the reply parcel.
                    mRemote.transact(Stub.TRANSACTION_setListener, data, reply, 0);
                    // Rethrows an exception reported by the remote side instead of returning
                    // normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String convertBytefogMagnetToHlsPlaylistUri(String magnet) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(magnet);
                    mRemote.transact(Stub.TRANSACTION_convertBytefogMagnetToHlsPlaylistUri, data, reply, 0);
                    reply.readException();

                    // Read after the exception header, mirroring the order used in onTransact.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelAllRequests() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    mRemote.transact(Stub.TRANSACTION_cancelAllRequests, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
