/*
 * Runs the consent launcher, the EULA viewer and the reset against PublisherServer, whose consent
 * pages and EULAs come in versions named like 1_ja and 1_en. The stub.consent properties change
 * those version lists or take the server down, and they are cleared after each test. launch builds
 * ConsentActivity and waits until it loads the page into its WebView, finishes, or shows its error
 * dialog. The tests then read ConsentPrefs, which keeps the downloaded HTML, the version lists and
 * the agreement for each language. The page's buttons are reached through the bridge registered as
 * syronorEulaAndroid, whose methods are called by reflection as the page's script would call them.
 */
package game.syronor.eula2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stub.server.PublisherServer;
import syronor.hitpoint.mateki.R;

/** The launcher's consent page, the EULA viewer and the consent reset. */
@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    // In @Before, not @BeforeClass: only then is Robolectric's TLS provider (Conscrypt) in place,
    // and the server's TLS must be the one the client speaks.
    @Before
    public void server() throws Exception {
        PublisherServer.start();
    }

    @After
    public void clear() {
        System.clearProperty("stub.consent.pages");
        System.clearProperty("stub.consent.eulas");
        System.clearProperty("stub.consent.down");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Fails the test once ten seconds pass, instead of returning quietly.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static ShadowWebView web(ConsentActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.consent_webview));
    }

    /** Starts the launcher and waits until it shows the page, an error or moves on. */
    private static ConsentActivity launch(Intent intent) throws InterruptedException {
        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        // Any one of the three ends the wait. launch asserts none of them, so each test checks
        // which one happened.
        await(() -> web(activity).getLastLoadDataWithBaseURL() != null || activity.isFinishing()
                || activity.alertDialog != null);
        return activity;
    }

    private static String shown(ConsentActivity activity) {
        // Throws NullPointerException if nothing was loaded, so call it only when a page is
        // expected.
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    /** Calls the bridge as the consent page's script does. */
    private static void script(ConsentActivity activity, String method, String code) throws Exception {
        Object bridge = web(activity).getJavascriptInterface("syronorEulaAndroid");
        // getMethod finds only a public method with one String parameter. setAccessible lets the
        // call through even when the bridge class itself is not public.
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, code);
    }

    private static void agree(ConsentActivity activity, String code) throws Exception {
        script(activity, "Agree", code);
    }

    @Test
    public void firstRunStoresThePagesAndShowsTheConsentPage() throws Exception {
        ConsentActivity activity = launch(null);
        // A first run downloads the pages and EULAs for both languages and stores their versions
        // in the order the server lists them.
        assertEquals("1_ja,1_en", ConsentPrefs.storedConsentVersions(activity));
        assertEquals("1_ja,1_en", ConsentPrefs.eulaVersions(activity));
        String consent = ConsentPrefs.loadConsentHtml(activity, "en");
        // The stored page is framed by a comment naming its file at the start and an end comment
        // at the end.
        assertTrue(consent.startsWith("<!--eula_agreement_confirmation_en.html-->\n<html>"));
        assertTrue(consent.endsWith("</html>\n<!--end-->\n"));
        assertTrue(ConsentPrefs.loadEulaHtml(activity, "ja").contains("(ja, version 1)"));
        // The English page is the one shown, matching Robolectric's default English locale.
        assertEquals(consent, shown(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreeStoresTheAgreementAndOpensTheAuthScreen() throws Exception {
        ConsentActivity activity = launch(null);
        agree(activity, "1_en");
        // Agreeing stores the version code under en, which later launches compare with the
        // server's versions.
        assertEquals("1_en", new ConsentPrefs(activity).getAgreement("en"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("syronor.hitpoint.mateki.SyronorAuthActivity", next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterRunsSkipThePageUntilTheirLanguageHasANewVersion() throws Exception {
        ConsentActivity first = launch(null);
        agree(first, "1_en");
        String en = ConsentPrefs.loadConsentHtml(first, "en");

        // A new Japanese page: only its form and version change; English stays agreed.
        System.setProperty("stub.consent.pages", "2_ja,1_en");
        // Only the en agreement matters here: the new ja page is downloaded and stored, yet the
        // launcher finishes without showing anything.
        ConsentActivity second = launch(null);
        assertTrue(second.isFinishing());
        assertNull(web(second).getLastLoadDataWithBaseURL());
        // The unchanged 1_en stays first and the updated ja entry is appended. The EULA versions
        // stay as they were, because only the pages changed.
        assertEquals("1_en,2_ja", ConsentPrefs.storedConsentVersions(second));
        assertTrue(ConsentPrefs.loadConsentHtml(second, "ja").contains("(ja, version 2)"));
        assertEquals(en, ConsentPrefs.loadConsentHtml(second, "en"));
        assertEquals("1_ja,1_en", ConsentPrefs.eulaVersions(second));

        // A new English EULA asks for the agreement again.
        System.setProperty("stub.consent.eulas", "1_ja,2_en");
        // Only the English EULA changed, yet the 1_en agreement no longer counts, so the unchanged
        // consent page is shown again and the new EULA is stored.
        ConsentActivity third = launch(null);
        assertFalse(third.isFinishing());
        assertEquals(en, shown(third));
        assertTrue(ConsentPrefs.loadEulaHtml(third, "en").contains("(en, version 2)"));
    }

    @Test
    public void backOnlyShowsAToastAndDisagreeClosesWithoutGoingOn() throws Exception {
        ConsentActivity activity = launch(null);
        // onKeyDown returns true, so the back key is consumed and does not close the launcher.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(activity.getString(R.string.back_key_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        script(activity, "Disagree", "");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new ConsentPrefs(activity).isAccepted("en"));
    }

    @Test
    public void showMessageAndShowPromptShowTheNotice() {
        // The two static helpers take any Activity to attach their dialog to, so a plain one is
        // used instead of a launched ConsentActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentActivity.showMessage(activity);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notice_message), shadowOf(message).getMessage().toString());
        assertTrue(message.isShowing());
        ConsentActivity.showPrompt(activity);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.notice_message), shadowOf(prompt).getMessage().toString());
        // Unlike what is asserted for the message, the prompt cannot be dismissed by back or a
        // touch outside it.
        assertFalse(shadowOf(prompt).isCancelable());
    }

    @Test
    public void noServerAndNothingStoredShowsTheErrorDialog() throws Exception {
        // With the server down and nothing stored from an earlier run, there is no page to show,
        // so the launcher raises alertDialog instead.
        System.setProperty("stub.consent.down", "true");
        ConsentActivity activity = launch(null);
        AlertDialog dialog = activity.alertDialog;
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_message),
                shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        // The positive button closes the launcher; idling the looper lets the click's dismissal
        // and finish run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eulaViewerShowsTheStoredEulaAndBackReturnsToItsCaller() throws Exception {
        ConsentActivity caller = launch(null);
        // The caller is kept in the static EulaActivity2.returnActivity, which the back key below
        // uses.
        EulaActivity2.openPolicy(caller);
        Intent open = shadowOf(caller).getNextStartedActivity();
        EulaActivity2 eula = Robolectric.buildActivity(EulaActivity2.class, open).setup().get();
        WebView webView = (WebView) eula.findViewById(R.id.eula_webview);
        // The viewer loads the same HTML that ConsentPrefs holds for en.
        assertEquals(ConsentPrefs.loadEulaHtml(caller, "en"),
                shadowOf(webView).getLastLoadDataWithBaseURL().data);

        assertTrue(eula.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back starts the caller's class again and finishes the viewer.
        Intent back = shadowOf(eula).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(eula.isFinishing());

        // Restored after the process was restarted, the caller is not known: Close just closes.
        EulaActivity2.returnActivity = null;
        EulaActivity2 restored = Robolectric.buildActivity(EulaActivity2.class, open).setup().get();
        restored.findViewById(R.id.eula_bt_close).performClick();
        assertTrue(restored.isFinishing());
        assertNull(shadowOf(restored).getNextStartedActivity());
    }

    @Test
    public void startResetClearsTheAgreementAndShowsThePageAgain() throws Exception {
        ConsentActivity first = launch(null);
        agree(first, "1_en");
        // startReset clears the stored agreement at once and starts a launcher whose intent
        // carries SYRONOR_RESET.
        ConsentActivity.startReset(first);
        assertFalse(new ConsentPrefs(first).isAccepted("en"));
        Intent reset = shadowOf(first).getNextStartedActivity();
        // Other starts recorded on the first launcher, such as the auth screen opened by agree,
        // are skipped until the one flagged SYRONOR_RESET.
        while (reset != null && !reset.getBooleanExtra("SYRONOR_RESET", false)) {
            reset = shadowOf(first).getNextStartedActivity();
        }
        // Launched with that intent and the en agreement cleared, the launcher shows the consent
        // page again.
        ConsentActivity again = launch(reset);
        assertEquals(ConsentPrefs.loadConsentHtml(again, "en"), shown(again));
    }
}
