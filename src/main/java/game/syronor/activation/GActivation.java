/*
 * Runs a single license check against the Play Store licensing service when the activity is
 * created. It binds the service, sends a fresh random nonce with the package name, and gets the
 * answer on a binder thread, which handler reposts to the UI thread. onAnswer turns the raw code
 * into a status and verifies the signed data for the licensed codes. It then stores the status in
 * the static lastAnswer that isActivated reads, and either returns to the caller through
 * ActivationManager.callback or logs the failure and shows a non-cancelable dialog.
 * ActivationManager.inProgress is set while the check runs and cleared on both outcomes.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.g;
import com.android.vending.licensing.h;
import com.android.vending.licensing.i;

import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Google Play ライセンス認証
 */
public class GActivation extends Activity {
    // ライセンスサービスの応答コード
    private static final int LICENSED = 0x0;
    /**
     * Handled exactly like LICENSED: both codes go through signature verification in onAnswer.
     */
    private static final int LICENSED_OLD_KEY = 0x2;
    private static final int ERROR_SERVER_FAILURE = 0x4;
    private static final int ERROR_OVER_QUOTA = 0x5;
    /**
     * Also used locally when checkLicense throws RemoteException; like the two server errors it
     * becomes RETRY rather than NOT_LICENSED.
     */
    private static final int ERROR_CONTACTING_SERVER = 0x101;
    /** サービスに接続できなかった */
    private static final int NO_SERVICE = -1;

    /**
     * Static and shared by every instance; each answer, RETRY included, is passed to it before
     * lastAnswer changes.
     */
    private static final g policy = new i();
    /** 最後の応答（null: 未確認） */
    private static g.a lastAnswer;

    /**
     * Created in onCreate on the UI thread, so runnables posted from the listener run on that
     * thread.
     */
    private Handler handler;
    private ServiceConnection connection;
    /**
     * Holds the value sent with the current request; isVerified rejects data whose b field
     * differs, so a reply to an earlier request fails.
     */
    private int nonce;

    /**
     * 認証済みかどうか（最後の応答が確認済みのライセンスで、ポリシーが許可している）
     */
    public static boolean isActivated(Context context) {
        // Both must hold: a stored LICENSED answer does not count while policy.a() returns false.
        return lastAnswer == g.a.LICENSED && policy.a();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the bind, because the result listener posts through it.
        handler = new Handler();
        // Set before binding; cleared in onAnswer on success or in showFailedDialog on failure.
        ActivationManager.inProgress = true;
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ILicensingService service = ILicensingService.Stub.asInterface(binder);
                // A null interface is answered at once as NO_SERVICE, which shows
                // ka_unknown_error.
                if (service == null) {
                    onAnswer(NO_SERVICE, null, null);
                    return;
                }
                // A new nonce for each connection, stored in the field before the call so that the
                // later answer can be compared with it.
                nonce = new SecureRandom().nextInt();
                try {
                    service.checkLicense(nonce, getPackageName(), new ILicenseResultListener.Stub() {
                        @Override
                        public void verifyLicense(final int code, final String signedData, final String signature) {
                            // verifyLicense arrives on a binder thread; posting moves onAnswer to
                            // the UI thread, where the dialog and the caller callback must run.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onAnswer(code, signedData, signature);
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    onAnswer(ERROR_CONTACTING_SERVER, null, null);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Setting the package limits the bind to the Play Store app's implementation of the
        // interface.
        Intent intent = new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
        if (!bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so onDestroy does not unbind a connection that was never bound.
            connection = null;
            onAnswer(NO_SERVICE, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Only a successful bind leaves connection non-null.
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
        super.onDestroy();
    }

    /**
     * サービスの応答を処理する
     */
    void onAnswer(int code, String signedData, String signature) {
        // An IllegalArgumentException from parsing leaves data null; isVerified then returns
        // false, so a licensed code with unparsable data becomes NOT_LICENSED.
        h data = null;
        if (signedData != null) {
            try {
                data = h.a(signedData);
            } catch (IllegalArgumentException e) {
                data = null;
            }
        }
        g.a status;
        // For example, code 0 or 2 with valid data and signature gives LICENSED, 0x101 gives
        // RETRY, and NO_SERVICE (-1) or any unlisted code such as 1 gives NOT_LICENSED.
        if (code == LICENSED || code == LICENSED_OLD_KEY) {
            status = isVerified(code, data, signedData, signature) ? g.a.LICENSED : g.a.NOT_LICENSED;
        } else if (code == ERROR_SERVER_FAILURE || code == ERROR_OVER_QUOTA || code == ERROR_CONTACTING_SERVER) {
            status = g.a.RETRY;
        } else {
            status = g.a.NOT_LICENSED;
        }
        policy.a(status, data);
        lastAnswer = status;
        // Same test as isActivated; the success path writes no log entry and shows no dialog.
        if (status == g.a.LICENSED && policy.a()) {
            ActivationManager.inProgress = false;
            ActivationManager.callback.returnToCaller(this);
            return;
        }
        final int message;
        // The message follows the raw code, not the status, so a licensed code that fails
        // verification shows the unlicensed body.
        if (code == ERROR_SERVER_FAILURE) {
            message = ResourceIds.StringIds.ka_server_error;
        } else if (code == ERROR_OVER_QUOTA) {
            message = ResourceIds.StringIds.ka_over_quota;
        } else if (code == ERROR_CONTACTING_SERVER) {
            message = ResourceIds.StringIds.ka_access_timed_out;
        } else if (code == NO_SERVICE) {
            message = ResourceIds.StringIds.ka_unknown_error;
        } else {
            message = ResourceIds.StringIds.ka_unlicensed_dialog_body;
        }
        // The index is 200 plus the code: 0x101 (257) logs as 457 and NO_SERVICE as 199. The key
        // carries the status name, such as "Google Play RETRY". flag true makes showFailedDialog
        // show this entry's text.
        if (ActivationManager.isInitialized()) {
            ActivationManager.addLogEntry(new LogEntry()
                    .setIndex(200 + code)
                    .setKey("Google Play " + status)
                    .setValue(getString(message))
                    .setFlag(true));
        }
        showFailedDialog();
    }

    /**
     * 応答データが今回の問い合わせのもので、アプリの公開鍵で署名されているか
     */
    private boolean isVerified(int code, h data, String signedData, String signature) {
        // Rejects data from another request: the parsed a must equal the response code, b the
        // nonce sent in onServiceConnected, and c this package name. The signature is checked only
        // after that.
        if (data == null || data.a != code || data.b != nonce || !getPackageName().equals(data.c)) {
            return false;
        }
        try {
            ApplicationInfo app = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            // The key is the manifest meta-data "android.publickey", a Base64 X.509-encoded RSA
            // public key.
            byte[] key = Base64.decode(app.metaData.getString("android.publickey"), Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            // The signature covers the UTF-8 bytes of signedData exactly as received; the
            // signature argument itself is Base64.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as missing meta-data, bad Base64 or a key or signature exception,
            // counts as unverified.
            return false;
        }
    }

    private void showFailedDialog() {
        // Cleared here because every failed answer reaches the dialog through this method.
        ActivationManager.inProgress = false;
        String message = getString(ResourceIds.StringIds.ka_failed_message);
        // Appends every flagged entry in the shared log, including those from earlier checks such
        // as TstoreActivation. Each entry goes on its own line, wrapped in the ka_bracket_d and
        // ka_bracket_c strings.
        for (LogEntry entry : ActivationManager.getLogEntries()) {
            if (entry.flag) {
                message += "\n"
                        + getString(ResourceIds.StringIds.ka_bracket_d)
                        + entry.value
                        + getString(ResourceIds.StringIds.ka_bracket_c);
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(ResourceIds.StringIds.ka_failed))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(ResourceIds.StringIds.ka_quit_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the log on quit keeps a later failure dialog from
                                // repeating these entries.
                                ActivationManager.clearLogEntries();
                                // Without an initialized manager there is no callback to use, so
                                // the activity just finishes.
                                if (ActivationManager.isInitialized()) {
                                    ActivationManager.callback.moveToBackground(GActivation.this);
                                } else {
                                    finish();
                                }
                            }
                        })
                .setNegativeButton(getString(ResourceIds.StringIds.ka_mail_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The mail button leaves the log entries in place.
                                ActivationManager.sendBugReport();
                            }
                        })
                .show();
    }
}
