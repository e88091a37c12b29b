/*
 * Runs ItemListRequest against PublisherServer and logs each callback with its count and arrays,
 * so a test compares the whole sequence. The stub.billing.items property replaces the server's
 * item list, and stub.billing.down makes the server fail. Both properties are cleared after each
 * test. request() waits until at least one new event arrives, giving up after ten seconds.
 */
package game.syronor.billing.http;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.server.PublisherServer;

/** The store's item list through ItemListRequest and HttpTask. */
@RunWith(RobolectricTestRunner.class)
public class ItemListRequestTest {
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        PublisherServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void clear() {
        System.clearProperty("stub.billing.items");
        System.clearProperty("stub.billing.down");
    }

    private void request() throws InterruptedException {
        // Counting from the current size lets one test call request several times on the same
        // list.
        int before = events.size();
        new ItemListRequest(activity) {
            @Override
            public void onItemsAvailable(int num, String[] itemlist, int[] pricelist, int[] spareslist) {
                events.add("available " + num + " " + Arrays.toString(itemlist) + Arrays.toString(pricelist)
                        + Arrays.toString(spareslist));
            }

            @Override
            public void onItemError(String errorstr) {
                events.add("error " + errorstr);
            }

            @Override
            public void onItemsPurchased(int num, String[] itemlist, int[] pricelist, int[] spareslist) {
                events.add("purchased " + num + " " + Arrays.toString(itemlist) + Arrays.toString(pricelist)
                        + Arrays.toString(spareslist));
            }
        }.requestItems();
        long end = System.currentTimeMillis() + 10000;
        while (events.size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void itemsPricesAndLimitsAreParsed() throws Exception {
        request();
        // purchased comes first and lists every entry with its price and limit. available keeps
        // only entries with a nonzero limit, so starter_pack (limit 0) drops out. Its arrays are
        // still as long as the full list, which leaves null and 0 in the unused slot.
        assertEquals(Arrays.asList(
                "purchased 3 [point_100, point_500, starter_pack][120, 600, 250][10, 5, 0]",
                "available 2 [point_100, point_500, null][120, 600, 0][10, 5, 0]"), events);
    }

    @Test
    public void malformedEntriesAreSkipped() throws Exception {
        System.setProperty("stub.billing.items", "broken=5,gem=80=1");
        request();
        // broken=5 has only two fields, so its slot stays null with price and limit 0, yet it
        // still counts in purchased's 2. gem=80=1 fills the second slot and is the only available
        // item.
        assertEquals(Arrays.asList(
                "purchased 2 [null, gem][0, 80][0, 1]",
                "available 1 [gem, null][80, 0][1, 0]"), events);
    }

    @Test
    public void errorsReachTheErrorCallback() throws Exception {
        System.setProperty("stub.billing.items", "ERR");
        request();
        System.setProperty("stub.billing.down", "true");
        request();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        request();
        // An ERR reply is passed through as it is, a server failure becomes ACCESSERROR, and no
        // active network gives NOTACCESS.
        assertEquals(Arrays.asList("error ERR", "error ACCESSERROR", "error NOTACCESS"), events);
    }
}
