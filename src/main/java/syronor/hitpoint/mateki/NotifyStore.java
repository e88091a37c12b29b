package syronor.hitpoint.mateki;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Stores a queue of item/notification pairs under indexed keys, plus a 10-slot history, in the
 * preference file named name + "KEY".
 */
public class NotifyStore {

    private final int historySize = 10;

    private final String requestCheckKey = "REQUESTCHACK";
    private final String itemCountKey = "ITEMCNT";
    private final String notifyListKey = "NOTIFY_LIST";
    private final String itemListKey = "ITEM_LIST";
    private final String oldNotifyListKey = "OLD_NOTIFY_LIST";

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    public boolean requestChecked;
    public int itemCount;
    public String itemList;
    public String notifyList;

    public NotifyStore(Context context, String name) {

        prefs = context.getSharedPreferences(name + "KEY", Context.MODE_PRIVATE);

        // Defaults to true when the key has never been written.
        requestChecked = prefs.getBoolean(requestCheckKey, true);

        itemCount = prefs.getInt(itemCountKey, 0);

        // Only entry 0 of each list is read at construction.
        itemList = prefs.getString(itemListKey + "0", "");

        notifyList = prefs.getString(notifyListKey + "0", "");

        editor = prefs.edit();

    }

    public boolean isRequestChecked() {
        return requestChecked;
    }

    public int getItemCount() {
        return itemCount;
    }

    
    public String getNotifyList() {
        return notifyList;
    }

    // Drops the first pending entry and pushes the current notification onto the old-notification history
    public void rotateNotifyHistory() {
        boolean requestFlag = isRequestChecked();

        int count = getItemCount();
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> notifies = new ArrayList<String>();
        ArrayList<String> oldNotifies = new ArrayList<String>();
        String currentNotify = getNotifyList();

        // With no items, nothing is read or written.
        if (count > 0) {
            for (int i = 0; i < count; i += 1) {
                items.add(prefs.getString(itemListKey + i, "noItemData"));
                notifies.add(prefs.getString(notifyListKey + i, "noNotifyData"));
            }
            for (int i = 0; i < historySize; i++) {
                oldNotifies.add(prefs.getString(oldNotifyListKey + i, "noOldNotifyData"));
            }

            // The remaining entries shift down one, so old index 1 becomes index 0. The history
            // drops its oldest entry, the last slot.
            int newCount = count - 1;
            items.remove(0);
            notifies.remove(0);
            oldNotifies.remove(historySize - 1);

            // clear removes every key in this file, so every surviving value must be written back
            // from the lists before the next commit.
            editor.clear();
            editor.commit();

            editor.putBoolean(requestCheckKey, requestFlag);
            editor.putInt(itemCountKey, newCount);

            String[] itemArray = items.toArray(new String[0]);
            String[] notifyArray = notifies.toArray(new String[0]);
            String[] oldNotifyArray = oldNotifies.toArray(new String[0]);


            if (newCount > 0) {
                for (int i = 0; i < newCount; i += 1) {

                    editor.putString(itemListKey + i, itemArray[i]);
                    editor.putString(notifyListKey + i, notifyArray[i]);

                }
            } 
            // Slot 0 gets notifyList as read at construction. Slots 1 to 9 take the previous
            // slots 0 to 8.
            editor.putString(oldNotifyListKey + 0, currentNotify);

            for (int i = 1; i < historySize; i += 1) {
                editor.putString(oldNotifyListKey + i, oldNotifyArray[i - 1]);
            }

            editor.commit();

        }

    }

}
