/*
 * Relays billing events to one static BillingCallback: each forward method calls the matching
 * callback method, or does nothing while no listener is registered, so events sent between
 * clearListener and the next setListener are lost.
 */
package game.syronor.billing.gplay.inapp;

import android.app.PendingIntent;
import android.content.Intent;

import game.syronor.billing.gplay.inapp.BillingConstants.BillingResult;

public class BillingBridge {
    /**
     * A single listener; setListener replaces any earlier one.
     */
    private static BillingCallback listener;

    public static void setListener(BillingCallback listener) {
        BillingBridge.listener = listener;
    }

    public static void clearListener(BillingCallback listener) {
        // The argument is not compared with the stored listener; whichever listener is registered
        // is cleared.
        BillingBridge.listener = null;
    }

    public static boolean hasListener() {
        return listener != null;
    }

    public static void forwardSupported(boolean supported) {
        if (listener != null) {
            listener.onBillingSupported(supported);
        }
    }

    public static void forwardResult(BillingResult result) {
        if (listener != null) {
            listener.onPurchaseResult(result);
        }
    }

    public static void forwardChecked(boolean checked) {
    	if (listener != null) {
            listener.onRequestChecked(checked);
        }
    }

    public static void forwardRestored(boolean restored) {
    	if (listener != null) {
            listener.onPurchaseRestored(restored);
        }
    }

    public static void forwardError(BillingResult result) {
    	if (listener != null) {
            // Errors reach the listener through onPurchaseFinished, not onPurchaseResult.
            listener.onPurchaseFinished(result);
        }
    }

    public static void forwardIntent(PendingIntent intent, Intent fillIntent) {
        if (listener == null)
            return;

        // Delegates to the callback's package-private launcher.
        listener.launchPendingIntent(intent, fillIntent);
    }
}
