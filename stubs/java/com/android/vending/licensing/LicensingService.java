/*
 * Stand-in for the Play Store's licensing service (the service behind
 * com.android.vending.licensing.ILicensingService), which no registry serves. A licence stand-in:
 * it always refuses. Each check is answered NOT_LICENSED with unsigned response data built from the
 * request: "code|nonce|package|versionCode|userId|timestamp".
 */
package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

public class LicensingService extends Service {
    public static final int NOT_LICENSED = 1;

    private final ILicensingService.Stub binder = new ILicensingService.Stub() {
        @Override
        public void checkLicense(long nonce, String packageName, ILicenseResultListener listener)
                throws RemoteException {
            String versionCode;
            try {
                versionCode = String.valueOf(getPackageManager().getPackageInfo(packageName, 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                versionCode = "";
            }
            // No user id: the app has no licence for any user.
            String data = NOT_LICENSED + "|" + nonce + "|" + packageName + "|" + versionCode
                    + "||" + System.currentTimeMillis();
            listener.verifyLicense(NOT_LICENSED, data, "");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
