/*
 * Static helpers over the private "SyronorBilling" preferences file that hold the billing state.
 * The point balance is stored AES-encrypted and Base64-encoded under an encrypted key. Every read
 * or write goes through migratePoints first, which converts an older plain-int entry. The monthly
 * limit, monthly point total, debug flag, server time and entitled item list are stored in plain
 * form. saveServerTime ties these together by clearing the monthly total whenever the server month
 * changes. The few instance methods read through the Context given to the constructor.
 */
package game.syronor.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BillingPrefs {
	
    public interface ResultListener {
        public void onSuccess(String itemId);
        public void onError(String itemId);
    }

    static ResultListener listener;

    protected Context context;

    public BillingPrefs(Context context) {
        this.context = context;
    }

    /**
     * Used for both encrypt and decrypt. Changing it makes stored balances unreadable.
     */
    public static final byte[] key = "PLACEHOLDER_KEY_".getBytes();

    private static int cachedOrientation = -1;

	private static boolean debugMode = false;

    /**
     * The lookup key is encrypt("POINT"), so this works only because encrypt gives the same output
     * for the same input every time. No stored value means a balance of 0.
     */
    public int getPoint() {
    	migratePoints(context);

		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		String strStr = sp.getString(encrypt("POINT"), "");

		if (strStr.equals("")) {
			return 0;
		}
		return Integer.parseInt(decrypt(strStr));
    }
	
	protected static int addPoint(int pointCount, Context context){
		return consumePoint(-pointCount, context);
	}

	//point
	protected static synchronized int consumePoint(int pointCount, Context context){
		// Read-modify-write under the class lock, so concurrent adds and consumes in this process
		// do not lose updates. With a balance of 100, consumePoint(30) stores and returns 70, and
		// addPoint(50) stores 150. Nothing stops the balance from going negative.
		migratePoints(context);

		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		String strStr = sp.getString(encrypt("POINT"), "");
		int str = (!strStr.equals("") ? Integer.parseInt(decrypt(strStr)) : 0) - pointCount;

		SharedPreferences.Editor editor = sp.edit();
		editor.putString(encrypt("POINT"), encrypt(String.valueOf(str)));
		// commit writes synchronously, so the new balance is on disk before it is returned.
		editor.commit();
		return str;
	}

	/**
	 * Shares the class lock with consumePoint. A legacy int under the literal "POINT" key is
	 * re-stored encrypted and the plain key is removed, so the move happens at most once.
	 */
	protected static synchronized void migratePoints(Context context) {
		if (debugMode) {
			return;
		}

		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		if (sp.contains("POINT")) {
			SharedPreferences.Editor editor = sp.edit();
			int point = sp.getInt("POINT", 0);
			editor.putString(encrypt("POINT"), encrypt(String.valueOf(point)));
			editor.remove("POINT");
			editor.commit();
		}
	}
	
	//monthly_limit
	protected static int getMonthlyLimit(Context context){
		// Returns 0 until the age check has stored a limit.
		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		return sp.getInt("MONTHLY_LIMIT", 0);
	}
	protected static void setMonthlyLimit(int limit, Context context){
		SharedPreferences.Editor editor = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE).edit();
		editor.putInt("MONTHLY_LIMIT", limit);
        editor.commit();
	}
	
	public static int getCachedOrientation() {
		return cachedOrientation;
	}
	
	//monthly_point
	public static int getMonthlyPoint(Context context){
		// The running monthly purchase total, cleared by saveServerTime at a month change.
		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		return sp.getInt("MONTHLY_POINT", 0);
	}
	
	protected static void addMonthlyPoint(int pointCount, Context context){
		// Reads then writes: a total of 200 plus 50 becomes 250.
		int monthlyPoint = getMonthlyPoint(context);
		setMonthlyPoint(monthlyPoint + pointCount, context);
	}
	
	protected static void setMonthlyPoint(int pointCount, Context context){
		SharedPreferences.Editor editor = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE).edit();
		editor.putInt("MONTHLY_POINT", pointCount);
        editor.commit();
	}
	
	protected static boolean isDebugMode(Context context) {
		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Reads the stored preference, not the static debugMode field above.
		return sp.getBoolean("KB_IS_DEBUG", false);
	}

	/**
	 * AES with the fixed key, output Base64 without line breaks. Any failure returns the literal
	 * "Error" instead of throwing.
	 */
	private static String encrypt(String str){
		try{
		String srcText = str;

	    SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

	    Cipher cipher = Cipher.getInstance("AES");

	    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

	    byte[] cipherText = cipher.doFinal(srcText.getBytes());

	    return new String(Base64.encode(cipherText, Base64.NO_WRAP));
		}catch(Exception e){
			e.printStackTrace();
			return "Error"; 
		}
	}

	/**
	 * Reverses encrypt: Base64-decode, then AES-decrypt with the same key. Any failure also
	 * returns "Error".
	 */
	private static String decrypt(String str){
		try{
	    byte[] decodedBytes = Base64.decode(str.getBytes(), Base64.NO_WRAP);

	    SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
	    Cipher decipher = Cipher.getInstance("AES");

	    decipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

	    byte[] decryptedFinalBytes = decipher.doFinal(decodedBytes);

	    return new String(decryptedFinalBytes);
		}catch(Exception e){
			e.printStackTrace();
			return "Error"; 
		}
	}
	
	public synchronized int getMaxPoint(){
		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		// Defaults to 13000 when MAX_POINT was never stored.
		return sp.getInt("MAX_POINT", 13000);
	}


	public synchronized int getMarket(){
		SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
		return sp.getInt("MARKET", 0);
	}

	private static HashSet<String> getInstalledPackages(Context context) {
		HashSet<String> packages = new HashSet<String>();
		// Collects the package name of every installed application.
		for (ApplicationInfo app : context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)) {
			packages.add(app.packageName);
		}
		return packages;
	}
	/**
	 * True as soon as any listed package name is installed.
	 */
	protected static boolean hasExcludedApp(Context context) {
		List<String> excluded = Arrays.asList("cc.madkite.freedom");
		HashSet<String> installed = getInstalledPackages(context);
	    for (String packageName : excluded) {
	    	if (installed.contains(packageName)) {
	    		return true;
	    	}
	    }
		return false;
	}

    public static HashSet<String> getEntitledItems(Context context) {
    	SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
    	// Entitled item ids are kept as one comma-joined string.
    	String data = sp.getString("ENTITLED_ITEM", "");
            HashSet<String> values = new HashSet<String>();

            // ","区切りにして復元する
    	for (String value : data.split(",")) {
    		values.add(value);
    	}
    	return values;
    }

    /**
     * Compares month and year in the default calendar. For example, a stored time in one month
     * followed by a server time in the next clears the monthly total. A stored time in the same
     * month leaves it unchanged. The new time is stored either way.
     */
    protected static void saveServerTime(Date serverTime, Context context) {
    	SharedPreferences sp = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
    	long saved = sp.getLong("SERVER_TIME", 0);
       	Calendar savedCal = Calendar.getInstance();
       	savedCal.setTime(new Date(saved));
       	Calendar serverCal = Calendar.getInstance();
       	serverCal.setTime(serverTime);

       	SharedPreferences.Editor editor = sp.edit();
       	if (savedCal.get(Calendar.MONTH) != serverCal.get(Calendar.MONTH)
       			|| savedCal.get(Calendar.YEAR) != serverCal.get(Calendar.YEAR)) {
       		setMonthlyPoint(0, context);
       	}
    	editor.putLong("SERVER_TIME", serverTime.getTime());
        editor.commit();
    }

    /**
     * Merges new ids into the stored set, so duplicates collapse. Existing {a, b} plus [c, a]
     * saves "a,b,c" in the set's iteration order.
     */
    public static void saveEntitledItems(String[] items, Context context) {
    	HashSet<String> values = getEntitledItems(context);
    	for (String item : items) {
    		values.add(item);
    	}

        StringBuffer sb = new StringBuffer();
        // Delimiterで連結して保存する文字列にする
        int counter = 0;
        for ( String str : values){
        	sb.append(str);
            counter++;
            // Stopping at the last element keeps a trailing comma off the string.
            if(counter == values.size()){
            	break;
            }
            sb.append(","); // 区切り文字
        }
        SharedPreferences.Editor _pref = context.getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE).edit();
        _pref.putString("ENTITLED_ITEM", sb.toString());

        _pref.commit();
    }
}
