package syronor.hitpoint.mateki;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Stores a queue of item/notification pairs under indexed keys, plus a 10-slot history, in the
 * preference file named args + "KEY".
 */
public class NotifyStore {

    private final int maxItems = 10;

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

    public NotifyStore(Context context, String args) {

        prefs = context.getSharedPreferences(args + "KEY", Context.MODE_PRIVATE);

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

        int list_Count = getItemCount();
        ArrayList<String> list = new ArrayList();
        ArrayList<String> list2 = new ArrayList();
        ArrayList<String> list3 = new ArrayList();
        String str = getNotifyList();

        // With no items, nothing is read or written.
        if (list_Count > 0) {
            for (int i = 0; i < list_Count; i += 1) {
                list.add(prefs.getString(itemListKey + i, "noItemData"));
                list2.add(prefs.getString(notifyListKey + i, "noNotifyData"));
            }
            for (int i = 0; i < maxItems; i++) {
                list3.add(prefs.getString(oldNotifyListKey + i, "noOldNotifyData"));
            }

            // The remaining entries shift down one, so old index 1 becomes index 0. The history
            // drops its oldest entry, the last slot.
            int cnt = list_Count - 1;
            list.remove(0);
            list2.remove(0);
            list3.remove(maxItems - 1);

            // clear removes every key in this file, so every surviving value must be written back
            // from the lists before the next commit.
            editor.clear();
            editor.commit();

            editor.putBoolean(requestCheckKey, requestFlag);
            editor.putInt(itemCountKey, cnt);

            String[] arr = list.toArray(new String[0]);
            String[] arr2 = list2.toArray(new String[0]);
            String[] arr3 = list3.toArray(new String[0]);


            if (cnt > 0) {
                for (int i = 0; i < cnt; i += 1) {

                    editor.putString(itemListKey + i, arr[i]);
                    editor.putString(notifyListKey + i, arr2[i]);

                }
            } 
            // Slot 0 gets notifyList as read at construction. Slots 1 to 9 take the previous
            // slots 0 to 8.
            editor.putString(oldNotifyListKey + 0, str);

            for (int i = 1; i < maxItems; i += 1) {
                editor.putString(oldNotifyListKey + i, arr3[i - 1]);
            }

            editor.commit();

        }

    }

}
