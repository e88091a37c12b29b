/*
 * Exercises the older Market flow. syronorBillingAct starts a purchase through the bound
 * MarketBillingStandIn, and the app's receiver turns the Market's broadcasts into service intents.
 * The test runs each of those intents in a fresh syronorBillingService, as the system would.
 * PrefStore is read between steps to follow the purchase: the flag set while a purchase is under
 * way, the backup holding the item code, and the UUID. payAndReport walks the whole order. It
 * pauses the activity while the purchase screen covers it, then resumes it so its polling reports
 * the stored purchase.
 */
package game.syronor.billing.gplay.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stub.server.PublisherServer;

/** The older Market purchase: syronorBillingAct, the Market's broadcasts, BillingReceiver, syronorBillingService. */
@RunWith(RobolectricTestRunner.class)
public class MarketBillingTest {
    private Application app;
    private PrefStore store;
    /**
     * Incremented for every started service, so each startCommand gets a distinct start id as it
     * would from the system.
     */
    private int startId;

    @Before
    public void bindStandIn() throws Exception {
        PublisherServer.start();
        app = RuntimeEnvironment.getApplication();
        MarketBillingStandIn.reset();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn(app));
        store = new PrefStore(app, app.getPackageName());
    }

    @After
    public void clear() {
        MarketBillingStandIn.reset();
    }

    private ActivityController<syronorBillingAct> start() {
        return Robolectric.buildActivity(syronorBillingAct.class,
                new Intent(app, syronorBillingAct.class).putExtra("SYRONOR_ITEM_ID", "gem_100")).setup();
    }

    /**
     * Returns silently on timeout; callers assert on the condition afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the service intent that the app's receiver started, as the system would. */
    private void runStartedService(String action) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            // Drains recorded starts until one has the wanted action. Earlier non-matching ones
            // are discarded, so a later call only sees starts recorded after this match.
            for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (action.equals(next.getAction())) {
                    started[0] = next; // bindService's intents are recorded here too
                }
            }
            return started[0] != null;
        });
        Intent intent = started[0];
        assertNotNull("nothing started " + action, intent);
        // The receiver must address syronorBillingService by component, not only by action.
        assertEquals(new ComponentName(app, syronorBillingService.class), intent.getComponent());
        // create() then startCommand() runs onCreate and onStartCommand. Idling the looper lets
        // work the service posts finish before the next step.
        Robolectric.buildService(syronorBillingService.class, intent).create().startCommand(0, ++startId);
        ShadowLooper.idleMainLooper();
    }

    /** A paid purchase up to the PAYINFO post; returns the finished activity. */
    private syronorBillingAct payAndReport() throws InterruptedException {
        MarketBillingStandIn.setPaidPurchase("gem_100");
        ActivityController<syronorBillingAct> c = start();
        // The flag turning true marks that the activity has asked the Market for the purchase.
        waitFor(store::getFlag);
        assertTrue("purchase started", store.getFlag());
        c.pause(); // the purchase screen is in front
        runStartedService("syronor.buy.pace.GET_PURCHASE_INFORMATION");
        // The purchase information request runs first, then the state change. Handling that change
        // stores gem_100 as the backup and clears the flag, as the next two assertions check.
        runStartedService("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        assertEquals("gem_100", store.getBackup());
        assertFalse("confirmed", store.getFlag());
        c.resume(); // polling finds the stored purchase and posts it
        waitFor(c.get()::isFinishing);
        return c.get();
    }

    private static String response(syronorBillingAct act) {
        assertTrue(act.isFinishing());
        // The outcome travels as the RESPONS extra of the result intent. Checking isFinishing
        // first gives a clear failure instead of reading a result that was never set.
        return shadowOf(act).getResultIntent().getStringExtra("RESPONS");
    }

    @Test
    public void paidPurchaseOnFreshInstallIsVerifiedStoredAndReported() throws Exception {
        syronorBillingAct act = payAndReport();
        // A fresh install ends the purchase with a 32-character UUID stored.
        assertEquals(32, store.getUuid().length());
        assertEquals("RESULT", response(act));
        assertEquals("records cleared", "", store.getBackup());
    }

    @Test
    public void unpaidPurchaseEndsWithUserCanceled() throws Exception {
        syronorBillingAct act = start().get();
        // With no paid purchase primed, the Market answers with a RESPONSE_CODE broadcast instead
        // of a purchase state change.
        runStartedService("com.android.vending.billing.RESPONSE_CODE");
        assertEquals("BILLINGERROR_USER_CANCELED", response(act));
        assertEquals(32, store.getUuid().length());
        assertFalse("logging flag cleared", store.getFlag());
    }

    @Test
    public void uuidTheServerDidNotIssueIsRefused() throws Exception {
        // A stored 32-character UUID is used as it is, and because the server never issued this
        // one, the report is answered ERR.
        store.saveUuid("0123456789abcdef0123456789abcdef");
        assertEquals("ERR", response(payAndReport()));
    }
}
