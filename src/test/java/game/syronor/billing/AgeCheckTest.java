/*
 * Starts SyronorBillingBaseActivity against PublisherServer and walks the age check it hosts. Once
 * the server answers, AgeCheckFragment lists three age brackets. Picking a bracket stores a
 * monthly limit in BillingPrefs, then either asks for parental consent through a ConfirmDialog
 * tagged DIALOG4 or finishes with RESULT_OK at once. A system property makes the billing server
 * fail, and a null active network brings up the offline message. fragment finds a dialog fragment
 * that is showing, and await polls it.
 */
package game.syronor.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stub.server.PublisherServer;

/** The age check that SyronorBillingBaseActivity hosts. */
@RunWith(RobolectricTestRunner.class)
public class AgeCheckTest {

    @Before
    public void server() throws Exception {
        PublisherServer.start();
    }

    @After
    public void clear() {
        // Cleared after every test so that the failure set by
        // serverErrorShowsErrorDialogAndOkFinishes does not carry over to later tests in the same
        // JVM.
        System.clearProperty("stub.billing.down");
    }

    /**
     * Polls every 20 ms and idles the looper between polls, failing after 10 seconds; returns the
     * first non-null result.
     */
    static <T> T await(Supplier<T> found) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        T value;
        while ((value = found.get()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return value;
    }

    /**
     * Returns the first fragment of the type whose dialog exists and is showing; null until then,
     * so await keeps waiting.
     */
    static <T extends DialogFragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && type.cast(f).getDialog() != null && type.cast(f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    private ListView ageList(FragmentActivity activity) throws InterruptedException {
        AgeCheckFragment age = await(() -> fragment(activity, AgeCheckFragment.class));
        return (ListView) age.getDialog().findViewById(R.id.kb_age_check_dialog_listview);
    }

    private static void click(ListView list, int row) {
        // Builds the row view from the adapter and clicks it, passing the row as both position and
        // id.
        View view = list.getAdapter().getView(row, null, list);
        list.performItemClick(view, row, row);
        ShadowLooper.idleMainLooper();
    }

    private static void press(ConfirmDialog dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void flaggedBracketAsksThenAgreeReturnsOk() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(SyronorBillingBaseActivity.class).setup().get();
        ListView list = ageList(activity);

        // Three brackets; row 1 reads "16 to 19" with a limit of 10000 yen a month.
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("16 to 19", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Up to 10000 yen a month", ((TextView) row.findViewById(R.id.textView2)).getText().toString());

        click(list, 1);
        // The limit is saved when the row is clicked, before the consent answer.
        assertEquals(10000, BillingPrefs.getMonthlyLimit(activity));
        ConfirmDialog confirm = fragment(activity, ConfirmDialog.class);
        assertNotNull(confirm);
        assertEquals("Parental consent", shadowOf(confirm.getDialog()).getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("DIALOG4") == confirm);

        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Agreeing finishes the activity with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unflaggedBracketAgreesAtOnceAndDeclineOnlyFinishes() throws Exception {
        FragmentActivity adult = Robolectric.buildActivity(SyronorBillingBaseActivity.class).setup().get();
        // Row 2 has no consent step: the limit is 0 and the result is RESULT_OK straight away.
        click(ageList(adult), 2);
        assertNull(fragment(adult, ConfirmDialog.class));
        assertEquals(0, BillingPrefs.getMonthlyLimit(adult));
        assertEquals(Activity.RESULT_OK, shadowOf(adult).getResultCode());

        FragmentActivity minor = Robolectric.buildActivity(SyronorBillingBaseActivity.class).setup().get();
        // Row 0 stores 5000 and asks for consent; declining finishes with RESULT_CANCELED.
        click(ageList(minor), 0);
        assertEquals(5000, BillingPrefs.getMonthlyLimit(minor));
        press(fragment(minor, ConfirmDialog.class), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(minor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(minor).getResultCode());
    }

    @Test
    public void serverErrorShowsErrorDialogAndOkFinishes() throws Exception {
        System.setProperty("stub.billing.down", "true");
        FragmentActivity activity = Robolectric.buildActivity(SyronorBillingBaseActivity.class).setup().get();
        ConfirmDialog error = await(() -> fragment(activity, ConfirmDialog.class));
        assertEquals(activity.getString(R.string.kbt_error_server),
                shadowOf((AlertDialog) error.getDialog()).getMessage().toString());
        // The server error dialog takes the place of the age list.
        assertNull(fragment(activity, AgeCheckFragment.class));

        press(error, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsOfflineMessage() throws Exception {
        ActivityController<SyronorBillingBaseActivity> controller = Robolectric.buildActivity(SyronorBillingBaseActivity.class);
        // The network is cleared before setup so that onCreate already sees no active network.
        ConnectivityManager cm = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        FragmentActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();

        ConfirmDialog message = fragment(activity, ConfirmDialog.class);
        assertEquals(activity.getString(R.string.kb_offline),
                shadowOf((AlertDialog) message.getDialog()).getMessage().toString());
    }
}
