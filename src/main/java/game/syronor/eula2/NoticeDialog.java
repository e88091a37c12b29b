/*
 * Shows the notice to read the terms in the device's light theme. setCancelable(false) blocks back
 * and outside touches, so OK, whose null listener only dismisses, is the only way out.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.app.AlertDialog;

import lib.eula.res.Strings;

/**
 * お知らせダイアログ
 * The notice to read the terms, which only its OK button closes.
 */
public class NoticeDialog {
    private final Activity activity;

    public NoticeDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(Strings.notice_message)
                .setPositiveButton(Strings.ok, null).setCancelable(false).show();
    }
}
