/*
 * Stand-in for T-store's ARM licence service (the service behind the first commit's
 * com.skt.arm.aidl.IArmService), which no registry serves. A licence stand-in: it always refuses.
 * query(appId) answers ArmConstants.byteB (no licence for the app) for every app id, and
 * ArmConstants.byteE (unknown error) for a blank one.
 */
package com.skt.arm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.skt.arm.aidl.IArmService;

public class ArmService extends Service {
    private final IArmService.Stub binder = new IArmService.Stub() {
        @Override
        public int query(String appId) {
            if (appId == null || appId.trim().isEmpty()) {
                return ArmConstants.byteE;
            }
            return ArmConstants.byteB;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
