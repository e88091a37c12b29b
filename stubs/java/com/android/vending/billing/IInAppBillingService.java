/*
 * Stand-in for the interface of the Play Store's in-app billing service, API version 3
 * (com.android.vending.billing.IInAppBillingService), which no registry serves: the five calls
 * BillingClient makes, with their binder Stub and Proxy written out by hand.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Only the five calls of the first API-3 interface are declared, as transactions 1 to 5. The Play
 * Store's later interface adds calls such as getBuyIntentToReplaceSkus and getPurchaseHistory,
 * which this one can neither send nor answer.
 */
public interface IInAppBillingService extends android.os.IInterface {

    /** 0 when the service bills items of this type for the package. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** ITEM_ID_LIST in skusBundle; RESPONSE_CODE and DETAILS_LIST (JSON strings) back. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /** RESPONSE_CODE and, on 0, BUY_INTENT: the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    /** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST, INAPP_CONTINUATION_TOKEN. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** The response code of consuming the purchase with this token. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    public abstract static class Stub extends android.os.Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int TRANSACTION_isBillingSupported = 1;
        static final int TRANSACTION_getSkuDetails = 2;
        static final int TRANSACTION_getBuyIntent = 3;
        static final int TRANSACTION_getPurchases = 4;
        static final int TRANSACTION_consumePurchase = 5;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            android.os.IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes above 5, which the Play Store's later interface uses for its added calls, fall
            // to Binder.onTransact here and get no billing answer.
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_consumePurchase) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            switch (code) {
                case TRANSACTION_isBillingSupported: {
                    int result = isBillingSupported(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getSkuDetails: {
                    String type = data.readString();
                    Bundle result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_getBuyIntent: {
                    String sku = data.readString();
                    String type = data.readString();
                    Bundle result = getBuyIntent(apiVersion, packageName, sku, type, data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                case TRANSACTION_getPurchases: {
                    String type = data.readString();
                    Bundle result = getPurchases(apiVersion, packageName, type, data.readString());
                    reply.writeNoException();
                    writeBundle(reply, result);
                    return true;
                }
                default: {
                    int result = consumePurchase(apiVersion, packageName, data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends code with the interface token, apiVersion, packageName and the strings. */
            private Parcel call(int code, int apiVersion, String packageName, Bundle bundle,
                    String... strings) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(apiVersion);
                    data.writeString(packageName);
                    for (String s : strings) {
                        data.writeString(s);
                    }
                    if (code == TRANSACTION_getSkuDetails) {
                        writeBundle(data, bundle);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static int readInt(Parcel reply) {
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            private static Bundle readAndRecycle(Parcel reply) {
                try {
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
                    throws RemoteException {
                return readInt(call(TRANSACTION_isBillingSupported, apiVersion, packageName, null, type));
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
                    throws RemoteException {
                return readAndRecycle(call(TRANSACTION_getSkuDetails, apiVersion, packageName, skus, type));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                return readAndRecycle(call(TRANSACTION_getBuyIntent, apiVersion, packageName, null,
                        sku, type, developerPayload));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) throws RemoteException {
                return readAndRecycle(call(TRANSACTION_getPurchases, apiVersion, packageName, null,
                        type, continuationToken));
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
                    throws RemoteException {
                return readInt(call(TRANSACTION_consumePurchase, apiVersion, packageName, null,
                        purchaseToken));
            }
        }
    }
}
