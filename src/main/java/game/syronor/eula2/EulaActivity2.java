/*
 * Shows a policy page passed as HTML in the intent, with a close button that returns to whichever
 * activity opened it. Both static openers record the caller's class in returnActivity before
 * starting this screen; openPolicy first looks up the language and stored EULA page itself, while
 * openPolicyHtml takes them ready-made. The close button and the back key both leave through
 * goBack.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import lib.eula.util.DebugLog;

//アクティビティ
public class EulaActivity2 extends Activity {

    /**
     * Static, so each open overwrites it and the last caller wins; only goBack reads it.
     */
    public static Class<? extends Activity> returnActivity;

    //EulaActivityの起動と読込HTML指定
    public static final void openPolicy(Activity activity) {
        // Takes the stored current language rather than the device locale.
        String language = ConsentPrefs.currentLanguage(activity);
        String html = ConsentPrefs.loadEulaHtml(activity, language);
        DebugLog.log("EulaActivity2", "language=" + language);
        DebugLog.log("EulaActivity2", "html=" + html);
        Intent i = new Intent(activity, EulaActivity2.class);
        returnActivity = activity.getClass();
        i.putExtra("SYRONOR_PRIVACY_POLICY", html);
        i.putExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE", language);
        activity.startActivity(i);
    }

    public static final void openPolicyHtml(Activity activity, String html, String language) {
        Intent i = new Intent(activity, EulaActivity2.class);
        returnActivity = activity.getClass();
        i.putExtra("SYRONOR_PRIVACY_POLICY", html);
        i.putExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE", language);
        activity.startActivity(i);
    }

    //戻るボタン
    void goBack() {
        // CLEAR_TOP closes anything above an existing instance of the caller in its task instead
        // of stacking another copy on top. After the process was restarted the caller is not
        // known, and closing uncovers it.
        if (returnActivity == null) {
            finish();
            return;
        }
        Intent i = new Intent(this, returnActivity);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String html = intent.getStringExtra("SYRONOR_PRIVACY_POLICY");
        String language = intent.getStringExtra("SYRONOR_PRIVACY_POLICY_LANGUAGE");

        String resName = "eula_activity";
        // Layout and views are found by resource name at run time rather than through generated
        // ids.
        int resID = getResources().getIdentifier(resName, "layout", getPackageName());
        setContentView(resID);

        //戻るボタン表示
        resName = "eula_bt_close";
        resID = getResources().getIdentifier(resName, "id", getPackageName());
        Button closeButton = (Button) findViewById(resID);
        // Any language string containing "ja" switches the label to Japanese; otherwise the
        // layout's text stays.
        if (language.indexOf("ja") != -1) closeButton.setText("閉じる");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        //Webviewセット
        resName = "eula_webview";
        resID = getResources().getIdentifier(resName, "id", getPackageName());
        WebView webView = (WebView) findViewById(resID);
        // Without HTML the web view stays empty and the screen still closes normally.
        if ((html != null) && (html != "")) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                webView.loadDataWithBaseURL(null, html, "text/html; charset=utf-8", null, null);
            } else {
                try {
                    // Same older-API path as the consent screen: spaces come back from "+" while
                    // real plus signs stay "%2B"; an encoding failure leaves the screen at once.
                    html = URLEncoder.encode(html, "utf-8");
                    html = html.replaceAll("\\+", " ");
                    webView.loadData(html, "text/html", "utf-8");
                } catch (UnsupportedEncodingException e) {
                    goBack();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // キーを押したときの処理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back leaves through goBack like the close button, returning to the recorded caller.
            goBack();
            return true;
        }
        return false;
    }

}
