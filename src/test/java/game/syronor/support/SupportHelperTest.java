/*
 * Checks the support dialog that SupportHelper.showSupport opens. Each step shows a fresh dialog,
 * presses one button and reads the activity that the press started. The neutral button must open
 * the FAQ page as a no-history view. The positive button must address a support mail whose subject
 * and body carry the device model, package, app ID, version and OS release. The negative button
 * must start nothing.
 */
package game.syronor.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SupportHelperTest {

    /**
     * Shows the dialog anew on every call, because a pressed button dismisses it. Idling the main
     * looper lets any click work posted to it run before the next started intent is taken; when
     * nothing was started, that intent is null.
     */
    private static Intent press(Activity activity, int button) {
        SupportHelper.showSupport(activity, "mateki", "inquiry");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Need help with the game?", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void faqOpensItsPageAndInquiryMailsTheAppDetails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent faq = press(activity, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://www.game-publisher.example/faq/", faq.getDataString());
        // The flags are compared whole, so any further flag set on the view intent fails this
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, faq.getFlags());

        Intent mail = press(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        // The subject is the model in parentheses followed by the name, so it changes with the
        // device the test runs on.
        assertEquals("(" + Build.MODEL + ")Mateki", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Please write your question above this line.\n\nPackage:syronor.hitpoint.mateki\n"
                + "AppID:mateki\nVersion:1.0\nDevice:" + Build.MODEL + "\nOS:" + Build.VERSION.RELEASE + "\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // The negative button only dismisses the dialog, so no intent is queued and the helper
        // returns null.
        assertNull(press(activity, DialogInterface.BUTTON_NEGATIVE));
    }
}
