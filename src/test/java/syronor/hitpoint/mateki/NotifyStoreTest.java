/*
 * Checks NotifyStore.rotateNotifyHistory against a preferences file seeded with a queue of three
 * item/notice pairs and a full ten-slot history. One rotation removes the head pair, moves the
 * others down one index, lowers ITEMCNT and pushes the removed notice into history slot 0,
 * dropping the oldest entry. Once the queue is drained the count stays at 0 and rotation changes
 * nothing.
 */
package syronor.hitpoint.mateki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotifyStoreTest {

    @Test
    public void rotationDropsTheFirstEntryShiftsTheRestAndPushesTheHistory() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("pushKEY", Context.MODE_PRIVATE);
        // REQUESTCHACK is seeded as false and must still be false after rotation.
        SharedPreferences.Editor e = prefs.edit().putBoolean("REQUESTCHACK", false).putInt("ITEMCNT", 3);
        for (int i = 0; i < 3; i++) {
            e.putString("ITEM_LIST" + i, "item" + i).putString("NOTIFY_LIST" + i, "note" + i);
        }
        for (int i = 0; i < 10; i++) {
            e.putString("OLD_NOTIFY_LIST" + i, "old" + i);
        }
        // commit writes synchronously, so the store reads the seeded values.
        e.commit();

        new NotifyStore(context, "push").rotateNotifyHistory();
        assertFalse(prefs.getBoolean("REQUESTCHACK", true));
        assertEquals(2, prefs.getInt("ITEMCNT", -1));
        assertEquals("item1", prefs.getString("ITEM_LIST0", null));
        assertEquals("note2", prefs.getString("NOTIFY_LIST1", null));
        // The slots the shifted pairs left behind are removed, not kept as stale copies.
        assertFalse(prefs.contains("ITEM_LIST2") || prefs.contains("NOTIFY_LIST2"));
        assertEquals("note0", prefs.getString("OLD_NOTIFY_LIST0", null));
        // The history shifts down one slot and drops its oldest entry.
        for (int i = 1; i < 10; i++) {
            assertEquals("old" + (i - 1), prefs.getString("OLD_NOTIFY_LIST" + i, null));
        }

        // The last entry leaves an empty queue, which a further rotation leaves alone.
        new NotifyStore(context, "push").rotateNotifyHistory();
        new NotifyStore(context, "push").rotateNotifyHistory();
        // Two more rotations remove item1 and then item2, so note2 is the last notice pushed into
        // the history.
        assertEquals(0, prefs.getInt("ITEMCNT", -1));
        assertFalse(prefs.contains("ITEM_LIST0"));
        assertEquals("note2", prefs.getString("OLD_NOTIFY_LIST0", null));
        new NotifyStore(context, "push").rotateNotifyHistory();
        assertEquals("note2", prefs.getString("OLD_NOTIFY_LIST0", null));
    }
}
