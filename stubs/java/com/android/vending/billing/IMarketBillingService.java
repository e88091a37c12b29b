/*
 * Stand-in for the interface of the Play Store's older Market billing service
 * (com.android.vending.billing.IMarketBillingService), which no registry serves: one call,
 * sendBillingRequest(Bundle) -> Bundle, with its binder Stub and Proxy written out by hand.
 */
package com.android.vending.billing;

public interface IMarketBillingService extends android.os.IInterface {

    public android.os.Bundle sendBillingRequest(android.os.Bundle request)
    throws android.os.RemoteException;

    public abstract static class Stub extends android.os.Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        static final int TRANSACTION_sendBillingRequest = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService) {
                return (IMarketBillingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
            switch (code) {
                case TRANSACTION_sendBillingRequest:
                    data.enforceInterface(DESCRIPTOR);
                    android.os.Bundle request = data.readInt() != 0
                            ? android.os.Bundle.CREATOR.createFromParcel(data) : null;
                    android.os.Bundle result = sendBillingRequest(request);
                    reply.writeNoException();
                    Proxy.writeBundle(reply, result);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMarketBillingService {
            private final android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            static void writeBundle(android.os.Parcel parcel, android.os.Bundle bundle) {
                if (bundle == null) {
                    parcel.writeInt(0);
                } else {
                    parcel.writeInt(1);
                    bundle.writeToParcel(parcel, 0);
                }
            }

            @Override
            public android.os.Bundle sendBillingRequest(android.os.Bundle request)
            throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, request);
                    remote.transact(TRANSACTION_sendBillingRequest, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? android.os.Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
