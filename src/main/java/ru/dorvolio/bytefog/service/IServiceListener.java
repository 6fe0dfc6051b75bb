/*
 * Defines the reverse Binder channel that delivers HLS error codes and update results to a
 * listener. It uses the same token, code and reply protocol as IService. An UpdateInfo travels as
 * a Parcelable preceded by an int flag, 1 when present and 0 for null, so either side can pass
 * null. Stub decodes incoming calls; Proxy encodes outgoing ones.
 */
package ru.dorvolio.bytefog.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceListener extends IInterface
{
    void hlsErrorCallback(int error) throws RemoteException;
    void onUpdateResult(UpdateInfo updateInfo) throws RemoteException;

    public static abstract class Stub extends Binder implements IServiceListener
    {
        private static final String DESCRIPTOR = "ru.dorvolio.bytefog.service.IServiceListener";
        /**
         * These values are compared against the codes Proxy sends, so both sides must use the same
         * constants.
         */
        static final int TRANSACTION_hlsErrorCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onUpdateResult = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceListener asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            IInterface in = binder.queryLocalInterface(DESCRIPTOR);

            if ((in != null) && (in instanceof IServiceListener))
            {
                return (IServiceListener)in;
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_hlsErrorCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int error = data.readInt();
                    hlsErrorCallback(error);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onUpdateResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // The presence flag is read first; only when it is non-zero does CREATOR read
                    // the fields, which must mirror UpdateInfo.writeToParcel.
                    UpdateInfo updateInfo = data.readInt() != 0 ? UpdateInfo.CREATOR.createFromParcel(data) : null;
                    onUpdateResult(updateInfo);
                    reply.writeNoException();
                    return true;
                }

                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IServiceListener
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
            public void hlsErrorCallback(int error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(error);
                    // Synchronous: the sending thread waits until the listener's implementation
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_hlsErrorCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onUpdateResult(UpdateInfo updateInfo) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // The flag lets the receiver tell a null result apart from an object whose
                    // fields follow.
                    if (updateInfo != null)
                    {
                        data.writeInt(1);
                        updateInfo.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }

                    mRemote.transact(Stub.TRANSACTION_onUpdateResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
