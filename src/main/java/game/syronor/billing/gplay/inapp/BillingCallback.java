/*
 * Base for billing event receivers that also launches a purchase PendingIntent from the Activity
 * passed in. The constructor looks up a public startIntentSender(IntentSender, Intent, int, int,
 * int) on the activity's runtime class by reflection. launchPendingIntent calls that method when
 * it was found and falls back to PendingIntent.send otherwise. Subclasses implement the five event
 * methods, which BillingBridge calls.
 */
package game.syronor.billing.gplay.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import game.syronor.billing.gplay.inapp.BillingConstants.BillingResult;

import java.lang.reflect.Method;

public abstract class BillingCallback {
    private final Activity activity;
    private Method startIntentSenderMethod;
    private static final Class[] startIntentSenderParams =
            new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };
    private Object[] intentSenderArgs = new Object[5];

    public BillingCallback(Activity activity) {
        this.activity = activity;
        findStartIntentSender();
    }

    private void findStartIntentSender() {
        try {
            // getMethod sees public methods, inherited ones included; if lookup fails the field
            // stays null and every launch uses send instead.
            startIntentSenderMethod = activity.getClass().getMethod("startIntentSender", startIntentSenderParams);
        } catch (SecurityException e) {
            startIntentSenderMethod = null;
        } catch (NoSuchMethodException e) {
            startIntentSenderMethod = null;
        }
    }

    void launchPendingIntent(PendingIntent intent, Intent fillIntent) {
        if (startIntentSenderMethod != null) {
            try {
                intentSenderArgs[0] = intent.getIntentSender();
                intentSenderArgs[1] = fillIntent;
                // flagsMask, flagsValues and extraFlags are all zero, so no intent flags are
                // changed.
                intentSenderArgs[2] = 0;
                intentSenderArgs[3] = 0;
                intentSenderArgs[4] = 0;
                // Any failure here is swallowed, so callers get no signal that the flow did not
                // start.
                startIntentSenderMethod.invoke(activity, intentSenderArgs);
            } catch (Exception e) {
                /* ignore */
            }
        } else {
            try {
                intent.send(activity, 0, fillIntent);
            } catch (PendingIntent.CanceledException e) {
                /* ignore */
            }
        }
    }

    public abstract void onBillingSupported(boolean supported);
    public abstract void onPurchaseResult(BillingResult result);
    public abstract void onRequestChecked(boolean checked);
    public abstract void onPurchaseRestored(boolean restored);
    public abstract void onPurchaseFinished(BillingResult result);
}
