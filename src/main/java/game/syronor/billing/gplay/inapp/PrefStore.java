/*
 * Persists billing state in a private SharedPreferences file: a uuid, a boolean flag and purchase
 * records kept as comma-joined strings. saveRecord appends one entry to each of three parallel
 * lists and passes the payload to saveOldNotify, which keeps a separate history trimmed to the
 * newest 20 entries. Every write goes through one shared Editor and commits synchronously.
 * clearRecords empties the three record lists but leaves the uuid, the flag and the payload
 * history.
 */
package game.syronor.billing.gplay.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PrefStore {
    SharedPreferences prefs;
    /**
     * Created once in the constructor and reused by every setter.
     */
    SharedPreferences.Editor prefsEditor;

    public PrefStore(Context con, String pname) {
      prefs = con.getSharedPreferences(pname, Context.MODE_PRIVATE);
      prefsEditor = prefs.edit();
    }

	public String getUuid(){
		// Returns "" when no uuid is stored, which callers test for.
		String temp = prefs.getString("SYRONOR_UUID", "");
		return temp;
	}

    public void saveUuid(String value) {
        prefsEditor.putString("SYRONOR_UUID", value);
        prefsEditor.commit();
    }

    /**
     * Appends userId, itemId and payLoad to three parallel comma-separated lists, so the same
     * index in SYRONOR_BACKUP, SYRONOR_DAY and SYRONOR_NOTIFY belongs to one record. A value containing
     * a comma would shift the later entries.
     */
    public void saveRecord(String userId, String itemId, String payLoad){
		String saveDat = getBackup();
		// The default is "", so the first record starts a list with no leading comma.
		if(saveDat.equals("") || saveDat == null){
			saveDat = "";
			saveDat = saveDat + userId;
		}else{
			saveDat =saveDat + "," + userId;
		}
		Log.i("saveDat","saveDat=" + saveDat);
		String saveDay = getDay();
		if(!saveDay.equals("") && saveDay != null){
			saveDay = saveDay + "," + itemId;
		}else{
			saveDay = itemId;
		}
		Log.i("saveDay","saveDay=" + saveDay);
		String saveNotify = getNotify();
		if(!saveNotify.equals("") && saveNotify != null){
			saveNotify = saveNotify + "," + payLoad;
		}else{
			saveNotify = payLoad;
		}
		Log.i("saveNotify","saveNotify=" + saveNotify);
	    // Only a non-null payload enters the history.
	    if(payLoad != null){
	    	saveOldNotify(payLoad);
	    }
    	prefsEditor.putString("SYRONOR_BACKUP", saveDat);
    	prefsEditor.putString("SYRONOR_DAY", saveDay);
    	prefsEditor.putString("SYRONOR_NOTIFY", saveNotify);
    	prefsEditor.commit();
  	}

	public void setFlag(boolean value){

		// The key spelling "SYRONOR_FALG" must match getFlag and any data already stored under it.
		prefsEditor.putBoolean("SYRONOR_FALG", value);
		prefsEditor.commit();
	}

	public void saveOldNotify(String value){
		String strNotify = getOldNotify();
		if(!strNotify.equals("") && strNotify != null){
			strNotify = strNotify + "," + value;
		}else{
			strNotify = value;
		}
		// split drops trailing empty strings, so a list ending in a comma counts one entry fewer
		// than its commas suggest.
		String[] strOldNotify = strNotify.split(",");
		int cnt = strOldNotify.length;
		int del = 20;
		// For example, 23 entries give delcnt 3; each pass drops the text up to and including the
		// first comma, so three passes leave entries 4 to 23.
		int delcnt = cnt-del;
		String oldNotify = strNotify;
		if(delcnt > 0){
			// 古いものから削除して最新20件を残す
			for(int i = 0;i < delcnt; i++){
				//最初の","の位置
				int left = oldNotify.indexOf(",");
				oldNotify = oldNotify.substring(left+1);
			}
			Log.i("OLD_NOTIFY","delcnt=" + delcnt);
		}
		Log.i("OLD_NOTIFY","strNotify=" + strNotify);
		Log.i("OLD_NOTIFY","cnt=" + cnt);
		Log.i("OLD_NOTIFY","OLD_NOTIFY=" + oldNotify);
		prefsEditor.putString("SYRONOR_OLDNOTIFY", oldNotify);
		prefsEditor.commit();
	}

	public boolean getFlag(){
		boolean temp = prefs.getBoolean("SYRONOR_FALG",false);
		return temp;
	}

	public String getBackup(){
		String temp = prefs.getString("SYRONOR_BACKUP", "");
		return temp;
	}

	public String getDay(){
		String temp = prefs.getString("SYRONOR_DAY", "");
		return temp;
	}

    public String getNotify(){
    	String temp = prefs.getString("SYRONOR_NOTIFY", "");
    	return temp;
    }

    public String getOldNotify(){
    	String temp = prefs.getString("SYRONOR_OLDNOTIFY", "");
    	return temp;
    }

    public void clearRecords(){
    	// SYRONOR_OLDNOTIFY is not cleared here.
    	prefsEditor.putString("SYRONOR_BACKUP", "");
    	prefsEditor.putString("SYRONOR_DAY", "");
    	prefsEditor.putString("SYRONOR_NOTIFY", "");
    	prefsEditor.commit();
    }
}
