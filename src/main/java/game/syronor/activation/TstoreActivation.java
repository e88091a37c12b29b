/*
 * Checks the app's T-Store purchase through the ARM service. It looks up services for the ARM
 * action, binds the first match and, once connected, queries it with the app id from the manifest
 * meta-data "appID". onResult stores whether the result was byteA in ActivationManager's
 * tstoreEnabled flag. byteA returns to the caller; any other result logs an entry and shows a
 * non-cancelable error dialog whose quit button moves the app to the background or finishes.
 * ActivationManager.inProgress is true from onCreate until a result is handled.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.skt.arm.ArmConstants;
import com.skt.arm.ArmLog;
import com.skt.arm.aidl.IArmService;

import java.util.List;

/**
 * T-Store クラウドアクティベーター（ARM）による認証
 * ARMの応答: byteA 認証済み、byteB 未購入、byteC 通信不可、byteD T-Storeなし、byteE その他
 */
public class TstoreActivation extends Activity {
    /**
     * The same action both looks up the service and forms the bind intent.
     */
    private static final String ARM_ACTION = "com.skt.arm.aidl.IArmService";

    private ServiceConnection connection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivationManager.inProgress = true;
        Intent intent = new Intent(ARM_ACTION);
        // Looked up before binding: when no installed app provides the action, the result is byteD
        // and no bind is attempted.
        List<ResolveInfo> services = getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            onResult(ArmConstants.byteD);
            return;
        }
        // Makes the intent explicit by naming the first resolved service; any other matches are
        // ignored.
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IArmService arm = IArmService.Stub.asInterface(binder);
                int result;
                try {
                    // A null interface or a RemoteException becomes byteE, so onResult always runs
                    // once the service connects.
                    result = arm == null ? ArmConstants.byteE : arm.query(getAppId());
                } catch (RemoteException e) {
                    result = ArmConstants.byteE;
                }
                onResult(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so onDestroy skips unbinding.
            connection = null;
            onResult(ArmConstants.byteD);
        }
    }

    @Override
    protected void onDestroy() {
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
        super.onDestroy();
    }

    /**
     * Returns null when the package info or meta-data cannot be read, and that null is passed to
     * query unchanged.
     */
    private String getAppId() {
        try {
            return getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("appID");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ARMの応答を処理する
     */
    private void onResult(int result) {
        ArmLog.log(ArmLog.TAG, "ARM result: " + result);
        // Rewritten on every result, so a failed check clears an earlier success.
        ActivationManager.getInstance().tstoreEnabled = result == ArmConstants.byteA;
        if (result == ArmConstants.byteA) {
            ActivationManager.inProgress = false;
            ActivationManager.callback.returnToCaller(this);
            return;
        }
        final int message;
        // For example, byteB gives the auth error, and any value other than byteA to byteD, byteE
        // included, gives the unknown error.
        if (result == ArmConstants.byteB) {
            message = ResourceIds.StringIds.ka_tstore_auth_error;
        } else if (result == ArmConstants.byteC) {
            message = ResourceIds.StringIds.ka_tstore_no_internet_error;
        } else if (result == ArmConstants.byteD) {
            message = ResourceIds.StringIds.ka_tstore_no_tstore_error;
        } else {
            message = ResourceIds.StringIds.ka_tstore_unknown_error;
        }
        if (ActivationManager.isInitialized()) {
            // The raw result is the log index, with no offset added; flag true marks the entry for
            // GActivation's failure dialog.
            ActivationManager.addLogEntry(new LogEntry()
                    .setIndex(result)
                    .setKey("T-Store")
                    .setValue(getString(message))
                    .setFlag(true));
        }
        // Cleared before the dialog appears, as on the success path.
        ActivationManager.inProgress = false;
        // Unlike GActivation, this dialog shows only this result's message, not the collected log,
        // and has no mail button.
        new AlertDialog.Builder(this)
                .setTitle(getString(ResourceIds.StringIds.ka_error))
                .setCancelable(false)
                .setMessage(getString(message))
                .setPositiveButton(getString(ResourceIds.StringIds.ka_quit_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (ActivationManager.isInitialized()) {
                                    ActivationManager.callback.moveToBackground(TstoreActivation.this);
                                } else {
                                    finish();
                                }
                            }
                        })
                .show();
    }
}
