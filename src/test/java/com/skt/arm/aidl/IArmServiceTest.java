/*
 * Checks the AIDL stub and proxy pair under Robolectric: a call made through the proxy reaches the
 * stub's query, and the stub answers the interface-descriptor transaction.
 */
package com.skt.arm.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IArmService's query crosses the binder through its proxy. */
@RunWith(RobolectricTestRunner.class)
public class IArmServiceTest {

    @Test
    public void queryRoundTripsThroughTheProxy() throws Exception {
        IArmService.Stub service = new IArmService.Stub() {
            @Override
            public int query(String appId) {
                return appId.length() * 10;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        IArmService proxy = IArmService.Stub.asInterface(service);
        // A different object from asInterface shows the call goes through the proxy and the
        // binder, not straight to the stub.
        assertNotSame(service, proxy);
        // The stub returns the id's length times ten, so "mateki" gives 60, which can only be this
        // stub's answer.
        assertEquals(60, proxy.query("mateki"));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION makes the binder write its interface descriptor into reply, which
        // is read back next.
        service.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        assertEquals("com.skt.arm.aidl.IArmService", reply.readString());
        data.recycle();
        reply.recycle();
    }
}
