/*
 * Stand-in for the Yahoo market licence SDK (jp.co.weltalin.android.ymarket.secretdeliver
 * .YSecretDeliver), which no registry serves, with the calls YActivation and ActivationManager
 * make. A licence stand-in: it always refuses. The activation (a(String)) finds no licence for the
 * app, records ACTIVATE_FAILED with NOT_LICENSED and restarts the caller screen with the result in
 * its intent, as the market's screen returns; a new screen reads it there. Titles and messages are
 * the SDK's LicenseMessages.
 */
package jp.co.weltalin.android.ymarket.secretdeliver;

import android.app.Activity;
import android.content.Intent;

import jp.co.weltalin.android.ymarket.license.LicenseMessages;
import jp.co.weltalin.android.ymarket.secretdeliver.common.IYSecretDeliverStatus.SecretDeliverStatus;
import jp.co.weltalin.android.ymarket.secretdeliver.common.IYSecretReceiver;

public class YSecretDeliver {
    /** Error code of a refused licence (LicenseMessages gives it the generic licence error). */
    public static final int NOT_LICENSED = 201;
    private static final String EXTRA_STATUS = "ymarket.secretdeliver.status";
    private static final String EXTRA_ERROR = "ymarket.secretdeliver.error";

    private final Activity activity;
    private SecretDeliverStatus status = SecretDeliverStatus.NOT_ACTIVATED;
    private int errorCode;

    public YSecretDeliver(Activity activity) {
        this.activity = activity;
        Intent intent = activity.getIntent();
        String returned = intent == null ? null : intent.getStringExtra(EXTRA_STATUS);
        if (returned != null) {
            status = SecretDeliverStatus.valueOf(returned);
            errorCode = intent.getIntExtra(EXTRA_ERROR, 0);
        }
    }

    /** The current status. */
    public SecretDeliverStatus a() {
        return status;
    }

    /** The last error code (0: none). */
    public int b() {
        return errorCode;
    }

    /** Runs the activation for the app, then returns to the screen named by callerClass. */
    public void a(String callerClass) {
        // No licence exists for this app: refused.
        status = SecretDeliverStatus.ACTIVATE_FAILED;
        errorCode = NOT_LICENSED;
        Intent back = new Intent();
        back.setClassName(activity, callerClass);
        back.putExtra(EXTRA_STATUS, status.name());
        back.putExtra(EXTRA_ERROR, errorCode);
        back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(back);
    }

    /** Hands the app's secret to the receiver: no licence, so no secret. */
    public void a(IYSecretReceiver receiver) {
        status = SecretDeliverStatus.SECRET_CANNOT_GETTED;
        errorCode = NOT_LICENSED;
        receiver.getSecret(null, errorCode);
    }

    /** The dialog title for an error code. */
    public String a(int code) {
        return LicenseMessages.getErrorTitle(code);
    }

    /** The dialog message for an error code. */
    public String b(int code) {
        return LicenseMessages.getErrorMessage(code);
    }
}
