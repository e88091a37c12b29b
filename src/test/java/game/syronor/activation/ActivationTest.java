/*
 * Runs ActivationManager through each of its modes under Robolectric and checks that every licence
 * route ends unactivated, except a Syronor reply "1" that carries a hex signature. Each test calls
 * init, which resets the static initialized flag, gives the app a signature and builds a caller
 * activity. It then calls launchActivation, directly or through launch, which also builds the
 * screen from the intent that was started. Outcomes are read from the manager's shared log (looked
 * up by entry index), from the latest dialog, from the next started intent and from isActivated.
 * await pumps the main looper until a reply handled off the main thread has been posted back.
 */
package game.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.android.vending.licensing.LicensingService;
import com.skt.arm.ArmService;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.co.weltalin.android.ymarket.license.LicenseMessages;
import stub.server.PublisherServer;

/** ActivationManager's modes, each check run against its refusing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * The application's shadow records every started activity and holds the bind-service mappings
     * that the Android and Tstore tests register.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        // Runs before every test so that the Syronor callback has a PublisherServer to answer it.
        PublisherServer.start();
    }

    @After
    public void release() {
        // ActivationManager keeps its mode in static fields: let the next test's init set its own.
        ReflectionHelpers.setStaticField(ActivationManager.class, "initialized", false);
    }

    private ActivationManager init(ActivationManager.ActivationMode mode) {
        // Cleared here as well as in release, so the mode passed to this init is the one that
        // takes effect.
        ReflectionHelpers.setStaticField(ActivationManager.class, "initialized", false);
        // As on a device, the app is signed (with a key other than the expected one).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("0123abcd")};
        // A fully set-up activity is the caller init receives; the screens it leads to are read
        // back as intents from the application's shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        return ActivationManager.getInstance().init(caller, mode);
    }

    /** launchActivation, then the screen it starts, built from the started intent. */
    private <T extends Activity> T launch(ActivationManager manager, Class<T> screen) {
        manager.launchActivation();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent must name the expected screen class; building the screen from that
        // same intent gives it the same extras.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /**
     * Polls the supplier every 20 ms and returns its first non-null value, failing with "timed
     * out" once 10 seconds have passed.
     */
    private static <T> T await(Supplier<T> found) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = found.get()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling the looper lets a result posted to the main thread be handled; sleeping alone
            // would never deliver it.
            ShadowLooper.idleMainLooper();
        }
        return value;
    }

    /**
     * Linear scan of the manager's log for the given index; null means "not logged yet", which
     * await treats as keep waiting.
     */
    private static LogEntry entry(int index) {
        for (LogEntry e : ActivationManager.getLogEntries()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void disabledPassesWithoutAScreen() {
        ActivationManager manager = init(ActivationManager.ActivationMode.Disabled);
        manager.launchActivation();
        assertNull(shadowOf(app).getNextStartedActivity());
        // In Disabled mode no screen is started and isActivated is already true.
        assertTrue(manager.isActivated());
    }

    @Test
    public void syronorCallbackIsRefusedByTheServer() throws Exception {
        ActivationManager manager = init(ActivationManager.ActivationMode.Syronor);
        manager.launchActivation();
        Intent go = shadowOf(app).getNextStartedActivity();
        // Syronor mode starts CActivation with the extra ACTIVATION set to GO.
        assertEquals("GO", go.getStringExtra("ACTIVATION"));
        // Not yet activated: Proceed sends the user to the browser.
        Robolectric.buildActivity(CActivation.class, go).setup();
        // Index 0 is the first dialog shown in this test, the thanks dialog that CActivation shows
        // on setup.
        AlertDialog thanks = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(text(ResourceIds.StringIds.ka_thanks_title), shadowOf(thanks).getTitle().toString());
        thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The browser intent's data must begin with the cookie-get address for app code mateki,
        // followed by the stime parameter.
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString()
                .startsWith("https://android.acme.example/link/cookieget.php?app_code=mateki&stime="));

        // The browser's callback: the server refuses.
        Intent callback = new Intent(Intent.ACTION_VIEW,
                Uri.parse("syronor-activation://callback?u_id=U7&device=Pixel&os=15&carrier=none"));
        // A second CActivation handles the VIEW callback; the server's answer arrives off the main
        // thread, so await polls until log entry 0 appears.
        Robolectric.buildActivity(CActivation.class, callback).setup();
        LogEntry refused = await(() -> entry(0));
        assertEquals(text(ResourceIds.StringIds.ka_not_purchased), refused.value);
        assertTrue(refused.flag);
        assertEquals(text(ResourceIds.StringIds.ka_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(manager.isActivated());
    }

    @Test
    public void syronorServerRepliesAreParsed() {
        ActivationManager manager = init(ActivationManager.ActivationMode.Syronor);
        // Built with get() alone, so the screen is never created: it shows no dialog and sends no
        // request, and handleServerResponse is fed replies directly.
        CActivation screen = Robolectric.buildActivity(CActivation.class,
                new Intent(app, CActivation.class).putExtra("ACTIVATION", "GO")).get();
        // Each reply maps to a log index: "2:1a" logs 2 (different device), "3" logs 3 (invalid
        // device), "1:zz" logs 303 because zz is not hex, and null logs 304 (server failure). None
        // of them activates.
        screen.handleServerResponse("2:1a");
        assertEquals(text(ResourceIds.StringIds.ka_different_device), entry(2).value);
        screen.handleServerResponse("3");
        assertEquals(text(ResourceIds.StringIds.ka_invalid_device), entry(3).value);
        screen.handleServerResponse("1:zz");
        assertNotNull(entry(303));
        screen.handleServerResponse(null);
        assertEquals(text(ResourceIds.StringIds.ka_server_failure), entry(304).value);
        assertFalse(manager.isActivated());

        // Only a reply "1" with a hex signature saves the activation.
        screen.handleServerResponse("1:2f");
        SharedPreferences pref = app.getSharedPreferences("syronorPref", Activity.MODE_PRIVATE);
        assertTrue(pref.getBoolean("SYRONOR_ACTIVATION_IS_OK", false));
        assertEquals(0x2f, pref.getLong("SYRONOR_CRC", 0));
        assertEquals(text(ResourceIds.StringIds.ka_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(manager.isActivated());
    }

    /**
     * The same intent is used to get LicensingService's binder and as the key under which the
     * shadow hands that binder back when the manager binds.
     */
    private static Intent licensingIntent() {
        return new Intent(ILicensingService.class.getName()).setPackage("com.android.vending");
    }

    @Test
    public void androidIsRefusedAndTheMailCarriesTheLog() {
        ActivationManager manager = init(ActivationManager.ActivationMode.Android);
        IBinder service = Robolectric.setupService(LicensingService.class).onBind(licensingIntent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(licensingIntent(),
                new ComponentName("com.android.vending", "LicensingService"), service);
        launch(manager, GActivation.class);
        // Idling delivers the bind callback and the licence answer, which log entry 201 and show
        // the refusal dialog.
        ShadowLooper.idleMainLooper();

        LogEntry refused = entry(201);
        assertEquals(text(ResourceIds.StringIds.ka_unlicensed_dialog_body), refused.value);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(dialog).contains(refused.value));
        assertFalse(manager.isActivated());

        // The negative button sends a SENDTO mail whose body carries the log, one entry per index
        // in the form index:"value".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(text(ResourceIds.StringIds.ka_mailtitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // For example, entry 201 with value V appears in the body as 201:"V".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("201:\"" + refused.value + "\""));
    }

    @Test
    public void androidRefusesAForgedLicenceAndAMissingService() {
        ActivationManager manager = init(ActivationManager.ActivationMode.Android);
        // A LICENSED answer for the right package and nonce, but not signed with the app's key.
        IBinder forger = new ILicensingService.Stub() {
            @Override
            public void checkLicense(long nonce, String pkg, ILicenseResultListener listener)
                    throws android.os.RemoteException {
                listener.verifyLicense(0, "0|" + nonce + "|" + pkg + "|1|u|0", "c2lnbmF0dXJl");
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(licensingIntent(),
                new ComponentName("com.android.vending", "Forger"), forger);
        launch(manager, GActivation.class);
        ShadowLooper.idleMainLooper();
        assertEquals(text(ResourceIds.StringIds.ka_unlicensed_dialog_body), entry(200).value);
        assertFalse(manager.isActivated());

        // Emptied so that the next entry lookup sees only what the second launch logs.
        ActivationManager.clearLogEntries();
        // A null component and binder leave the bind with no service, which is logged as entry
        // 199, the unknown-error text.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(licensingIntent(), null, null);
        launch(manager, GActivation.class);
        ShadowLooper.idleMainLooper();
        assertEquals(text(ResourceIds.StringIds.ka_unknown_error), entry(199).value);
        assertFalse(manager.isActivated());
    }

    @Test
    public void yahooIsRefusedAndShowsTheLicenceError() {
        ActivationManager manager = init(ActivationManager.ActivationMode.Yahoo);
        launch(manager, YActivation.class);
        // The market's activation returns to the screen with its result.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(YActivation.class.getName(), back.getComponent().getClassName());
        Robolectric.buildActivity(YActivation.class, back).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is LicenseMessages' error title for code 201, and the screen logs
        // ACTIVATE_FAILED under its own tag.
        assertEquals(LicenseMessages.getErrorTitle(201), shadowOf(dialog).getTitle().toString());
        assertTrue(ShadowLog.getLogsForTag("YActivation").stream()
                .anyMatch(l -> l.msg.equals("ACTIVATE_FAILED")));
        assertFalse(manager.isActivated());
    }

    @Test
    public void tstoreIsRefusedAndWithoutTstoreSaysSo() {
        ActivationManager manager = init(ActivationManager.ActivationMode.Tstore);
        launch(manager, TstoreActivation.class);
        // With no com.skt.arm service installed, the screen reports that Tstore is missing.
        assertEquals(text(ResourceIds.StringIds.ka_tstore_no_tstore_error),
                message(ShadowAlertDialog.getLatestAlertDialog()));

        // Registers ArmService with its intent filter and maps the bind intent to its binder, so
        // that the second launch reaches the service and is refused.
        ComponentName arm = new ComponentName("com.skt.arm", "com.skt.arm.ArmService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(arm);
        shadowOf(app.getPackageManager()).addIntentFilterForService(arm, new IntentFilter("com.skt.arm.aidl.IArmService"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.skt.arm.aidl.IArmService").setComponent(arm), arm,
                Robolectric.setupService(ArmService.class).onBind(null));
        launch(manager, TstoreActivation.class);
        ShadowLooper.idleMainLooper();
        String refused = text(ResourceIds.StringIds.ka_tstore_auth_error);
        assertEquals(refused, message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(refused, entry(4).value);
        // After the refusal tstoreEnabled stays false, and the refusal text is logged as entry 4.
        assertFalse(manager.tstoreEnabled);
        assertFalse(manager.isActivated());
    }
}
