/*
 * Shows a consent page in a WebView and sends the user on once consent is recorded. onCreate
 * starts an HtmlFetcher for the consent reply and, only if that reply has text, an EulaFetcher;
 * both paths end in resolveAndLoad. resolveAndLoad stores new versions and form blocks through
 * saveVersions, picks a language the stored version list mentions, reloads both pages for it from
 * ConsentPrefs, and either shows the consent page or, when that language is already accepted, goes
 * straight to proceedToNext. The page's script answers through ConsentJsBridge, whose Agree saves
 * the agreement and moves on.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import lib.eula.res.Ids;
import lib.eula.res.Layouts;
import lib.eula.res.Strings;
import lib.eula.util.DebugLog;
import lib.eula.util.LocaleUtil;

/**
 * アクティビティ
 * 同意確認アクティビティ
 */
public class ConsentActivity extends Activity {
    /**
     * Set to this in onCreate and used as the Context for preferences, strings and navigation.
     */
    private Activity activity;
    private ConsentPrefs consentStore;
    private WebView webView;
    private EulaFetcher eulaFetcher;

    /**
     * The error dialog last shown; showErrorDialog checks it so a second dialog is never stacked
     * on a visible one.
     */
    public AlertDialog alertDialog;
    /**
     * Last back-key toast, kept so a new press or onPause can cancel it.
     */
    private Toast toast;

    /**
     * True when started through startReset; proceedToNext reads it to decide whether to add
     * SYRONOR_UMP_RESET.
     */
    private boolean reset;

    /**
     * Chosen in resolveAndLoad and used as the key for acceptance, agreements and stored pages;
     * the JS bridge and proceedToNext read it later.
     */
    private String language;
    private boolean loaded;
    /**
     * Both start empty and first hold the raw fetched replies; resolveAndLoad then replaces them
     * with the stored pages for the chosen language.
     */
    private String consentHtml;
    private String eulaHtml;


    /**
     * Returns the lines from the first one containing startKey through the first line from there
     * on containing endKey, each ending in a newline. With lines "a", "<!--x-->", "b",
     * "<!--end-->", "c" and keys "<!--x-->" and "<!--end-->" the result is
     * "<!--x-->\nb\n<!--end-->\n". With no start match the result is empty; with no end match it
     * runs to the end of the text. A read failure shows the error dialog and returns empty.
     */
    private String extractBlock(String html, String startKey, String endKey) {
        String block = "";
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(html.getBytes("utf-8"));
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            StringBuffer buff = new StringBuffer();
            boolean inBlock = false;
            while ((line = br.readLine()) != null) {
                if (line.indexOf(startKey) != -1) inBlock = true;
                if (inBlock) {
                    buff.append(line + "\n");
                    // Checked after appending so the end line is kept; it is also checked on the
                    // start line, so a block opening and closing on one line is that line alone.
                    if (line.indexOf(endKey) != -1) break;
                }
            }
            block = buff.toString();
        } catch (Exception e) {
            showErrorDialog(activity.getString(Strings.error_title), activity.getString(Strings.error_message));
        }
        return block;
    }

    /**
     * Splits text into its first non-empty line and all later lines, each ending in a newline. For
     * "page_ver=3_ja\n<html>" index 0 is "page_ver=3_ja" and index 1 is "<html>\n". Leading blank
     * lines are skipped because index 0 stays empty until a non-empty line arrives. A failure is
     * ignored and leaves the body empty.
     */
    private String[] splitHeader(String html) {
        String[] separated = {"", ""};
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(html.getBytes("utf-8"));
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            StringBuffer buff = new StringBuffer();
            while ((line = br.readLine()) != null) {
                if (separated[0].equals("")) {
                    separated[0] = line;
                    continue;
                }
                buff.append(line + "\n");
            }
            separated[1] = buff.toString();
        } catch (Exception e) {
        }
        return separated;
    }


    /**
     * Opens the consent screen with SYRONOR_RESET set, which proceedToNext forwards as
     * SYRONOR_UMP_RESET.
     */
    public static final void startReset(Activity activity) {
        ConsentPrefs.clearConsent(activity);
        ConsentPrefs.commitEula(activity);
        Intent i = new Intent(activity, ConsentActivity.class);
        i.putExtra("SYRONOR_RESET", true);
        activity.startActivity(i);
    }

    public static void showMessage(Activity activity) {
        new MessageDialog(activity).show("", activity.getString(Strings.notice_message));
    }

    public static void showPrompt(Activity activity) {
        new NoticeDialog(activity).show();
    }


    public void exit() {
        activity.finish();
    }

    /**
     * Picks the next screen from manifest meta-data. It is the FundingChoicesActivity class when
     * syronorAdMobFlag is 1 and the saved agreement lacks "FundingChoicesSkip=true", otherwise
     * AuthActivity.
     */
    public void proceedToNext() {
        // Can run before any page is shown, when resolveAndLoad finds the language already
        // accepted.
        String save = consentStore.getAgreement(language);
        DebugLog.log("ConsentActivity", "save=" + save);
        try {
            Intent i = null;
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if ((bundle.getInt("syronorAdMobFlag", 0) == 1) && (save.indexOf("FundingChoicesSkip=true") == -1)) {
                // The class name comes from manifest meta-data; passing false loads the class
                // without running its static initialisers.
                Class targetActivity = Class.forName(bundle.getString("FundingChoicesActivity"), false, activity.getClassLoader());
                i = new Intent(activity, targetActivity);
                if (reset) i.putExtra("SYRONOR_UMP_RESET", true);
            } else {
                Class targetActivity = Class.forName(bundle.getString("AuthActivity"), false, activity.getClassLoader());
                i = new Intent(activity, targetActivity);
            }
            activity.startActivity(i);
        } catch (Exception e) {
        }
        // Reached whether or not navigation worked: a missing meta-data bundle or class name, or a
        // class that cannot load, is swallowed and the screen just closes.
        activity.finish();
    }

    public void showErrorDialog(String title, String message) {
        if (alertDialog != null && alertDialog.isShowing()) return;
        // Not cancelable, so the only way out is OK, which closes the activity.
        alertDialog = new AlertDialog.Builder(ConsentActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title).setMessage(message)
                .setPositiveButton(Strings.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exit();
                    }
                }).setCancelable(false).show();
    }

    public void resolveAndLoad() {
        loaded = true;
        // Versions are saved only when both fetches returned text; otherwise the pages already
        // stored are used unchanged.
        if (!consentHtml.equals("") && !eulaHtml.equals("")) {
            DebugLog.log("ConsentActivity", "eula2GetCompleted html get");
            saveVersions(consentHtml, eulaHtml);
        }
        Locale locale = LocaleUtil.getLocale(activity);
        language = locale.getLanguage();
        // Chinese in Taiwan or Hong Kong maps to "zh-Hant"; other Chinese locales stay "zh".
        if (language.equals("zh")) {
            String country = locale.getCountry();
            if (country.equals("TW") || country.equals("HK")) language = "zh-Hant";
        }
        DebugLog.log("ConsentActivity", "language1=" + language);
        String versions = ConsentPrefs.storedConsentVersions(activity);
        // A substring test on the stored list with fallbacks: for a stored list "2_ja,1_en" and a
        // French locale, "fr" is missing so "en" is tried and kept. "ja" is used when neither
        // matches, even if it is not listed.
        if (versions.indexOf(language) == -1) {
            language = "en";
            if (versions.indexOf(language) == -1) language = "ja";
        }
        DebugLog.log("ConsentActivity", "language2=" + language);

        // Overwrites the fetched replies, so the page shown and the one Viewprivacypolicy opens
        // both come from ConsentPrefs.
        consentHtml = ConsentPrefs.loadConsentHtml(activity, language);
        eulaHtml = ConsentPrefs.loadEulaHtml(activity, language);

        // An accepted language skips the page; an unaccepted one needs both pages, since the EULA
        // page is what the policy link opens.
        if (!consentStore.isAccepted(language)) {
            if (!consentHtml.equals("") && !eulaHtml.equals(""))
                loadHtml(consentHtml);
            else
                showErrorDialog(activity.getString(Strings.error_title), activity.getString(Strings.error_message));
        } else {
            proceedToNext();
        }
    }

    public void loadHtml(String html) {
        // Enables JavaScript and exposes ConsentJsBridge to the page as syronorEulaAndroid, so its
        // script can call Agree, Disagree and Viewprivacypolicy.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(new ConsentJsBridge(), "syronorEulaAndroid");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", null, null);
            //Webviewにスクロールバー表示
            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalFadingEdgeEnabled(true);
        } else {
            String encode;
            try {
                // On API 10 and lower loadData takes URL-encoded text, but URLEncoder writes
                // spaces as "+", which would show literally; they are turned back into spaces
                // while real plus signs are already "%2B". For example "a b+c" becomes "a+b%2Bc"
                // and then "a b%2Bc".
                encode = URLEncoder.encode(html, "utf-8");
                encode = encode.replaceAll("\\+", " ");
                webView.loadData(encode, "text/html", "utf-8");
                //Webviewにスクロールバー表示
                webView.setVerticalScrollBarEnabled(true);
                webView.setHorizontalFadingEdgeEnabled(true);
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
            }
        }
        // Runs on both branches, including when encoding failed and nothing was loaded.
        webView.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        activity = this;

        Intent intent = getIntent();
        reset = intent.getBooleanExtra("SYRONOR_RESET", false);

        consentStore = new ConsentPrefs(activity);

        setContentView(Layouts.consent_activity);

        webView = (WebView) findViewById(Ids.consent_webview);

        // Starting both pages as empty strings keeps the equals checks in the callbacks and
        // resolveAndLoad away from null.
        loaded = false;
        consentHtml = "";
        eulaHtml = "";

        // Fetch chain: the consent reply first, then the EULA reply only if consent text arrived;
        // either path ends in resolveAndLoad.
        new HtmlFetcher(activity, ConsentPrefs.storedConsentVersions(activity)) {
            public void onConnected(String html) {
                DebugLog.log("ConsentActivity", "connectCompleted=\"\\n\"" + html);
                // A null reply keeps the empty string, which later skips both the EULA fetch and
                // the version save.
                if (html != null) consentHtml = html;
            }

            public void onConsentLoaded() {
                DebugLog.log("ConsentActivity", "cosentGetCompleted - Completed");
                // Without consent text there is no EULA fetch, and resolveAndLoad works from
                // stored pages alone.
                if (!consentHtml.equals("")) {
                    String versions = ConsentPrefs.eulaVersions(activity);
                    eulaFetcher = new EulaFetcher(activity, versions) {
                        public void onEulaLoaded(String html) {
                            DebugLog.log("ConsentActivity", "eulaCompleted(eula)=\"\\n\"" + html);
                            if (html != null) eulaHtml = html;
                        }

                        public void onEulaDone() {
                            resolveAndLoad();
                        }
                    };
                } else {
                    resolveAndLoad();
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // キーを押したときの処理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(this, Strings.back_key_message, Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }

        // Other keys return false without calling super, so their default handling is skipped too.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending toast so it does not linger over the next screen.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Immersive-sticky full screen is applied on every resume so the bars stay hidden after
        // returning to this screen.
        int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }


    /**
     * Stores new consent and EULA versions and their HTML blocks. Each reply's first line is a
     * header such as "page_ver=3_ja,2_en" listing X_Y entries, with Y the language key used in the
     * block tags and agreement store; the remaining lines hold one marked block per language. A
     * reply without the prefix, or starting with the 99999999 value, is ignored.
     */
    public void saveVersions(String consentReply, String eulaReply) {
        String[] consentParts;
        String[] eulaParts;

        String consentVer = "";
        String eulaVer = "";
        String consentForms = "";
        String eulaForms = "";

        if (consentReply.startsWith("page_ver=") && !consentReply.startsWith("page_ver=99999999")) {
            consentParts = splitHeader(consentReply);
            consentParts[0] = consentParts[0].replace("page_ver=", "");
            consentVer = consentParts[0];
            consentForms = consentParts[1];
            DebugLog.log("ConsentActivity", "cHtml[0]=" + consentParts[0]);
            DebugLog.log("ConsentActivity", "cHtml[1]=" + consentParts[1]);
        }
        if (eulaReply.startsWith("eula_ver=") && !eulaReply.startsWith("eula_ver=99999999")) {
            eulaParts = splitHeader(eulaReply);
            eulaParts[0] = eulaParts[0].replace("eula_ver=", "");
            eulaVer = eulaParts[0];
            eulaForms = eulaParts[1];
            DebugLog.log("ConsentActivity", "pHtml[0]=" + eulaParts[0]);
            DebugLog.log("ConsentActivity", "pHtml[1]=" + eulaParts[1]);
        }


        //consentVer
        if (!consentVer.equals("") && !consentForms.equals("")) {
            DebugLog.log("ConsentActivity", "consentVer=" + consentVer);
            String storedVersions = ConsentPrefs.storedConsentVersions(activity);
            DebugLog.log("ConsentActivity", "consentSaveData.GetConsentVersion=" + storedVersions);
            // For example, incoming "3_ja,2_en" against stored "2_ja,1_en,5_fr" removes the ja and
            // en agreements, saves each language's block and stores "5_fr,3_ja,2_en".
            String[] incomingEntries = consentVer.split(",");
            String[] storedEntries = storedVersions.split(",");
            String newVersions = "";
            String keptVersions = "";
            // For each incoming entry, any stored entry with the same Y is dropped from the list.
            // Its agreement is removed only when X differs. Entries that do not split into
            // exactly two parts on "_" are skipped on both sides.
            for (int v = 0; v < incomingEntries.length; v++) {
                String[] incomingParts = incomingEntries[v].split("_");
                if (incomingParts.length != 2) continue;
                for (int d = 0; d < storedEntries.length; d++) {
                    String[] storedParts = storedEntries[d].split("_");
                    if (storedParts.length != 2) continue;
                    if (incomingParts[1].equals(storedParts[1])) {
                        if (!incomingParts[0].equals(storedParts[0])) consentStore.removeAgreement(incomingParts[1]);
                        DebugLog.log("ConsentActivity", "delconsent sver=" + storedEntries[d]);
                        storedEntries[d] = "";
                    }
                }
                String currentConsent = "";
                // Each language's form runs from its own start comment through the next
                // "<!--end-->" line; a missing block saves an empty string.
                String startTag = "<!--eula_agreement_confirmation_" + incomingParts[1] + ".html-->";
                String endTag = "<!--end-->";
                currentConsent = extractBlock(consentForms, startTag, endTag);
                DebugLog.log("ConsentActivity", "v1[" + v + "]-1=" + incomingParts[1]);
                DebugLog.log("ConsentActivity", "updateconsentoForm=" + currentConsent);
                consentStore.saveConsentForm(currentConsent, incomingParts[1]);
            }
            for (int d = 0; d < storedEntries.length; d++) {
                if (!storedEntries[d].equals("")) {
                    DebugLog.log("ConsentActivity", "sver=" + storedEntries[d]);
                    keptVersions += storedEntries[d];
                    keptVersions += ",";
                }
            }
            // Surviving old entries come first, then the incoming list as received.
            newVersions = keptVersions + consentVer;
            DebugLog.log("ConsentActivity", "SaveVersion=" + newVersions);
            consentStore.saveConsentVersions(newVersions);
        }

        //eulaVer
        if (!eulaVer.equals("") && !eulaForms.equals("")) {
            DebugLog.log("ConsentActivity", "ppVer=" + eulaVer);
            String storedVersions = ConsentPrefs.eulaVersions(activity);

            String[] incomingEntries = eulaVer.split(",");
            String[] storedEntries = storedVersions.split(",");
            String newVersions = "";
            String keptVersions = "";
            for (int v = 0; v < incomingEntries.length; v++) {
                String[] incomingParts = incomingEntries[v].split("_");
                if (incomingParts.length != 2) continue;
                for (int d = 0; d < storedEntries.length; d++) {
                    String[] storedParts = storedEntries[d].split("_");
                    if (storedParts.length != 2) continue;
                    if (incomingParts[1].equals(storedParts[1])) {
                        if (!incomingParts[0].equals(storedParts[0])) consentStore.removeAgreement(incomingParts[1]);
                        DebugLog.log("ConsentActivity", "delpp sver=" + storedEntries[d]);
                        storedEntries[d] = "";
                    }
                }
                String currentEula = "";

                String startTag = "<!--eula_" + incomingParts[1] + ".html-->";
                String endTag = "<!--end-->";
                currentEula = extractBlock(eulaForms, startTag, endTag);
                DebugLog.log("ConsentActivity", "v1[" + v + "]-1=" + incomingParts[1]);
                DebugLog.log("ConsentActivity", "updateppForm=" + currentEula);
                consentStore.saveEulaForm(currentEula, incomingParts[1]);
            }
            for (int d = 0; d < storedEntries.length; d++) {
                if (!storedEntries[d].equals("")) {
                    keptVersions += storedEntries[d];
                    keptVersions += ",";
                }
            }
            newVersions = keptVersions + eulaVer;
            DebugLog.log("ConsentActivity", "SavePPVersion=" + newVersions);
            consentStore.saveEulaVersions(newVersions);
            // Called only after a EULA update was stored.
            ConsentPrefs.commitEula(activity);
        }
    }

    /**
     * Methods the consent page's script calls; Agree stores the code argument and the other two
     * ignore it.
     */
    private class ConsentJsBridge {
        @JavascriptInterface
        public void Agree(String code) {
            consentStore.saveAgreement(language, code);
            proceedToNext();
        }

        @JavascriptInterface
        public void Disagree(String code) {
            exit();
        }

        @JavascriptInterface
        public void Viewprivacypolicy(String code) {
            // Passes the EULA page already loaded for the current language, so the policy screen
            // needs no lookup of its own.
            EulaActivity2.openPolicyHtml(activity, eulaHtml, language);
        }
    }
}
