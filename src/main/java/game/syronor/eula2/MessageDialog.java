/*
 * Shows a single alert in the device's light theme. The null listener on OK lets the dialog
 * dismiss itself, and the dialog can still be cancelled with back or a touch outside it.
 */
package game.syronor.eula2;

import android.app.Activity;
import android.app.AlertDialog;

import lib.eula.res.Strings;

/**
 * メッセージダイアログ
 * A title and a message with an OK button that closes it.
 */
public class MessageDialog {
    private final Activity activity;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String title, String message) {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title).setMessage(message)
                .setPositiveButton(Strings.ok, null).show();
    }
}
