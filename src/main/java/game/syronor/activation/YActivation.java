/*
 * An activity that drives YSecretDeliver authentication. Each onResume reads the library's status
 * and, depending on it, opens the cloud authentication screen, requests the secret, shows an error
 * dialog, or hands the deliver to ActivationManager and returns to the caller. The secret arrives
 * through SecretReceiver, which re-runs the status check on the UI thread via handler. onCreate
 * creates the deliver and the handler before the first onResume reads them.
 */
package game.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.weltalin.android.ymarket.secretdeliver.YSecretDeliver;
import jp.co.weltalin.android.ymarket.secretdeliver.common.IYSecretDeliverStatus;
import jp.co.weltalin.android.ymarket.secretdeliver.common.IYSecretReceiver;

public class YActivation extends Activity {

    /**
     * Written by SecretReceiver before it re-runs the status check.
     */
    private byte[] secret;
    private YSecretDeliver secretDeliver;
    private Handler handler;

    /**
     * リンクをクリックできるメッセージ表示を作る
     */
    private TextView createMessageView(Spannable m) {
        TextView messageView;
        messageView = new TextView(YActivation.this);
        // Without LinkMovementMethod, taps on a ClickableSpan inside the TextView would not reach
        // its onClick.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setTextColor(Color.WHITE);
        messageView.setLinkTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        messageView.setPadding(6, 0, 6, 0);
        messageView.setText(m);
        return messageView;
    }
    /**
     * Makes the help text in error dialogs open the library's help page in a browser.
     */
    private class HelpLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://srd.yahoo.jp/ymk/android/help/top"));
            startActivity(intent);
        }
    }

    /**
     * Stores the deliver on the singleton so isActivated in Yahoo mode can query its status later,
     * then leaves through callback. init creates that callback, so it must have run.
     */
    private void onActivationSuccess() {
        Log.d("Yahoo認証成功!!!", secretDeliver.a().toString());
        ActivationManager.inProgress = false;
        ActivationManager.getInstance().secretDeliver = secretDeliver;
        ActivationManager.callback.returnToCaller(this);
    }
    /**
     * Runs on every onResume and again after the secret arrives. Statuses not listed in the switch
     * leave the screen as it is.
     */
    private void showStatusDialog(){
        IYSecretDeliverStatus.SecretDeliverStatus status = secretDeliver.a();
        int errorCode = secretDeliver.b();
        Log.d("YActivation", status.toString());
        switch (status)
        {
        // Passing this class's name lets the authentication screen return here, where onResume
        // checks the status again.
        case NOT_ACTIVATED:
            // 認証前です。
            // クラウド認証画面表示
            secretDeliver.a(this.getClass().getCanonicalName());
            break;
        // The receiver posts back to showStatusDialog, which then sees SECRET_GETTED, or
        // SECRET_CANNOT_GETTED on failure.
        case ACTIVATED:
            // 認証済みです。
            // 秘密情報受取
            secretDeliver.a(new SecretReceiver());
            break;
        case CHECK_VERSION_UP:
            // 再度認証が必要です。
            // クラウド認証画面表示
            secretDeliver.a(this.getClass().getCanonicalName());
            break;
        case ACTIVATE_CANCELLED:
            // 認証キャンセルされました。
            // エラーダイアログ・エラーメッセージ表示
            {
                // The body is the error text followed by a help line. The loop turns every match
                // into a HelpLinkSpan, and advancing index to the match's end means no span
                // overlaps; one help line gives one span.
                Spannable m = new SpannableString(secretDeliver.b(errorCode) + "\n\n" +
                        " ヘルプ・お問い合わせ" + "\n");
                Pattern helpPattern = Pattern.compile("ヘルプ・お問い合わせ");
                Matcher helpMatcher = helpPattern.matcher(m);
                int index = 0;
                while (helpMatcher.find(index)) {
                    m.setSpan(new HelpLinkSpan(), helpMatcher.start(), helpMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = helpMatcher.end();
                }
                new AlertDialog.Builder(YActivation.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(secretDeliver.a(errorCode))
                .setView(createMessageView(m))
                .setPositiveButton("認証", new DialogInterface.OnClickListener() {
                    // Retrying reopens the authentication screen in place of a new attempt here.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        secretDeliver.a(YActivation.this.getClass().getCanonicalName());
                    }
                })
                .setNegativeButton("終了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .show();
            }
            break;
        case ACTIVATE_FAILED:
            // 認証失敗です。
            // エラーダイアログ・エラーメッセージ表示
            {
                // Unlike the cancel dialog, this body also shows the numeric error code in
                // parentheses, and its only button closes the activity.
                Spannable m = new SpannableString(secretDeliver.b(errorCode) + "\n" +
                        "(エラーコード" + secretDeliver.b() + ")" + "\n\n" +
                        " ヘルプ・お問い合わせ" + "\n");
                Pattern helpPattern = Pattern.compile("ヘルプ・お問い合わせ");
                Matcher helpMatcher = helpPattern.matcher(m);
                int index = 0;
                while (helpMatcher.find(index)) {
                    m.setSpan(new HelpLinkSpan(), helpMatcher.start(), helpMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = helpMatcher.end();
                }
                new AlertDialog.Builder(YActivation.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(secretDeliver.a(errorCode))
                .setView(createMessageView(m))
                .setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .show();
            }
            break;
        case SECRET_CANNOT_GETTED:
            // 秘密情報を取得できません。
            // エラーダイアログ・エラーメッセージ表示
            {
                Spannable m = new SpannableString(secretDeliver.b(errorCode) + "\n" +
                        "(エラーコード" + secretDeliver.b() + ")" + "\n\n" +
                        " ヘルプ・お問い合わせ" + "\n");
                Pattern helpPattern = Pattern.compile("ヘルプ・お問い合わせ");
                Matcher helpMatcher = helpPattern.matcher(m);
                int index = 0;
                while (helpMatcher.find(index)) {
                    m.setSpan(new HelpLinkSpan(), helpMatcher.start(), helpMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    index = helpMatcher.end();
                }
                new AlertDialog.Builder(YActivation.this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(secretDeliver.a(errorCode))
                .setView(createMessageView(m))
                .setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .show();
            }
            break;
        // The secret itself is not passed on; reaching this status is what counts as success.
        case SECRET_GETTED:
            // 秘密情報取得済みです。
            byte[] secret = this.secret;
            onActivationSuccess();
            break;
        }
    }

    private class SecretReceiver implements IYSecretReceiver {
        @Override
        public void getSecret(byte[] secret, int errorCode) {
            // handler was created in onCreate on the main thread, so showStatusDialog and its
            // dialogs are built there. The errorCode argument is not used; showStatusDialog reads
            // the code from the deliver instead.
            YActivation.this.secret = secret;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showStatusDialog();
                }
            });
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.secretDeliver = new YSecretDeliver(this);
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        // The status is checked before super.onResume. Coming back from the authentication screen
        // therefore always re-evaluates the result.
        showStatusDialog();
        super.onResume();
    }
}
