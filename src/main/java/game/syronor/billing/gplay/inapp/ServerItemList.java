/*
 * Parses a comma-separated history string into a map from item code to quantity, once, in the
 * constructor; the other methods only read the map. isPurchased and getPurchasedItems count only
 * non-zero quantities, while contains and getItemCodes count any stored code.
 */
package game.syronor.billing.gplay.inapp;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Purchased items parsed from a comma-separated history string; each entry maps an item code to a
 * quantity.
 */
public class ServerItemList {
    /**
     * A code that appears twice keeps the quantity of its last entry, since put replaces the
     * earlier value.
     */
    private Map<String, Integer> items = new HashMap<String, Integer>();

	// 購入済みアイテム
	public ServerItemList(String historyResult){
		// For example, "a=x=1,b=y=0" yields the entries a mapped to 1 and b mapped to 0; split
		// drops trailing empty strings.
		String foo[] = historyResult.split(",");
		String item[];
		Log.i("GameInventory", "foo.length: " + Integer.toString(foo.length));
		Log.i("GameInventory", "items[0].equals: " + foo[0]);

		// An empty first entry, or one containing "ERR", leaves the map empty, so isEmpty()
		// reports true.
		if(foo.length > 0 && foo[0].equals("") == false && foo[0].contains("ERR") == false){

			for (int i=0; i < foo.length; i++) {
				// Each entry is split on "="; the first field is the key and the third field is
				// the quantity, e.g. "a=x=2" stores a → 2.
				item = foo[i].split("=");
				if(item.length > 0 && item[0].equals("") == false){
					// KEY：item code String / VALUE：Integer bill qty
					items.put(item[0], Integer.parseInt(item[2]));
				}
			}
		}
		Log.i("GameInventory", "mInventory: " + items.toString());
	}

	public boolean isEmpty(){
		if(items.size() == 0){
			return true;
		}
		return false;
	}

	public boolean contains(String key){
		return items.containsKey(key);
	}

	public boolean isPurchased(String key){
	    // The stored Integer is unboxed and compared with 0, so a code stored with quantity 0
	    // reads as not purchased.
	    return  items.get(key) != 0;
    }

    /**
     * Returns only codes whose stored quantity is non-zero, in HashMap iteration order, which is
     * unspecified.
     */
    public String[] getPurchasedItems() {
        ArrayList<String> list = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            if (entry.getValue() != 0) {
                list.add(entry.getKey());
            }
        }
        return list.toArray(new String[0]);
    }

	public Integer getQuantity(String key) {
	    // Null for a code that is not stored.
	    return items.get(key);
    }

    /**
     * Returns every key, including those with quantity zero.
     */
    public String[] getItemCodes() {
        ArrayList<String> list = new ArrayList<String>();
        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            list.add(entry.getKey());
        }
        return list.toArray(new String[0]);
    }
}
