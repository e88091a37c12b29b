/*
 * Checks where ConfirmDialog sends its answers: to the activity or to the fragment passed to
 * createDialog. The back key counts as no, and showMessage dialogs have only an OK negative
 * button. Host and Target append every callback to the static answers list, which is cleared at
 * the start of each test, so the assertions compare the exact order of calls.
 */
package game.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** ConfirmDialog's answers. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    /**
     * Static because Robolectric creates Host itself; each test clears it first.
     */
    static final List<String> answers = new ArrayList<String>();

    public static class Host extends FragmentActivity implements ConfirmDialog.DialogListener {
        @Override
        public void onYes(int dialogId) {
            answers.add("activity yes " + dialogId);
        }

        @Override
        public void onNo(int dialogId) {
            answers.add("activity no " + dialogId);
        }
    }

    public static class Target extends Fragment implements ConfirmDialog.DialogListener {
        @Override
        public void onYes(int dialogId) {
            answers.add("fragment yes " + dialogId);
        }

        @Override
        public void onNo(int dialogId) {
            answers.add("fragment no " + dialogId);
        }
    }

    /**
     * Shows the dialog with show3, then idles so that the fragment transaction commits and
     * getDialog returns the dialog.
     */
    private static AlertDialog show(ConfirmDialog dialog, FragmentActivity activity) {
        ConfirmDialog.show3(dialog, activity);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void answersReachActivityAndTargetFragment() {
        answers.clear();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        show(ConfirmDialog.createDialog(1, "Buy", "Sure?", true, host), host)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Target target = new Target();
        host.getSupportFragmentManager().beginTransaction().add(target, "target").commit();
        // Idling commits the transaction, so Target is attached before a dialog names it as its
        // listener.
        ShadowLooper.idleMainLooper();
        show(ConfirmDialog.createDialog(2, "Buy", "Sure?", true, target), host)
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Each answer reaches only the listener given to createDialog.
        assertEquals("[activity yes 1, fragment no 2]", answers.toString());
    }

    @Test
    public void backAnswersNoAndMessageHasOnlyOk() {
        answers.clear();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        AlertDialog dialog = show(ConfirmDialog.createDialog(3, "", "Quit?", true, host), host);
        // A back press (down, then up) dismisses the dialog and reports onNo with id 3.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
        assertEquals("[activity no 3]", answers.toString());
        assertFalse(dialog.isShowing());

        ConfirmDialog.showMessage(4, "Done", host);
        ShadowLooper.idleMainLooper();
        ConfirmDialog message = (ConfirmDialog) host.getSupportFragmentManager().getFragments().get(0);
        AlertDialog ok = (AlertDialog) message.getDialog();
        assertEquals("OK", ok.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The message dialog's only visible button is the negative one, labelled OK.
        assertFalse(ok.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        ok.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Pressing OK on a showMessage dialog adds nothing, so the list still holds only the
        // earlier answer.
        assertEquals("[activity no 3]", answers.toString());
    }
}
