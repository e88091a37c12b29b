/*
 * Checks how ServerItemList reads the server's reply. Entries are separated by commas, and each is
 * keyed on its first field with the third field as a quantity. An empty reply, or one starting
 * with ERR, yields no items at all.
 */
package game.syronor.billing.gplay.inapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerItemListTest {
    @Test
    public void emptyOrErrorReplyHasNoItems() {
        assertTrue(new ServerItemList("").isEmpty());
        assertTrue(new ServerItemList("ERR").isEmpty());
        // An ERR_ prefix voids the whole reply, including the valid entry after it.
        assertTrue(new ServerItemList("ERR_NOITEM,gem_100=120=100").isEmpty());
    }

    @Test
    public void entriesKeyOnCodeWithTheThirdFieldAsQuantity() {
        // The trailing comma adds no entry, so exactly two codes result.
        ServerItemList list = new ServerItemList("gem_100=120=100,unlock_all=480=0,");
        assertTrue(list.contains("gem_100"));
        assertFalse(list.contains("120"));
        assertEquals(Integer.valueOf(100), list.getQuantity("gem_100"));
        // gem_100, with quantity 100, counts as purchased, while unlock_all, with quantity 0, does
        // not, so getPurchasedItems holds only gem_100.
        assertTrue(list.isPurchased("gem_100"));
        assertFalse(list.isPurchased("unlock_all"));
        assertArrayEquals(new String[] {"gem_100"}, list.getPurchasedItems());
        assertEquals(2, list.getItemCodes().length);
    }
}
