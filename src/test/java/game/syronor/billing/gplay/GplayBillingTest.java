/*
 * Checks GplayBilling.containsAll on comma-separated lists. It is true when every entry of the
 * second list is in the first in any order, and empty entries from stray commas are ignored. Two
 * empty lists match.
 */
package game.syronor.billing.gplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GplayBillingTest {
    @Test
    public void containsAllAtItsEdges() {
        GplayBilling billing = new GplayBilling(Robolectric.buildActivity(Activity.class).get(), "");
        assertTrue(billing.containsAll("", ""));
        assertFalse(billing.containsAll("", "a"));
        assertTrue(billing.containsAll("a,b", "b,a"));
        assertTrue(billing.containsAll("a", ",a,"));
        assertFalse(billing.containsAll("a,c", "a,b"));
        assertFalse(billing.containsAll("a,b", "c,a"));
    }
}
