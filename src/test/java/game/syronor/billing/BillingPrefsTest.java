/*
 * Checks BillingPrefs' storage in the SyronorBilling prefs file: points kept as a single encoded
 * entry, a plain POINT value migrated on first read, monthly points cleared when the saved server
 * time moves to another month, and entitled items merged across saves.
 */
package game.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Points, monthly points and entitled items in BillingPrefs. */
@RunWith(RobolectricTestRunner.class)
public class BillingPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);

    @Test
    public void pointsAreStoredEncryptedAndAddedAndConsumed() {
        assertEquals(0, new BillingPrefs(context).getPoint());
        assertEquals(100, BillingPrefs.addPoint(100, context));
        assertEquals(70, BillingPrefs.consumePoint(30, context));
        assertEquals(70, new BillingPrefs(context).getPoint());

        // After adding 100 and using 30, the file holds one entry whose key does not mention POINT
        // and whose value does not show 70 in plain form.
        assertEquals(1, sp.getAll().size());
        for (String key : sp.getAll().keySet()) {
            assertFalse(key.contains("POINT"));
            assertFalse(String.valueOf(sp.getAll().get(key)).contains("70"));
        }
    }

    @Test
    public void plainPointIsMigrated() {
        // A plain int 42 under POINT is read, then removed; adding 8 to the migrated 42 gives 50.
        sp.edit().putInt("POINT", 42).commit();
        assertEquals(42, new BillingPrefs(context).getPoint());
        assertFalse(sp.contains("POINT"));
        assertEquals(50, BillingPrefs.addPoint(8, context));
    }

    private static Date day(int year, int month, int day) {
        // GregorianCalendar months start at zero, hence the Calendar month constants.
        return new GregorianCalendar(year, month, day).getTime();
    }

    @Test
    public void monthlyPointsResetWhenServerMonthChanges() {
        // Saving January 31 keeps the 300 points, and February 1 clears them. Later, February 2026
        // also clears the 200 added in February 2025, so the same month in another year counts as
        // a change.
        BillingPrefs.saveServerTime(day(2025, Calendar.JANUARY, 10), context);
        BillingPrefs.addMonthlyPoint(300, context);
        BillingPrefs.saveServerTime(day(2025, Calendar.JANUARY, 31), context);
        assertEquals(300, BillingPrefs.getMonthlyPoint(context));
        BillingPrefs.saveServerTime(day(2025, Calendar.FEBRUARY, 1), context);
        assertEquals(0, BillingPrefs.getMonthlyPoint(context));

        BillingPrefs.addMonthlyPoint(200, context);
        BillingPrefs.saveServerTime(day(2026, Calendar.FEBRUARY, 1), context);
        assertEquals(0, BillingPrefs.getMonthlyPoint(context));
    }

    @Test
    public void entitledItemsAreKept() {
        BillingPrefs.saveEntitledItems(new String[] {"sword", "shield"}, context);
        // A second save adds to the stored items rather than replacing them.
        BillingPrefs.saveEntitledItems(new String[] {"potion"}, context);
        HashSet<String> items = BillingPrefs.getEntitledItems(context);
        assertTrue(items.contains("sword"));
        assertTrue(items.contains("shield"));
        assertTrue(items.contains("potion"));
    }
}
