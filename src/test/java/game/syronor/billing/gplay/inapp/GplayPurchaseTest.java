/*
 * Runs a Google Play purchase end to end inside Robolectric. The game asks for billing, and the
 * test builds the syronorBillingV3Act that the game started for result. That activity talks to
 * InAppBillingStandIn through a shadowed bind, and its result is fed back into the game. Each test
 * first primes InAppBillingStandIn's static state (SKU prices, a paid purchase). It then checks
 * the game's fields, the PrefStore records and what is left owned. reset() runs both before and
 * after each test, because that static state would otherwise carry across tests.
 */
package game.syronor.billing.gplay.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import stub.server.PublisherServer;
import syronor.hitpoint.mateki.Mateki_Android;

/** Google Play purchase from the game: Mateki_Android -> syronorBillingV3Act -> back. */
@RunWith(RobolectricTestRunner.class)
public class GplayPurchaseTest {
    private Application app;
    private Mateki_Android game;

    /** In @Before: the server's TLS must come from Robolectric's provider, there only then. */
    @Before
    public void start() throws Exception {
        PublisherServer.start();
        app = RuntimeEnvironment.getApplication();
        InAppBillingStandIn.reset();
        // Any bindService for the billing BIND intent aimed at com.android.vending connects to
        // this InAppBillingStandIn. It is registered before the game is built and initBilling is
        // called.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingStandIn(app));
        game = Robolectric.buildActivity(Mateki_Android.class).setup().get();
        game.initBilling();
    }

    @After
    public void clear() {
        InAppBillingStandIn.reset();
    }

    private void waitFor(syronorBillingV3Act act) throws InterruptedException {
        // Stops at whichever comes first: the billing activity finishing, it starting another
        // activity, or 500 rounds of about 10 ms (roughly five seconds). peekNextStartedActivity
        // leaves the start recorded so billing() can take it afterwards.
        for (int i = 0; i < 500 && !act.isFinishing() && shadowOf(app).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Runs the billing screen the game opened (paying on the purchase screen if it opens) and returns its result to the game. */
    private void billing() throws InterruptedException {
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        // Drops the starts already recorded, so waitFor only sees an activity opened by the
        // billing screen.
        shadowOf(app).clearNextStartedActivities();
        syronorBillingV3Act act = Robolectric.buildActivity(syronorBillingV3Act.class, opened.intent).setup().get();
        waitFor(act);
        Intent screen = shadowOf(app).getNextStartedActivity();
        if (screen != null) {
            // Hands the purchase screen's intent back as the result data; the second waitFor then
            // runs until the billing activity finishes with its outcome.
            act.onActivityResult(1001, Activity.RESULT_OK, screen);
            waitFor(act);
        }
        assertTrue(act.isFinishing());
        // Delivers the billing activity's result code and intent to the game, as its
        // onActivityResult would receive them.
        shadowOf(game).receiveResult(opened.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
    }

    @Test
    public void itemListGivesPricesOfTheListedSkus() throws Exception {
        InAppBillingStandIn.setSkuDetails("gem_100", "¥120");
        // Only gem_100 has a price, so gem_500 is left out and the reply lists gem_100=¥120
        // followed by a trailing comma.
        game.billingHelper.onItems(new String[] {"gem_100", "gem_500"});
        billing();
        assertEquals("GET_ITEM_LIST:gem_100=¥120,", game.engine.itemListResponse);
    }

    @Test
    public void unpaidPurchaseEndsInTheServicesError() throws Exception {
        game.billingHelper.startPurchase("gem_100");
        billing();
        // With no paid purchase primed, the service answers response 1. The game shows that as
        // this error text and leaves resultMessage empty.
        assertEquals("Unable to buy item (response: 1:User canceled)", game.responseText);
        assertEquals("", game.resultMessage);
    }

    @Test
    public void paidPurchaseIsVerifiedRecordedConsumedAndReported() throws Exception {
        game.billingHelper.onStart();
        // Before any purchase, onStart's check leaves the reply asserted here in lastResponse.
        assertEquals("更新なし", game.lastResponse);

        InAppBillingStandIn.setPaidPurchase("gem_100", false, true);
        game.billingHelper.startPurchase("gem_100");
        billing();
        assertEquals("RESULT", game.lastResponse);
        // waitDelay receives 100, the quantity that the server's item list gives gem_100.
        assertEquals("the item list's quantity", 100, game.waitDelay);
        assertTrue(game.prefs.contains("DLDATA"));
        // An empty backup means the pending purchase record was cleared once the server confirmed
        // the purchase.
        assertEquals("", new PrefStore(app, app.getPackageName()).getBackup());
        // Asking InAppBillingStandIn for owned inapp items with API version 3 returns an empty
        // list after the purchase.
        assertTrue("consumed", new InAppBillingStandIn(app).getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void forgedOwnedPurchaseFailsVerification() throws Exception {
        InAppBillingStandIn.setPaidPurchase("gem_100", true, false);
        game.billingHelper.startPurchase("gem_100");
        billing();
        assertEquals("SYRONOR_SERVER_VERIFICATION_FAILED", game.responseText);
        // A failed verification leaves the PrefStore flag false.
        assertFalse(new PrefStore(app, app.getPackageName()).getFlag());
    }
}
