/*
 * Wraps version 3 of the Play Store in-app billing service for items of type "inapp". startSetup
 * binds the service and keeps its interface in service. Queries and consumption hand QueryTask two
 * Runnables: the first makes the service calls and fills shared holders, the second delivers the
 * result. launchPurchaseFlow and handleActivityResult are linked by the stored request code and
 * listener. dispose sets disposed, cancels the latest task and unbinds, and the connection
 * callback and every delivery step check disposed. Results are IabResults carrying either the
 * service's response code or one of the negative local codes.
 */
package game.syronor.billing.gplay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (API version 3, type "inapp"): setup, owned
 * purchases and product details, the purchase flow and its activity result, consumption. The
 * listeners are called on the UI thread.
 */
public class BillingClient {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    /**
     * The negative codes mark failures raised here rather than by the service, which keeps them
     * apart from the service's response codes.
     */
    static final int ERROR_REMOTE = -1001;
    static final int ERROR_BAD_RESPONSE = -1002;
    static final int ERROR_VERIFICATION = -1003;
    static final int ERROR_SEND_INTENT = -1004;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final String TAG = "BillingClient";

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryMultiFinishedListener {
        void onQueryMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private final Context context;
    private final String publicKey;
    private boolean debug;
    private boolean disposed;
    private IInAppBillingService service;
    private ServiceConnection connection;
    private QueryTask queryTask;
    /**
     * Stays -1 until a purchase flow starts; handleActivityResult compares incoming request codes
     * with it.
     */
    private int purchaseRequestCode = -1;
    /**
     * Non-null only while a purchase flow awaits its result; cleared once taken, so each result is
     * delivered once.
     */
    private PurchaseFinishedListener purchaseListener;

    public BillingClient(Context context, String publicKey) {
        // The application context is kept, so the client holds no activity and the bind is not
        // tied to one.
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    private void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }

    /** Binds the service and checks that it bills in-app items. */
    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the setup listener is
                // never called.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    int response = service.isBillingSupported(API_VERSION,
                            context.getPackageName(), ITEM_TYPE);
                    log("isBillingSupported: " + response);
                    // For example, a response of 3 gives IabResult(3, "Error checking for billing
                    // v3 support.").
                    listener.onSetupFinished(response == RESPONSE_OK
                            ? new IabResult(RESPONSE_OK, "Setup successful.")
                            : new IabResult(response, "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onSetupFinished(new IabResult(ERROR_REMOTE,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then find service null and report billing unavailable instead of
                // calling the lost binder.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding needs the explicit package.
        intent.setPackage("com.android.vending");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so dispose does not unbind a bind that failed.
            connection = null;
            listener.onSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void queryInventory(QueryInventoryListener listener) {
        queryInventoryWithDetails(false, null, listener);
    }

    /**
     * Owned purchases, as the service lists them (their signatures are for the caller to check),
     * and with querySkuDetails the details of the given SKUs and of the owned ones.
     */
    public void queryInventoryWithDetails(final boolean querySkuDetails, final List<String> skus,
            final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        // One-element array so the two Runnables can share the result; inventory is likewise
        // filled by the first and read by the second.
        final IabResult[] result = new IabResult[1];
        queryTask = new QueryTask(new Runnable() {
            @Override
            public void run() {
                result[0] = queryPurchases(inventory);
                // SKU details are fetched only after owned purchases load; a failure is reported
                // with the inventory as far as it was filled.
                if (result[0].isSuccess() && querySkuDetails) {
                    result[0] = querySkuDetails(inventory, skus);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onQueryInventoryFinished(result[0], inventory);
                }
            }
        });
        queryTask.execute();
    }

    private IabResult queryPurchases(Inventory inventory) {
        if (service == null) {
            return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service is not connected.");
        }
        String token = null;
        try {
            // Pages through the owned items: the first call passes a null token, and each reply's
            // continuation token is passed back until it is null or empty.
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(),
                        ITEM_TYPE, token);
                int response = owned.getInt("RESPONSE_CODE");
                if (response != RESPONSE_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The lists must line up by index, because signatures.get(i) belongs to
                // data.get(i).
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    return new IabResult(ERROR_BAD_RESPONSE, "Bad response from the billing service.");
                }
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    // Keyed by SKU, so a later entry with the same SKU replaces the earlier one.
                    inventory.purchases.put(purchase.getSku(), purchase);
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (token != null && token.length() > 0);
        } catch (RemoteException e) {
            return new IabResult(ERROR_REMOTE, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        log("owned: " + inventory.purchases.keySet());
        return new IabResult(RESPONSE_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> skus) {
        // Owned SKUs first, then requested ones not already listed; for example, owned [a] with
        // skus [a, b] requests [a, b].
        ArrayList<String> wanted = new ArrayList<String>(inventory.purchases.keySet());
        if (skus != null) {
            for (String sku : skus) {
                if (!wanted.contains(sku)) {
                    wanted.add(sku);
                }
            }
        }
        // With nothing to ask for, this succeeds without calling the service.
        if (wanted.isEmpty()) {
            return new IabResult(RESPONSE_OK, "Inventory refresh successful.");
        }
        Bundle request = new Bundle();
        request.putStringArrayList("ITEM_ID_LIST", wanted);
        try {
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(),
                    ITEM_TYPE, request);
            int response = details.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            // A missing DETAILS_LIST counts as no details and still succeeds.
            if (list != null) {
                for (String json : list) {
                    SkuDetails d = new SkuDetails(json);
                    inventory.skuDetails.put(d.sku, d);
                }
            }
        } catch (RemoteException e) {
            return new IabResult(ERROR_REMOTE, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(RESPONSE_OK, "Inventory refresh successful.");
    }

    /**
     * Asks the service for the purchase screen of sku and starts it for requestCode; its result
     * comes back through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener) {
        if (service == null) {
            listener.onPurchaseFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service is not connected."), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
                    ITEM_TYPE, "");
            int response = buy.getInt("RESPONSE_CODE");
            if (response != RESPONSE_OK) {
                listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Stored before starting so handleActivityResult can match the result; the
            // SendIntentException path clears the listener again.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            listener.onPurchaseFinished(new IabResult(ERROR_SEND_INTENT,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new IabResult(ERROR_REMOTE,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Takes the purchase screen's result: true when requestCode is the purchase flow's. A paid
     * purchase whose signature does not fit the key fails.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no pending flow, are left to the caller.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result is not delivered twice.
        purchaseListener = null;
        // Missing data counts as a cancel; a missing RESPONSE_CODE extra reads as 0, that is OK.
        int response = data == null ? RESPONSE_USER_CANCELED : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            // For example, RESULT_CANCELED with RESPONSE_CODE 0 reports USER_CANCELED, while
            // RESULT_OK with code 7 reports 7.
            listener.onPurchaseFinished(new IabResult(response == RESPONSE_OK
                    ? RESPONSE_USER_CANCELED : response, "Purchase not completed."), null);
            return true;
        }
        String json = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase;
        try {
            // A null json is parsed as the empty string.
            purchase = new Purchase(json == null ? "" : json, signature);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE,
                    "Failed to parse purchase data."), null);
            return true;
        }
        // Verified against the json as received, even if null; on a mismatch the parsed purchase
        // still goes to the listener alongside the error.
        if (!SignatureVerifier.verifyPurchase(publicKey, json, signature)) {
            listener.onPurchaseFinished(new IabResult(ERROR_VERIFICATION,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        log("purchased: " + purchase.getSku());
        listener.onPurchaseFinished(new IabResult(RESPONSE_OK, "Success"), purchase);
        return true;
    }

    /**
     * Makes the service call directly on the calling thread; consume and consumeAll call it from
     * their first Runnable.
     */
    private IabResult consumeNow(Purchase purchase) {
        if (service == null) {
            return new IabResult(RESPONSE_BILLING_UNAVAILABLE, "Billing service is not connected.");
        }
        try {
            int response = service.consumePurchase(API_VERSION, context.getPackageName(),
                    purchase.token);
            log("consume " + purchase.getSku() + ": " + response);
            return response == RESPONSE_OK
                    ? new IabResult(RESPONSE_OK, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(ERROR_REMOTE, "Remote exception while consuming.");
        }
    }

    public void consume(final Purchase purchase, final ConsumeFinishedListener listener) {
        final IabResult[] result = new IabResult[1];
        // queryTask keeps only the latest task, so dispose cancels only the one started last.
        queryTask = new QueryTask(new Runnable() {
            @Override
            public void run() {
                result[0] = consumeNow(purchase);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onConsumeFinished(purchase, result[0]);
                }
            }
        });
        queryTask.execute();
    }

    /** Consumes each purchase in turn; the results are in the purchases' order. */
    public void consumeAll(final List<Purchase> purchases, final QueryMultiFinishedListener listener) {
        final List<IabResult> results = new ArrayList<IabResult>();
        queryTask = new QueryTask(new Runnable() {
            @Override
            public void run() {
                // Runs in order and does not stop at a failure, so results.get(i) belongs to
                // purchases.get(i).
                for (Purchase purchase : purchases) {
                    results.add(consumeNow(purchase));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onQueryMultiFinished(purchases, results);
                }
            }
        });
        queryTask.execute();
    }

    /** Unbinds the service; no listener is called afterwards. */
    public void dispose() {
        // Set first, so delivery steps that run afterwards skip their listeners.
        disposed = true;
        if (queryTask != null) {
            queryTask.cancel(true);
            queryTask = null;
        }
        if (connection != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered; that case is ignored.
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // not bound
            }
            connection = null;
        }
        // With service null, later calls report the service as not connected.
        service = null;
        purchaseListener = null;
    }
}
