/*
 * Binder interface with one call, query, which takes a string and returns an int. Stub is the
 * receiving side: it decodes transaction 1 and calls the implementer's query. Proxy2 is the
 * calling side: it packs the string into a parcel and sends it over the binder. asInterface
 * chooses between them, so callers should get instances through it.
 */
package com.skt.arm.aidl;

public interface IArmService
extends android.os.IInterface {

    public int query(String dataString)
    throws android.os.RemoteException;

    public abstract static class Stub
    extends android.os.Binder
    implements IArmService {

        public static IArmService asInterface(android.os.IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder in the same process returns its own object here, so calls skip parceling;
            // otherwise the proxy forwards them across processes.
            android.os.IInterface localIInterface = binder.queryLocalInterface("com.skt.arm.aidl.IArmService");
            if ((localIInterface != null) && (localIInterface instanceof IArmService)) {
                return (IArmService) localIInterface;
            }
            return new Proxy2(binder);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
        throws android.os.RemoteException {

            int query_result = 0;

            switch (code) {
                case 1:
                    // Checks the token written by writeInterfaceToken and rejects parcels meant
                    // for another interface. Reads here must follow the proxy's write order:
                    // token, then string.
                    data.enforceInterface("com.skt.arm.aidl.IArmService");
                    query_result = query(data.readString());
                    reply.writeNoException();
                    reply.writeInt(query_result);
                    return true;
                // For this code the caller gets only the descriptor string back, with no exception
                // header.
                case 1598968902:
                    reply.writeString("com.skt.arm.aidl.IArmService");
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy2
        implements IArmService {
            private android.os.IBinder remote;

            Proxy2(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public int query(String a)
            throws android.os.RemoteException {

                android.os.Parcel parcel = android.os.Parcel.obtain();
                android.os.Parcel parcel2 = android.os.Parcel.obtain();
                int query_result = 0;

                try {
                    parcel.writeInterfaceToken("com.skt.arm.aidl.IArmService");
                    parcel.writeString(a);
                    // send the parameters to the remote side and read back the result
                    remote.transact(1, parcel, parcel2, 0);
                    // readException throws if the reply carries a remote exception instead of the
                    // no-exception marker, so the int is read only on success.
                    parcel2.readException();
                    query_result = parcel2.readInt();
                    return query_result;
                } finally {
                    // Both parcels come from a pool and go back in finally, even when transact or
                    // readException throws.
                    parcel2.recycle();
                    parcel.recycle();
                }
            }

        }

    }

}
