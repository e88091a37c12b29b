/*
 * Drives StorePurchase against PublisherServer, which starts before each test, and logs every
 * callback as a string in events so a test can compare the whole sequence at once. The items
 * reported as paid for user u7 are set through the system property stub.billing.paid.u7. clear()
 * removes that property so one test's purchases never reach the next. Replies arrive
 * asynchronously, so await and the intent loop idle the main looper while they poll, until
 * something happens or ten seconds pass.
 */
package game.syronor.billing.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.server.PublisherServer;

/** The browser store's payment check. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
    private Activity activity;
    /**
     * Shared by all three callbacks in order of arrival; the list's toString gives forms like
     * [done], which the assertions compare directly.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        PublisherServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clear() {
        System.clearProperty("stub.billing.paid.u7");
    }

    /**
     * Anonymous subclass whose callbacks only log. A details entry joins the item codes with | and
     * gives the spare array's length, so a paid reply yields details 2 point_100|point_500|DATAOK1
     * spares 1.
     */
    private StorePurchase store(String userId) {
        return new StorePurchase(activity, "", userId) {
            @Override
            public void onPaymentDetails(int paid, String[] items, String allItems, String[] spareDB) {
                events.add("details " + paid + " " + String.join("|", items) + " spares " + spareDB.length);
            }

            @Override
            public void onPaymentError(String str) {
                events.add("error " + str);
            }

            @Override
            public void onDone() {
                events.add("done");
            }
        };
    }

    /**
     * Returns once count events exist, or after ten seconds without failing, which leaves the next
     * assertion to report a timeout. Idling the main looper lets callbacks posted to the main
     * thread run.
     */
    private void await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void unpaidOpensStorePageThenNextCheckIsDone() throws Exception {
        StorePurchase store = store("u7");
        store.startPayment("point_100");
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        // getNextStartedActivity consumes the intent, so the later assertNull shows that
        // checkPayment opened no second page.
        while ((intent = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://billing.game-store.example/app/item/store.php?item_code=point_100"
                + "&pname=syronor.hitpoint.mateki&u_id=u7", intent.getDataString());
        // Opening the store page reports nothing through the callbacks.
        assertTrue(events.isEmpty());

        store.checkPayment();
        await(1);
        assertEquals("[done]", events.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidItemsAreReportedWithTheirCode() throws Exception {
        System.setProperty("stub.billing.paid.u7", "point_100,point_500");
        store("u7").startPayment("point_100");
        await(1);
        assertEquals("[details 2 point_100|point_500|DATAOK1 spares 1]", events.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void offlineAndMalformedRepliesReachTheErrorCallback() throws Exception {
        // An empty user id gets ERR back through the error callback.
        store("").startPayment("point_100");
        await(1);
        assertEquals("[error ERR]", events.toString());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The assertion that follows has no await, so with no active network NOTACCESS is reported
        // within startPayment itself.
        shadowOf(cm).setActiveNetworkInfo(null);
        store("u7").startPayment("point_100");
        assertEquals("[error ERR, error NOTACCESS]", events.toString());
    }
}
