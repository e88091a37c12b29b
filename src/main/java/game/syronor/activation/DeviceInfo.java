/*
 * Gathers device and app facts for an activation flow: a locale-formatted timestamp, mobile and
 * Wi-Fi connection states, and checks on the app's own signing certificate, debug flag and one
 * superuser package. Every method is static and reads only the Context passed in, apart from the
 * signature check, which also compares against the fixed expectedSignature array. Most methods
 * catch their failures and fall back to a default such as an empty string, UNKNOWN, false or null
 * instead of throwing.
 */
package game.syronor.activation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public final class DeviceInfo {
    /**
     * Joins the locale's long date format with a 24-hour clock time, so the result reads as the
     * long date, a space, then a time such as "14:05:09"; any failure prints the stack trace and
     * yields an empty string.
     */
    public static final String formatDateTime(Context context, long timeMillis) {
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeMillis);
      DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
      dateFormat.setCalendar(calendar);
      return dateFormat.format(Long.valueOf(timeMillis)) + " " + simpleDateFormat.format(Long.valueOf(timeMillis));
    } catch (Exception exception) {
      exception.printStackTrace();
      return "";
    } 
  }
  
  public static final String getImei(Context context) {
    return "dummyIMEI";
  }
  
  public static final String getImsi(Context context) {
    return "dummyIMSI";
  }
  
  public static final String getMobileState(Context context) {
    try {
      // No info for the mobile network reports DISCONNECTED, while an exception, such as
      // a null service, reports UNKNOWN.
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
      if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
        state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState(); 
      return state.name();
    } catch (Exception exception) {
      exception.printStackTrace();
      return NetworkInfo.State.UNKNOWN.name();
    } 
  }
  
  public static final String getWifiState(Context context) {
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
      // Wi-Fi has the same fallbacks as the mobile state.
      if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
        state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState(); 
      return state.name();
    } catch (Exception exception) {
      exception.printStackTrace();
      return NetworkInfo.State.UNKNOWN.name();
    } 
  }
  
  /**
   * Returns true only when the mobile network (type 0, TYPE_MOBILE) reports CONNECTED; missing
   * network info leaves the state at DISCONNECTED and so gives false, as does any exception.
   */
  public static final boolean isMobileConnected(Context context) {
    boolean connected = true;
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
      NetworkInfo.State defaultState = NetworkInfo.State.DISCONNECTED;
      NetworkInfo.State state = defaultState;
      if (connectivityManager.getNetworkInfo(0) != null)
        state = connectivityManager.getNetworkInfo(0).getState(); 
      if (state != NetworkInfo.State.CONNECTED)
        connected = false; 
      return connected;
    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    } 
  }
  
  public static String normalize(String value) {
    return value;
  }
  
  public static String sanitize(String value) {
    return value;
  }
  
  // SHA-256 of the expected signing certificate
  public static final byte[] expectedSignature = new byte[] { 
      23, 82, -32, 54, -117, -72, -40, 15, 39, 9, 
      1, 16, -85, 102, -41, 123, -123, 111, -79, -125, 
      -47, -89, -4, -86, -100, 126, 37, -73, -80, 8, 
      -26, 45 };
  
  /**
   * A null hash from getSignatureHash compares unequal to the expected array, so a failed package
   * lookup or digest counts as invalid.
   */
  public static boolean isSignatureValid(Context context) {
    if (Arrays.equals(getSignatureHash(context), expectedSignature)) {
      return true;
    } 
    return false;
  }
  
  public static byte[] getSignatureHash(Context context) {
    try {
      // Flag 64 is GET_SIGNATURES; only the first certificate is hashed, taken in its hex
      // character form and encoded with the platform default charset.
      Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), 64).signatures;
      // An empty signature array hashes an empty string instead of failing.
      String signatureString = signatures.length > 0 ? signatures[0].toCharsString() : "";
      return MessageDigest.getInstance("SHA-256").digest(signatureString.getBytes());
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
      nameNotFoundException.printStackTrace();
      return null;
    } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
      noSuchAlgorithmException.printStackTrace();
      return null;
    } 
  }
  
  /**
   * Tests FLAG_DEBUGGABLE (0x2) on the app's own ApplicationInfo; a null context and a failed
   * package lookup both answer false.
   */
  public static boolean isDebuggable(Context context) {
    if (context == null)
      return false; 
    PackageManager packageManager = context.getPackageManager();
    ApplicationInfo applicationInfo;
    try {
      applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
      return false;
    } 
    return ((applicationInfo.flags & 0x2) == 2);
  }
  /**
   * Returns true only if that package name resolves on the device, and false on
   * NameNotFoundException; the context must be non-null here, as it is not checked.
   */
  public static boolean isSuperuserInstalled(Context context){
    try{
      PackageManager packageManager=context.getPackageManager();
      packageManager.getApplicationInfo("com.noshufou.android.su",0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    } 
  }
}
