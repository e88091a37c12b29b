/*
 * Forwards every broadcast it receives to syronorBillingService by copying the intent, so that
 * action and extras carry over, and retargeting the copy to the service class; only IN_APP_NOTIFY
 * is renamed before startService.
 */
package game.syronor.billing.gplay.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market's billing broadcasts and hands each, with its extras, to syronorBillingService.
 * IN_APP_NOTIFY becomes the service's request for the notified purchase's information.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the action, data and extras; setClass makes it explicit.
        Intent service = new Intent(intent).setClass(context, syronorBillingService.class);
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
            // Every other action keeps its original name.
            service.setAction("syronor.buy.pace.GET_PURCHASE_INFORMATION");
        }
        context.startService(service);
    }
}
