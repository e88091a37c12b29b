/*
 * Coordinates license activation for the host app. init stores the calling context and mode in
 * static fields. launchActivation picks and starts one activation activity, and isActivated
 * reports whether the app counts as licensed under that mode. A debug package with a valid
 * signature can short-circuit both calls through checkDebugLicense. Activation activities report
 * through addLogEntry and the static callback, and sendBugReport mails the collected log with
 * device details. init must run first on the UI thread, because most methods read appContext and
 * the handler.
 */
package game.syronor.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.weltalin.android.ymarket.secretdeliver.YSecretDeliver;
import jp.co.weltalin.android.ymarket.secretdeliver.common.IYSecretDeliverStatus;

public class ActivationManager {
    /**
     * Checks run in a fixed order. A licensed debug package returns first, then Disabled returns,
     * and only then is a missing init an error. So Disabled mode without init returns quietly,
     * while any other mode throws.
     */
    public void launchActivation() {
        if (checkDebugLicense()) {
            return;
        }
        if (mode == ActivationMode.Disabled) {
            return;
        }
        if (!initialized) {
            throw new IllegalStateException("Initialize this class with init method.");
        }
        Intent intent = null;
        String pn = appContext.getPackageName();
        // Auto is split by package name: a name containing "teikoku" goes to CActivation and any
        // other name to GActivation. In Both mode, googleActive decides which of the two runs.
        if (mode == ActivationMode.Syronor
                || (mode == ActivationMode.Auto && pn.contains("teikoku"))
                || (mode == ActivationMode.Both && !googleActive)) {
            // The CActivation and GActivation paths start a fresh log, so a later bug report holds
            // only the latest attempt's entries. googleActive records the chosen path for
            // isActivated.
            clearLogEntries();
            googleActive = false;
            intent = new Intent(appContext, CActivation.class);
            intent.putExtra("ACTIVATION", "GO");
        } else if (mode == ActivationMode.Android
                || (mode == ActivationMode.Auto && !pn.contains("teikoku"))
                || (mode == ActivationMode.Both && googleActive)) {
            clearLogEntries();
            googleActive = true;
            intent = new Intent(appContext, GActivation.class);
        } else if (mode == ActivationMode.Yahoo) {
        	// The Yahoo and Tstore paths keep the existing log and leave googleActive untouched.
        	intent = new Intent(appContext, YActivation.class);
        } else if (mode == ActivationMode.Tstore) {
            intent = new Intent(appContext, TstoreActivation.class);
        } else {
            return;
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // NEW_TASK lets startActivity run from appContext, which init accepts as any Context
        // rather than an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);

    }

    private static ActivationManager instance;
    /**
     * Both contexts are set to the same object by init. activityContext's class is what
     * returnToCaller restarts.
     */
    private static Context appContext;
    private static Context activityContext;

    /**
     * Set by YActivation after a successful run. isActivated in Yahoo mode returns false while it
     * is null.
     */
    YSecretDeliver secretDeliver = null;
    /**
     * T-Store クラウドアクティベーターの状態
     */
    public boolean tstoreEnabled = false;

    /**
     * Set once by init. Later init calls return early, so mode and context cannot be replaced by
     * calling init again.
     */
    private static boolean initialized;

    /***
     * Google Playアクティベーションを行っているか？
     */
    private static boolean googleActive;
    /**
     * アクティベーションログ
     */
    private static ArrayList<LogEntry> logEntries;

    /***
     * アクティベーションモード
     */
    private static ActivationMode mode;

    /**
     * アクティベーション動作中か？
     */
    public static boolean inProgress;

    /**
     * アクティベーションコールバック
     */
    public static ActivityCallback callback;

    /**
     * アクティベーションモード：アクティベーションの種類を示す
     *
     */
    public enum ActivationMode {
        /**
         * Google Playのみ
         */
        Android,
        /**
         * Kemcoクラウドのみ
         */
        Syronor,
        /**
         * teikokuを含む場合はKemco
         * 含まない場合はGoogle Play
         */
        Auto,
        /**
         * 無効化
         */
        Disabled,

        /**
         * Google PlayとKemcoの両方
         */
        Both,

        /**
         * Yahoo認証
         */
        Yahoo,
        /**
         * TStoreクラウドアクティベーター
         * */
        Tstore,
    }

    private ActivationManager() {
    }

    public static synchronized ActivationManager getInstance() {
        if (instance == null) {
            instance = new ActivationManager();
        }
        return instance;
    }

    /**
     * The callback runs before the entry is appended. logEntries is null until init or
     * clearLogEntries, so a call before init throws after notifying the callback.
     */
    public static void addLogEntry(LogEntry entry)
    {
        if (ActivationManager.callback != null)
        {
            ActivationManager.callback.onLogEntryAdded(entry);
        }
        logEntries.add(entry);
    }

    /**
     * Failures while building the body are caught and their text is appended, so the mail is still
     * sent with whatever was gathered. The subject lookup and the final startActivity sit outside
     * that catch and need appContext set.
     */
    protected static void sendBugReport()
    {
        StringBuffer sbuf = new StringBuffer();
        try{
	        sbuf.append(appContext.getString(ResourceIds.StringIds.ka_mailbody));
	
	        if (ActivationManager.appContext != null) {
	        	sbuf.append("App:"+ appContext.getPackageName()+"\n");
	        }
	        sbuf.append("Brand:"+Build.BRAND+"\n");
	        sbuf.append("Device:"+Build.MODEL+"\n");
	        sbuf.append("OS:"+Build.VERSION.RELEASE+"\n");
	        sbuf.append("Time:"+DeviceInfo.formatDateTime(ActivationManager.appContext,System.currentTimeMillis())+"\n");
	        sbuf.append("Language:"+Locale.getDefault()+"\n");
	        sbuf.append("Init:"+ActivationManager.mode+"\n");
	        if(ActivationManager.appContext!=null){
		        PackageManager pm = appContext.getPackageManager();
		        // getInstallerPackageName needs API level 5, so the Market line is omitted on
		        // older releases.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
		        	sbuf.append("Market:"+pm.getInstallerPackageName(appContext.getPackageName())+"\n");
		        }
		        if(DeviceInfo.isSuperuserInstalled(appContext)) {
		        	sbuf.append("SuperUser:"+"Unknown"+"\n");
		        }
		        if(DeviceInfo.isSignatureValid(appContext)) {
		        	sbuf.append("Signature:"+"Unknown"+"\n");
		        }
	        }
	        sbuf.append("\n");
	        sbuf.append("3G:"+DeviceInfo.getMobileState(appContext)+"\n");
	        sbuf.append("wifi:"+DeviceInfo.getWifiState(appContext)+"\n");
	
	        // Each entry becomes one line, e.g. index 3 with value ok gives 3:"ok".
	        for(LogEntry e:ActivationManager.logEntries) {
	        	sbuf.append(e.index+":\""+e.value+"\"\n");
	        }
        }
        catch(Exception e){
        	sbuf.append(e.toString());
        }
        Intent email = new Intent();
        // ACTION_SENDTO with mailto data limits the chooser to mail apps. The subject comes from
        // ka_mailtitle and the body is the report.
        email.setAction(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:support@mail.example"));

        email.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(ResourceIds.StringIds.ka_mailtitle));
        email.putExtra(Intent.EXTRA_TEXT, sbuf.toString());

        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivationManager.getAppContext().startActivity(email);
    }

    /**
     * Returns the live list rather than a copy, so callers that modify it change the report.
     * Before init it returns a new empty list instead of null.
     */
    public static final ArrayList<LogEntry> getLogEntries()
    {
        if (logEntries == null)
        {
            return new ArrayList<LogEntry>();
        }
        return logEntries;
    }

    public static void clearLogEntries()
    {
        // Replaces the list rather than emptying it, so a list obtained earlier from getLogEntries
        // keeps the old entries.
        logEntries = new ArrayList<LogEntry>();
    }

    public static Context getAppContext() {
        // Throws NullPointerException before init, since appContext is unset.
        return ActivationManager.appContext.getApplicationContext();
    }

    public static ActivationMode getMode() {
        return mode;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }


    static long lastCheckTime = 0;
    private static Handler handler;
    /**
     * Only the mode branches below assign this field, so under Disabled it keeps the value from an
     * earlier call.
     */
    boolean licensed = false;
    /**
     * Returns true only when the debug package is installed, its signature passes
     * DeviceInfo.isSignatureValid, and its preference for the resolved mode is false. When the
     * signature is valid, a toast is also posted through handler. handler is non-null whenever
     * appContext is, since init sets both.
     */
    private boolean checkDebugLicense()
    {
            if (appContext == null)
            {
                Log.d("SyronorContainer","デバッグアプリのチェック中targetがnullです");
                return false;
            }

            Context target;
            try {
                // CONTEXT_IGNORE_SECURITY allows a context for another package to be opened. If
                // the package is absent, the method returns false without a toast.
                target = appContext.createPackageContext("jp.syronor.activation.debug", Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                if (DeviceInfo.isDebuggable(ActivationManager.appContext)) {
                    Log.d("SyronorContainer","デバッグ用アプリがインストールされていません");
                }
                return false;
            }
            boolean valid = DeviceInfo.isSignatureValid(target);
            if (!valid)
            {
                if (DeviceInfo.isDebuggable(ActivationManager.appContext)) {
                    Log.d("SyronorContiner", "デバッグアプリの署名が違います");
                }
                return false;
            }
            else
            {
                if (DeviceInfo.isDebuggable(ActivationManager.appContext)) {
                    Log.d("SyronorContiner", "デバッグアプリの署名は正しいです");
                }
            }
            SharedPreferences prefs = target.getSharedPreferences("SyronorDebug", Context.MODE_WORLD_READABLE); // use only for debugging
            // Every flag defaults to true, meaning the check stays on. Licensing needs the flag to
            // be false, e.g. in Both mode SYRONOR false and GOOGLE true gives k|g true, so
            // licensed is false; both must be false.
            final boolean k = prefs.getBoolean("SYRONOR_AUTH_ENABLED", true);
            final boolean g = prefs.getBoolean("GOOGLE_AUTH_ENABLED", true);
            final boolean y = prefs.getBoolean("YAHOO_AUTH_ENABLED", true);
            prefs.getBoolean("KDDI_AUTH_ENABLED", true);
            final boolean o = prefs.getBoolean("OTHER_AUTH_ENABLED", true);
            if (resolveMode() == ActivationMode.Android)
            {
                licensed = !g;
            }
            else if (resolveMode() == ActivationMode.Syronor)
            {
                licensed = !k;
            }
            else if (resolveMode() == ActivationMode.Both)
            {
                licensed = !(k | g);
            }
            else if (resolveMode() == ActivationMode.Yahoo)
            {
                licensed = !y;
            }
            else if (resolveMode() == ActivationMode.Tstore)
            {
                licensed = !o;
            }
            // The toast runs on the handler's UI thread. toastShown keeps it to one showing until
            // returnToCaller or moveToBackground resets the flag.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String e = licensed ? "LISENCED" : "normal";
                    if (toastShown == false) {
                        Toast.makeText(appContext, "デバッグ用アプリに接続します(" + resolveMode().toString() + ":" + e + ")", Toast.LENGTH_SHORT).show();
                    }
                    toastShown = true;
                }
            });
            return licensed;
    }
    private static boolean toastShown = false;
    /**
     * Auto resolves by package name to Android or Syronor, and every other mode maps to itself. A
     * null mode, as before init, falls through to Disabled.
     */
    private ActivationMode resolveMode() {
        final String pn = appContext.getPackageName();
        if (mode == ActivationMode.Android
                || (mode == ActivationMode.Auto && !pn.contains("teikoku")))
        {
            return ActivationMode.Android;
        }
        else if (mode == ActivationMode.Syronor
            || (mode == ActivationMode.Auto && pn.contains("teikoku")))
        {
            return ActivationMode.Syronor;
        }
        else if (mode == ActivationMode.Disabled)
        {
            return ActivationMode.Disabled;
        }
        else if (mode == ActivationMode.Both)
        {
            return ActivationMode.Both;
        }
        else if (mode == ActivationMode.Yahoo)
        {
            return ActivationMode.Yahoo;
        }
        else if (mode == ActivationMode.Tstore)
        {
            return ActivationMode.Tstore;
        }
        else return ActivationMode.Disabled;
    }

    /**
     * Read by returnToCaller to choose which activity class to restart.
     */
    private static Context getActivityContext() {
        return activityContext;
    }


    /**
     * 初期化を行う
     * @param context 呼び出し元のコンテキストを渡す
     * @param mode アクティベーションモードを指定する
     */
    public synchronized ActivationManager init(Context context, ActivationMode mode) {
        // A repeat call ignores the new context and mode and returns the existing singleton.
        if (initialized) {
            return instance;
        }

        // The no-argument Handler created below binds to the calling thread's looper. Calling from
        // the main thread ensures the debug toasts later posted to it run on the UI thread.
        if (!Thread.currentThread().equals(context.getMainLooper().getThread()))
        {
            throw new RuntimeException("initメソッドはUIThreadからしか呼べません！onCreateなどUIのスレッドから呼ぶようにして、AsyncTaskやOpenGLのスレッドからは呼ばないでください！called from wrong thread exception.");
        }

        appContext = context;
        activityContext = context;
        initialized = true;
        ActivationManager.mode = mode;
        // Resets per-session state. An existing callback is kept, so a subclass assigned to
        // callback before init survives.
        logEntries = new ArrayList<LogEntry>();
        googleActive = false;
        inProgress = false;
        if (callback == null) {
            callback = new ActivityCallback();
        }
        handler = new Handler();

        // The constructor is private, so this is the same object init was called on when that
        // object came from getInstance.
        return getInstance();
    }

    /**
     * Disabled is answered before the debug check. Any exception thrown below is printed and
     * reported as not activated.
     */
    public boolean isActivated() {
        try {
            final String pn = appContext.getPackageName();
            boolean result;
            if (mode == ActivationMode.Disabled) return true;
            if (checkDebugLicense()) return true;
            if (mode == ActivationMode.Android
                    || (mode == ActivationMode.Auto && !pn.contains("teikoku"))) {
                // GActivation is consulted only after a launch in this process has taken the
                // Google path. Otherwise the result is false, whatever GActivation would say.
                if (googleActive) {
                    result = GActivation.isActivated(appContext);
                    return result;
                } else {
                    return false;
                }
            } else if (mode == ActivationMode.Syronor
                || (mode == ActivationMode.Auto && pn.contains("teikoku"))) {

                result = CActivation.isActivatedCached(appContext);

                return result;
            } else if (mode == ActivationMode.Both)
            {
                boolean gResult = GActivation.isActivated(appContext);
                // The non-short-circuit | always runs the cached CActivation check. The Google
                // result counts only with googleActive, e.g. gResult true, googleActive false and
                // a cached CActivation true still give true.
                return (gResult && googleActive) | CActivation.isActivatedCached(appContext);
            }
            else if (mode == ActivationMode.Yahoo)
            {
                // Only the ACTIVATED and SECRET_GETTED statuses count; every other status returns
                // false.
                if (secretDeliver == null) return false;
                IYSecretDeliverStatus.SecretDeliverStatus status = secretDeliver.a();
                switch (status)
                {
                case ACTIVATED:
                case SECRET_GETTED:
                    return true;
                }
                return false;
            }
            else if (mode == ActivationMode.Tstore)
            {
                // Returns the public tstoreEnabled field as it stands.
                return tstoreEnabled;
            }
            else return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * アクティベーションのコールバック
     *
     */
    public class ActivityCallback {
        /**
         * 指定のアクティビティを終了して呼び出し元のClassに戻す
         */
        protected void returnToCaller(Activity activity) {
            // Resetting toastShown lets the next debug check show its toast again. On success, a
            // new instance of the init context's class is started and the activation activity is
            // finished; without init, the task is sent to the back instead.
            toastShown = false;
            if (ActivationManager.isInitialized()) {
                Intent intent = new Intent(activity, ActivationManager
                        .getActivityContext().getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(intent);
                activity.finish();
            } else {
                Log.e("SyronorContainer","呼び出し元のクラスに戻れません。Activityスタックが空になっていないか、またinitされているか確認してください。");
                activity.moveTaskToBack(true);
            }
        }

        /**
         * アクティビティをバックグラウンドに移す
         */
        protected void moveToBackground(Activity activity) {
            toastShown = false;
            activity.moveTaskToBack(true);
        }

        /**
         * These hooks and onLogEntryAdded do nothing here. A subclass assigned to
         * ActivationManager.callback can override them.
         */
        protected void onActivityStarted(Activity activity) {
        }

        protected void onActivityExited(Activity activity) {
        }

        protected void onActivityStopped(Activity activity) {
        }

        /**
         * ログが追加された
         */
        protected void onLogEntryAdded(LogEntry entry) {
        }
    }

}
