package game.syronor.billing.gplay.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MarketBillingTest {
    private Application app;
    private PrefStore store;

    @Before
    public void bindStandIn() {
        app = RuntimeEnvironment.getApplication();
        MarketBillingStandIn.reset();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn(app));
        store = new PrefStore(app, app.getPackageName());
        // a uuid from an earlier session: the purchase starts with the support check
        store.saveUuid("0123456789abcdef0123456789abcdef");
    }

    @After
    public void clear() {
        MarketBillingStandIn.reset();
    }

    private ActivityController<syronorBillingAct> start() {
        return Robolectric.buildActivity(syronorBillingAct.class,
                new Intent(app, syronorBillingAct.class).putExtra("SYRONOR_ITEM_ID", "gem_100")).setup();
    }

    private Intent started(String action) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("no " + action);
    }

    @Test
    public void paidPurchaseStateIsVerifiedStoredAndConfirmed() {
        MarketBillingStandIn.setPaidPurchase("gem_100");
        ActivityController<syronorBillingAct> c = start();
        assertTrue("purchase started", store.getFlag());
        c.pause(); // the purchase screen is in front
        Intent notify = shadowOf(app).getBroadcastIntents().get(0);
        String notifyId = notify.getStringExtra("notification_id");

        // what the app's receiver does with IN_APP_NOTIFY, then the Market's answer
        Robolectric.buildService(syronorBillingService.class, new Intent("syronor.buy.pace.GET_PURCHASE_INFORMATION")
                .putExtra("notification_id", notifyId)).create().startCommand(0, 1);
        Intent state = started("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        Robolectric.buildService(syronorBillingService.class, state).create().startCommand(0, 2);

        assertEquals("gem_100", store.getBackup());
        assertEquals(notifyId, store.getNotify());
        assertFalse("confirmed", store.getFlag());
        assertFalse(c.get().isFinishing());

        // the same data again: its nonce is used up, nothing more is stored
        Robolectric.buildService(syronorBillingService.class, state).create().startCommand(0, 3);
        assertEquals("gem_100", store.getBackup());
    }

    @Test
    public void unpaidPurchaseEndsWithUserCanceled() {
        syronorBillingAct act = start().get();
        assertTrue(act.isFinishing());
        assertEquals("BILLINGERROR_USER_CANCELED", shadowOf(act).getResultIntent().getStringExtra("RESPONS"));
    }
}
