/*
 * Bridges the app to the store's legacy in-app billing service through a bound
 * IMarketBillingService binder. onStart dispatches on the intent action: it asks for purchase
 * information, verifies and stores signed purchase data, confirms notification ids, or forwards a
 * non-OK response code to BillingBridge, and then unbinds and stops the service. Each outgoing
 * call is a BillingRequest subclass: send runs it at once when the binder is held, or starts a
 * bind and parks it in pendingRequest until onServiceConnected runs it. The binder, the parked
 * request and the PrefStore are static, so every instance shares them and they outlive one start
 * of the service.
 */
package game.syronor.billing.gplay.inapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import game.syronor.billing.gplay.inapp.BillingConstants.BillingResult;
import game.syronor.billing.gplay.inapp.BillingConstants.PurchaseState;
import game.syronor.billing.gplay.inapp.PurchaseSecurity.PurchaseRecord;

import java.util.ArrayList;

public class syronorBillingService extends Service implements ServiceConnection {
    /**
     * Null until onServiceConnected sets it. It is cleared on disconnect and by the base
     * onFinished when a call throws RemoteException, and tryExecute checks it before every remote
     * call.
     */
    private static IMarketBillingService marketService;
    /**
     * Holds at most one request waiting for a bind; send stores into it and bindPendingRequest
     * clears it once tryExecute succeeds.
     */
    private static BillingRequest pendingRequest;
    /**
     * Set by attachContext or lazily by processPurchaseData; getBillingInfo, setPayload,
     * setLogging and the other PrefStore delegates use it directly, so one of those two must have
     * run first.
     */
    private static PrefStore billingHelper;

    /**
     * Setting the package makes the intent explicit, which bindService needs on newer Android
     * versions; the result is false when the bind could not be started.
     */
    private boolean bindMarketService() {
        Intent marketServiceIntent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
        marketServiceIntent.setPackage("com.android.vending");
        return bindService(marketServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clients reach this service only through started intents handled in onStart.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // binding to this service is not supported
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // service bound, perform pending request
        if (marketService == null) {
            // An existing binder is kept; a fresh IBinder is wrapped in the generated proxy.
            marketService = IMarketBillingService.Stub.asInterface(service);
        }
        // Runs the request that send parked while the bind was in progress.
        bindPendingRequest();
    }

    /*
     * Sends the pending request, or binds to the MarketBillingService again
     * if it could not be sent.
     */
    private void bindPendingRequest() {
        if (pendingRequest != null) {
            // On success the slot is cleared; on failure it is kept and a new bind is started, so
            // the same request is tried again on the next onServiceConnected.
            if (pendingRequest.tryExecute()) {
                pendingRequest = null; // request sent
            } else {
                // Failed to send the request
                bindMarketService();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i("syronorBillingService", "ServiceCut");
        // From here until a reconnect tryExecute returns false, so send takes the bind-and-park
        // path.
        marketService = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Called through the default onStartCommand; unbindAndStop runs after whichever branch
        // matched, even when no action matched.
        String action = intent.getAction();
        if ("syronor.buy.pace.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            // The single id from the notification is wrapped in a one-element array for
            // PurchaseInfoTask.
            requestPurchaseInfo(new String[] {
                notifyId
            });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            // processPurchaseData returns without storing or confirming anything when
            // verifyPurchase returns null.
            processPurchaseData(intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        } else if ("syronor.buy.pace.CONFIRM_NOTIFICATION".equals(action)) {
            String[] notifyIds = intent.getStringArrayExtra("notification_id");
            confirmNotifications(notifyIds);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // Get the ordinal value of the response code.
            BillingResult response = BillingResult.fromOrdinal(intent
                    .getIntExtra("response_code", BillingResult.RESULT_ERROR.ordinal()));
            // A missing response_code extra falls back to RESULT_ERROR's ordinal and is forwarded
            // as an error; RESULT_OK is not forwarded.
            if (response != BillingResult.RESULT_OK) {
                BillingBridge.forwardError(response);
            }
        }
        Log.i("syronorBillingService", "Service");
        unbindAndStop();
    }

    /**
     * Verifies the signed data, collects every non-null notification id, stores PURCHASED records
     * not seen before, then confirms all collected ids in one ConfirmTask.
     */
    private void processPurchaseData(String signedData, String signature) {
        // Covers a start by the system without attachContext: the store is opened on this
        // service's own package name.
        if (billingHelper == null) {
            String s = this.getPackageName();
            billingHelper = new PrefStore(this, s);
            Log.i("pur_pacName", s);
        }
        ArrayList<PurchaseRecord> records = PurchaseSecurity.verifyPurchase(signedData, signature);
        if (records == null) {
            return;
        }

        ArrayList<String> notifyList = new ArrayList<String>();

        Log.i("syronorBillingService", "purchaseStateChanged");
        // Read once before the loop and used as a plain substring search below.
        String purchasedItems = getPurchasedItems();
        for (PurchaseRecord record : records) {
            String notifyId = record.notificationId;
            // Ids are collected whatever the purchase state, so non-purchased records are
            // confirmed too.
            if (notifyId != null) {
                notifyList.add(notifyId);
            }
            if (record.purchaseState == PurchaseState.PURCHASED) {
                // store purchases that are not recorded yet
                if (purchasedItems.indexOf(record.notificationId) == -1) {
                    billingHelper.saveRecord(
                            record.productId,
                            formatTimestamp(record.purchaseTime),
                            record.notificationId
                    );
                }
            }
        }
        // No ConfirmTask is sent when no record carried a notification id.
        if (!notifyList.isEmpty()) {
            confirmNotifications(notifyList.toArray(new String[0]));
        }
    }

    /**
     * Returns the uuid saved by setPayload.
     */
    public String getBillingInfo() {
        return billingHelper.getUuid();

    }

    /**
     * Pads values below 10 with one zero: 7 gives "07", 12 stays "12".
     */
    public String twoDigits(int n){
        return (n<10 ? "0" : "") + n;
    }

    /**
     * Formats epoch milliseconds in the device's default time zone as year-MM-dd HH:mm:ss.
     * Calendar.MONTH counts from zero, so a month field of 0 becomes 1 and is padded to "01"; an
     * hour of 9 becomes "09".
     */
    public String formatTimestamp(long purchaseTime){
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(purchaseTime);
        int year  = cal.get(java.util.Calendar.YEAR);
        int month = cal.get(java.util.Calendar.MONTH) + 1;
        int day   = cal.get(java.util.Calendar.DAY_OF_MONTH);
        int hour  = cal.get(java.util.Calendar.HOUR_OF_DAY);
        int min   = cal.get(java.util.Calendar.MINUTE);
        int sec   = cal.get(java.util.Calendar.SECOND);

        String longTime = year+"-";
        longTime = longTime +twoDigits(month)+ "-";
        longTime = longTime +twoDigits(day)+ " ";
        longTime = longTime +twoDigits(hour)+ ":";
        longTime = longTime +twoDigits(min)+ ":";
        longTime = longTime +twoDigits(sec);

        Log.i("vendor_Service","long_date = "+longTime);

        return longTime;
    }

    /* package */abstract class BillingRequest {
        /**
         * Set from execute's return value; holds INVALID_REQUEST_ID when nothing was sent or the
         * reply carried no REQUEST_ID.
         */
        protected long requestId;

        /**
         * @return true if the request was sent, or queued until the service is bound
         */
        public boolean send() {
            // A false from tryExecute covers both a missing binder and a RemoteException; either
            // way the request is parked and retried after the bind, and send returns false only
            // when bindService fails too.
            if (tryExecute()) {
                return true;
            } else {
                if (bindMarketService()) {
                    pendingRequest = this;
                    return true;
                }
            }
            return false;
        }

        /**
         * A RemoteException runs onFinished; the base version clears marketService, but
         * RestoreTask and PurchaseInfoTask override it without calling super, so for them the
         * binder is kept.
         */
        public boolean tryExecute() {
            if (marketService != null) {
                try {
                    requestId = execute();
                    return true;
                } catch (RemoteException e) {
                    onFinished();
                }
            }
            return false;
        }

        /**
         * Every request bundle carries these three keys; subclasses add their own keys before
         * sending.
         */
        protected Bundle createBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", 1);
            request.putString("PACKAGE_NAME", getPackageName());
            return request;

        }

        /**
         * Must return the reply's request id or INVALID_REQUEST_ID, and may report results to
         * BillingBridge on the way.
         */
        protected abstract long execute() throws RemoteException;

        protected BillingResult toResultCode(Bundle bundle) {
            // Bundle.getInt returns 0 when RESPONSE_CODE is absent, so a reply without it maps to
            // ordinal 0.
            return BillingResult.fromOrdinal(bundle.getInt("RESPONSE_CODE"));
        }

        /**
         * Called when sending the request to the MarketBillingService failed. Derived
         * classes can optionally override this method to process any saved state.
         */
        protected void onFinished() {
            // With the binder cleared, the next send binds again.
            marketService = null;
        }

        protected boolean isResultOk(Bundle bundle) {
            // Compares the raw code to RESULT_OK's ordinal, so the enum's declaration order must
            // match the service's numeric codes.
            return bundle.getInt("RESPONSE_CODE") == BillingResult.RESULT_OK.ordinal();
        }
    }

    /*
     * Asks the MarketBillingService whether in-app billing is supported.
     */
    /* package */class CheckSupportedTask extends BillingRequest {
        @Override
        protected long execute() throws RemoteException {
            Bundle request = createBundle("CHECK_BILLING_SUPPORTED");
            Bundle bundle = marketService.sendBillingRequest(request);
            if (isResultOk(bundle)) {
                BillingBridge.forwardSupported(true);
            } else {
                BillingBridge.forwardSupported(false);
            }
            // No request id is kept for this check; the answer has already gone to
            // forwardSupported.
            return BillingConstants.INVALID_REQUEST_ID;
        }
    }

    /* package */class RestoreTask extends BillingRequest {
        /**
         * Kept on the task so onFinished can pass the same value to removeNonce when the remote
         * call throws.
         */
        long nonce;

        public RestoreTask() {
        }

        @Override
        protected long execute() throws RemoteException {
            // A fresh nonce is generated on every attempt and sent with the request.
            nonce = PurchaseSecurity.generateNonce();
            Bundle request = createBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", nonce);
            Bundle bundle = marketService.sendBillingRequest(request);
            BillingResult response = toResultCode(bundle);
            boolean result = isResultOk(bundle);
            if (!result) {
                // If the request fails, inform the observer immediately.
                BillingBridge.forwardResult(response);
            }
            // Falls back to INVALID_REQUEST_ID when the reply has no REQUEST_ID.
            return bundle.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID); 
        }

        @Override
        protected void onFinished() {
            PurchaseSecurity.removeNonce(nonce);
        }
    }

    /* package */class PurchaseTask extends BillingRequest {
        public final String itemId;

        public PurchaseTask(String itemId) {
            this.itemId = itemId;
        }

        @Override
        protected long execute() throws RemoteException {
            Bundle request = createBundle("REQUEST_PURCHASE");
            request.putString("ITEM_ID", itemId);
            Bundle bundle = marketService.sendBillingRequest(request);
            BillingResult response = toResultCode(bundle);
            // Three outcomes: OK with a PurchaseIntent goes to forwardIntent, OK without one
            // reports forwardRestored(false) and returns INVALID_REQUEST_ID, and any other code
            // goes to forwardResult.
            if (isResultOk(bundle)) {
                PendingIntent purchaseIntent = bundle
                        .getParcelable("PURCHASE_INTENT");
                if (purchaseIntent == null) {
                    BillingBridge.forwardRestored(false);
                    return BillingConstants.INVALID_REQUEST_ID;
                }
                Intent stubIntent = new Intent();
                BillingBridge.forwardIntent(purchaseIntent, stubIntent);
            } else {
                BillingBridge.forwardResult(response);
            }

            return bundle.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID); 
        }
    }

    /* package */class ConfirmTask extends BillingRequest {
        final String[] notificationIds;

        public ConfirmTask(String[] notifyIds) {
            this.notificationIds = notifyIds;
        }

        @Override
        protected long execute() throws RemoteException {
            // Without a listener nothing is sent, yet tryExecute still reports success, so send
            // neither parks the task nor binds.
            if (BillingBridge.hasListener()) {

                Bundle request = createBundle("CONFIRM_NOTIFICATIONS");
                request.putStringArray("NOTIFY_IDS", notificationIds);
                Bundle bundle = marketService.sendBillingRequest(request);
                int response = bundle.getInt("RESPONSE_CODE");

                // The listener gets true only for RESULT_OK; the raw code is compared to the enum
                // ordinal as in isResultOk.
                BillingBridge
                        .forwardChecked(response == BillingResult.RESULT_OK.ordinal());
                return bundle.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID); 
            }
            return BillingConstants.INVALID_REQUEST_ID; // nothing was sent
        }
    }

    /* package */class PurchaseInfoTask extends BillingRequest {
        /**
         * Handled like RestoreTask's nonce: new on each execute and removed if the call throws.
         */
        long nonce;
        final String[] notificationIds;

        public PurchaseInfoTask(String[] notifyIds) {
            this.notificationIds = notifyIds;
        }

        @Override
        protected long execute() throws RemoteException {
            nonce = PurchaseSecurity.generateNonce();
            Bundle request = createBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            request.putStringArray("NOTIFY_IDS", notificationIds);
            Bundle bundle = marketService.sendBillingRequest(request);
            return bundle.getLong("REQUEST_ID", BillingConstants.INVALID_REQUEST_ID); 
        }

        @Override
        protected void onFinished() {
            PurchaseSecurity.removeNonce(nonce);
        }
    }

    /**
     * Lets an instance created with new use Context calls such as getPackageName and bindService.
     * attachBaseContext throws if a base context is already set, so this runs once and only on an
     * instance the system did not start; it also replaces the shared billingHelper.
     */
    public void attachContext(Context context) {
        this.attachBaseContext(context);
        billingHelper = new PrefStore(context, context.getPackageName());
    }

    public void setPayload(String play_load) {
        billingHelper.saveUuid(play_load);
    }

    public void setLogging(boolean isLogging) {
        // Writes the same PrefStore flag that isReady reads and that the purchase activity sets
        // after recording a consumable.
        billingHelper.setFlag(isLogging);
    }

    /*
     * Requests the purchase information for the given notification ids.
     */
    public boolean requestPurchaseInfo(String[] notifyIds) {
        Log.i("syronorBillingService", "requestPureInfoGet");
        PurchaseInfoTask task = new PurchaseInfoTask(notifyIds);
        // The boolean only says the request was sent or parked for a bind; the answer arrives
        // later as an intent to onStart.
        return task.send();
    }

    public boolean isReady() {
        return billingHelper.getFlag();
    }

    /*
     * Requests the purchase of the item identified by itemId.
     */
    public boolean requestPurchase(String itemId) {
        Log.i("syronorBillingService", "requestStart");
        PurchaseTask task = new PurchaseTask(itemId);
        return task.send();
    }

    /*
     * This method contacts the Android Market server to confirm that
     * the notifyId has been received and handled successfully.
     */
    public boolean confirmNotifications(String[] notifyIds) {
        Log.i("syronorBillingService", "confirmNotifications");
        ConfirmTask task = new ConfirmTask(notifyIds);
        return task.send();
    }

    public String getSignature() {
        // getSignature, getUserDay, getNotificationIds and getPurchasedItems are plain reads from
        // PrefStore.
        return billingHelper.getBackup();
    }

    public String getUserDay() {
        return billingHelper.getDay();
    }

    public String getNotificationIds() {
        return billingHelper.getNotify();
    }

    public String getPurchasedItems() {
        // This string is what processPurchaseData searches for already-stored notification ids.
        return billingHelper.getOldNotify();
    }

    public void clearState() {
        billingHelper.clearRecords();
    }

    public boolean checkMarketSupported() {
        // The supported or unsupported answer goes through BillingBridge.forwardSupported; the
        // return value only reports send.
        Log.i("syronorBillingService", "vendor_MarketSuppoted");
        CheckSupportedTask task = new CheckSupportedTask();
        return task.send();
    }

    /*
     * Requests the restore of the transactions of this user.
     */
    public boolean checkHistory() {
        Log.i("syronorBillingService", "historrychack");
        RestoreTask task = new RestoreTask();
        return task.send();
    }

    public void unbindAndStop() {
        try {
            Log.i("syronorBillingService", "unbind");
            // unbindService throws IllegalArgumentException when no bind is held; catching it
            // means stopSelf still runs.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // the service was not bound

        }
        stopSelf();
    }
}
