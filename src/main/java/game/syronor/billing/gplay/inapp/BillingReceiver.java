package game.syronor.billing.gplay.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Market's billing broadcasts and hands each to syronorBillingService with the action
 * and extras its onStart reads.
 */
public class BillingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = new Intent(context, syronorBillingService.class);
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            service.setAction("syronor.buy.pace.GET_PURCHASE_INFORMATION");
            service.putExtra("notification_id", intent.getStringExtra("notification_id"));
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            service.setAction(action);
            service.putExtra("inapp_signed_data", intent.getStringExtra("inapp_signed_data"));
            service.putExtra("inapp_signature", intent.getStringExtra("inapp_signature"));
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            service.setAction(action);
            service.putExtra("response_code", intent.getIntExtra("response_code",
                    BillingConstants.BillingResult.RESULT_ERROR.ordinal()));
        }
        context.startService(service);
    }
}
