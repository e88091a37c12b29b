/*
 * Runs one billing session through BillingClient in a translucent full-screen activity and returns
 * a single string to its caller in the RESPONS extra. onCreate reads the public key from manifest
 * meta-data and sets up the client; an item id containing GET_ITEM_LIST leads to a SKU price
 * query, anything else to an inventory query, which then fetches the server's item list and calls
 * checkPendingPurchases. That step consumes owned items and records them in PrefStore, or starts
 * the purchase flow, whose listener verifies the signature, records the purchase and consumes it
 * when the server marks it so. Result and error paths both end in finishWithResponse, and
 * TimeoutHandler ends the session after about thirty one-second ticks while resumed.
 */
package game.syronor.billing.gplay.inapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import game.syronor.billing.AppResources;
import game.syronor.billing.BillingPrefs;
import game.syronor.billing.SyronorBillingBaseActivity;
import game.syronor.billing.http.HttpTask;
import game.syronor.billing.gplay.util.BillingClient;
import game.syronor.billing.gplay.util.BillingClient.ConsumeFinishedListener;
import game.syronor.billing.gplay.util.BillingClient.PurchaseFinishedListener;
import game.syronor.billing.gplay.util.BillingClient.QueryInventoryListener;
import game.syronor.billing.gplay.util.BillingClient.QueryMultiFinishedListener;
import game.syronor.billing.gplay.util.IabResult;
import game.syronor.billing.gplay.util.Inventory;
import game.syronor.billing.gplay.util.Purchase;
import game.syronor.billing.gplay.util.QueryTask;
import game.syronor.billing.gplay.util.SignatureVerifier;
import game.syronor.billing.gplay.util.SkuDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class syronorBillingV3Act extends FragmentActivity {
    /**
     * Lifecycle marker: 0 at the start of onCreate, 1 once setup begins, 3 after
     * finishWithResponse.
     */
    private int state = 0;
    /**
     * Taken from the SYRONOR_ITEM_ID extra. An empty string means no purchase is started; a comma
     * list whose first token contains GET_ITEM_LIST asks for prices of the remaining tokens.
     */
    String itemId;
    Context context;
    String packageName;
    String deviceModel;
    private HttpTask httpTask;
    private QueryTask queryTask;
    ProgressDialog progressDialog;
    AlertDialog alertDialog;
    public TimeoutHandler timeoutHandler;
    private PrefStore billingHelper;
    String publicKey;

    BillingClient billingClient;

    /**
     * Filled from the server response; the purchase flow starts only from checkPendingPurchases,
     * which runs after this is set, so purchaseListener can read it.
     */
    ServerItemList purchaseTracker = null;
    /**
     * Set only when an inventory query succeeds.
     */
    Inventory inventory = null;

    /**
     * Both setup paths in onCreate report here, for a plain inventory query or one with SKU
     * details.
     */
    QueryInventoryListener restoreListener = new QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory queriedInventory) {
            if (result.isFailure()) {
                finishWithError(result.getMessage());
            } else {
                inventory = queriedInventory;
                // Skips token 0 and omits SKUs without details, keeping a trailing comma: for
                // "GET_ITEM_LIST,a,b" with only a priced, the result is "GET_ITEM_LIST:a=" plus
                // the price plus ",".
                if (itemId.indexOf("GET_ITEM_LIST") != -1) {
                    String priceList = "GET_ITEM_LIST:";
                    String[] skus = itemId.split(",", 0);
                    for (int i = 0; i < skus.length; i++) {
                        if (i != 0) {
                            SkuDetails details = inventory.getSkuDetails(skus[i]);
                            if (details != null) {
                                priceList += skus[i] + "=" + details.getPrice() + ",";
                            }
                        }
                    }
                    finishWithResult(priceList);
                    return;
                }
                // The server's item list is requested per package name.
                String serverurl = "https://billing.example/app/item/getitemlist.php?pname="
                        + packageName;
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo info = conMgr.getActiveNetworkInfo();
                // With no active network, or one that is not connected, the session ends with
                // NOTACCESS and no HTTP request is started.
                if ((info == null) || (!info.isConnected())) {
                    finishWithError("NOTACCESS");
                    return;
                }
                httpTask = new HttpTask(context, serverurl, false) {
                    @Override
                    public void onResult(String response) {
                        purchaseTracker = new ServerItemList(response);
                        // An empty parsed list returns the raw server response as the error
                        // string.
                        if (!purchaseTracker.isEmpty()) {
                            checkPendingPurchases();
                        } else {
                            finishWithError(response);
                            return;
                        }
                    }
                };
                httpTask.execute("start");
            }

        }
    };
    PurchaseFinishedListener purchaseListener = new PurchaseFinishedListener() {

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                result.getResponse();
                finishWithError(result.getMessage());
            } else {
                // The signature is checked against the manifest key before anything is stored.
                boolean flg = SignatureVerifier.verifyPurchase(
                        publicKey, purchase.getOriginalJson(), purchase.getSignature());
                // A verified purchase whose SKU is missing from the server list takes neither
                // branch, so the activity stays open until the timeout ends it.
                if (flg) {
                    // --------check only registered items--------//
                    if (!purchaseTracker.isEmpty()
                            && purchaseTracker.contains(purchase.getSku())) {
                        // --------are they consumables or not?--------//
                        if (purchaseTracker.isPurchased(purchase.getSku())) {
                            // record the purchase with its quantity, then consume it
                            String s = "="
                                    + purchaseTracker.getQuantity(purchase.getSku());
                            // Stored as the SKU plus "=" plus the server quantity, so a quantity
                            // of 100 for sku gem_a gives "gem_a=100". Setting the flag before
                            // consuming means a later onCreate that finds the flag and a non-empty
                            // backup keeps these records.
                            billingHelper.saveRecord(purchase.getSku() + s, formatTimestamp(purchase.getPurchaseTime()), "");
                            billingHelper.setFlag(true);
                            billingClient.consume(purchase, consumeListener);
                        } else {
                            // record the purchase and finish
                            billingHelper.saveRecord(purchase.getSku(), formatTimestamp(purchase.getPurchaseTime()), "");
                            finishWithResult("RESULT");
                        }
                    }
                } else {
                    finishWithError("SYRONOR_SERVER_VERIFICATION_FAILED");
                }
            }

        }
    };

    /**
     * The consume result decides the session outcome.
     */
    ConsumeFinishedListener consumeListener = new ConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                finishWithResult("RESULT");
            } else {
                finishWithError(result.getMessage());
            }
        }
    };

    public String twoDigits(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    /**
     * Same format as the service's formatTimestamp: Calendar.MONTH plus one, each field after the
     * year padded by twoDigits, local time zone, and no logging.
     */
    public String formatTimestamp(long purchaseTime){
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(purchaseTime);
        int year = cal.get(java.util.Calendar.YEAR);
        int month = cal.get(java.util.Calendar.MONTH) + 1;
        int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
        int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
        int min = cal.get(java.util.Calendar.MINUTE);
        int sec = cal.get(java.util.Calendar.SECOND);

        String longTime = year + "-";
        longTime = longTime + twoDigits(month) + "-";
        longTime = longTime + twoDigits(day) + " ";
        longTime = longTime + twoDigits(hour) + ":";
        longTime = longTime + twoDigits(min) + ":";
        longTime = longTime + twoDigits(sec);

        return longTime;
    }

    /**
     * Receives the results of consumeAll. The first failure ends the session with its message;
     * RESULT is returned only when at least one succeeded, so an empty results list finishes
     * nothing and leaves the timeout to end the session.
     */
    QueryMultiFinishedListener queryListener = new QueryMultiFinishedListener() {
        @Override
        public void onQueryMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            Iterator<IabResult> itr = results.iterator();
            boolean anySucceeded = false;
            while (itr.hasNext()) {
                IabResult result = itr.next();
                if (result.isSuccess()) {
                    anySucceeded = true;
                } else {
                    finishWithError(result.getMessage());
                    return;
                }
            }
            if (anySucceeded) {
                finishWithResult("RESULT");
            }
        }
    };

    // 課金回収のproc
    private void checkPendingPurchases() {
        boolean error = false;

        List<Purchase> pendingPuchase = new ArrayList<Purchase>();
        String[] itemCodes = purchaseTracker.getPurchasedItems();
        for (String itemCode:itemCodes) {
            if (inventory.hasPurchase(itemCode)) {
                pendingPuchase.add(inventory.getPurchase(itemCode));
            }
        }

        if (pendingPuchase.size() > 0) {
            // Records are cleared only when at least one owned item was found.
            billingHelper.clearRecords();
        }

        // The records are rebuilt only when getBackup returns an empty string.
        if (billingHelper.getBackup().equals("")) {

            itemCodes = purchaseTracker.getItemCodes();
            for (String itemCode:itemCodes) {
                if (inventory.hasPurchase(itemCode)) {
                    String purchasedData = inventory.getPurchase(itemCode)
                            .getOriginalJson();
                    String signature = inventory.getPurchase(itemCode).getSignature();
                    boolean checkVerification = SignatureVerifier
                            .verifyPurchase(publicKey, purchasedData, signature);
                    // One failed signature stops the loop and ends with
                    // SYRONOR_SERVER_VERIFICATION_FAILED, even when earlier items were already
                    // saved.
                    if (!checkVerification) {
                        // stop if verification fails for even one item
                        error = true;
                        break;
                    }

                    // Uses the same "sku=quantity" and bare-SKU formats as purchaseListener.
                    if (purchaseTracker.isPurchased(itemCode)) {
                        String s = "=" + purchaseTracker.getQuantity(inventory.getPurchase(itemCode).getSku());
                        billingHelper.saveRecord(inventory.getPurchase(itemCode).getSku() + s, formatTimestamp(inventory.getPurchase(itemCode).getPurchaseTime()), "");
                    } else {
                        billingHelper.saveRecord(inventory.getPurchase(itemCode).getSku(), formatTimestamp(inventory.getPurchase(itemCode).getPurchaseTime()), "");
                    }
                }
            }

        }

        if (!error) {
            if (pendingPuchase.size() > 0) {
                // As in purchaseListener, the flag is set before consuming so the records survive
                // a later onCreate.
                billingHelper.setFlag(true);
                billingClient.consumeAll(pendingPuchase, queryListener);

            } else {
                // With nothing owned to consume, the session moves on to the purchase flow.
                startPurchase();
            }
        } else {
            finishWithError("SYRONOR_SERVER_VERIFICATION_FAILED");
        }
    }

    /**
     * finishWithResult and finishWithError both write to the same RESPONS extra, so the caller
     * tells them apart only by the string.
     */
    public void finishWithResult(String response) {
        finishWithResponse(response);
    }

    public void finishWithError(String response) {
        finishWithResponse(response);
    }

    public void startPurchase() {
        // An empty itemId finishes with RESULT without launching the flow; 1001 is the request
        // code handed to the flow, whose result comes back through onActivityResult.
        if (!itemId.equals("")) {
            billingClient.launchPurchaseFlow(syronorBillingV3Act.this, itemId, 1001, purchaseListener);
        } else {
            finishWithResult("RESULT");
        }
    }

    public void finishWithResponse(String response) {
        // Cleanup runs before finish so the dialogs, the HTTP task and the pending tick are
        // dropped first.
        cleanup();
        state = 3;

        Intent intent = new Intent(getApplicationContext(),
                SyronorBillingBaseActivity.class).putExtra("RESPONS", response);
        // The result code is RESULT_OK even for errors; the outcome travels only in the string.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Each member is nulled after release, so the second call from onDestroy finds them null and
     * does nothing.
     */
    public void cleanup() {
        if (httpTask != null) {
            httpTask.cancelTask();
            httpTask = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (timeoutHandler != null) {
            timeoutHandler.cancelTimeout();
            timeoutHandler = null;
        }

    }

    public void onTimeout() {
        // An empty itemId means nothing was being bought, reported as NOTPAY; otherwise TIMEOUT.
        finishWithError((itemId.equals("")) ? "NOTPAY" : "TIMEOUT");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // BillingClient gets the purchase-flow result first; other results go to the default
        // handler.
        if (!billingClient.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no orientation is cached.
        if(BillingPrefs.getCachedOrientation() != -1) {
            setRequestedOrientation(BillingPrefs.getCachedOrientation());
        }

        state = 0;
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(AppResources.LayoutIds.billing);

        packageName = getPackageName();
        billingHelper = new PrefStore(this, packageName);
        boolean recordPurchased = billingHelper.getFlag();
        // Records and the flag are kept only when the flag is set and a backup exists; otherwise
        // both are reset.
        if (recordPurchased && !billingHelper.getBackup().equals("")) {
            itemId = "";
        } else {
            billingHelper.setFlag(false);
            billingHelper.clearRecords();
        }

        String mdl = "";
        try {
            // On UnsupportedEncodingException deviceModel stays the empty string.
            mdl = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        deviceModel = mdl;

        // Created before onResume so that onResume schedules ticks instead of finishing with
        // SUSPENSION.
        timeoutHandler = new TimeoutHandler();
        state = 1;
        context = this;
        itemId = getIntent().getStringExtra("SYRONOR_ITEM_ID");
        try {
            PackageManager packageManager = getPackageManager();
            java.lang.String name = getPackageName();
            int flag = PackageManager.GET_META_DATA;
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(name, flag);
            Bundle bundle = applicationInfo.metaData;
            java.lang.String key = "android.publickey";
            // The verification key comes from the manifest meta-data entry android.publickey.
            String _publicKey = bundle.getString(key);
            publicKey = _publicKey;

            billingClient = new BillingClient(this, _publicKey);
            billingClient.enableDebugLogging(true);

            // Setup finishes asynchronously; a failed setup ends the session with its message.
            billingClient.startSetup(new BillingClient.SetupListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        finishWithError(result.getMessage());
                        return;
                    }

                    // Without GET_ITEM_LIST a plain inventory query runs and the flow continues in
                    // restoreListener.
                    if (itemId.indexOf("GET_ITEM_LIST") == -1) {
                        billingClient.queryInventory(restoreListener);
                        return;
                    }

                    List<String> itemList = new ArrayList<String>();
                    String[] skus = itemId.split(",", 0);
                    for (int i = 0; i < skus.length; i++) {
                        // Token 0 is the GET_ITEM_LIST marker and is not queried:
                        // "GET_ITEM_LIST,a,b" queries a and b.
                        if (i != 0)itemList.add(skus[i]);
                    }
                    billingClient.queryInventoryWithDetails(true, itemList, restoreListener);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown only if this app's own package cannot be found.
            finishWithError("No public key");
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // The client is disposed and the query task cancelled before super.onDestroy, and cleanup
        // runs after it.
        if (billingClient != null) billingClient.dispose();
        billingClient = null;
        if (queryTask != null) {
            queryTask.cancel(true);
            queryTask = null;
        }

        super.onDestroy();
        cleanup();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports every key except BACK as handled and does not call super.
        return (keyCode != KeyEvent.KEYCODE_BACK);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the pending tick is removed; count is kept, so time spent resumed adds up across
        // pauses.
        if (timeoutHandler != null) {
            timeoutHandler.cancelTimeout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (timeoutHandler != null) {
            // Fires a first tick at once, and each tick schedules the next one 1000 ms later.
            timeoutHandler.scheduleTimeout(0);
        } else {
            finishWithError("SUSPENSION");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Counts ticks on the thread that created it; at the 31st tick, about 30 seconds after the
     * first, count exceeds 30 and onTimeout ends the session.
     */
    public class TimeoutHandler extends Handler {
        int count = 0;

        public TimeoutHandler() {
        }

        public void cancelTimeout() {
            // All ticks use what 0, so this removes any pending tick.
            removeMessages(0);
        }

        public void scheduleTimeout(long delayMillis) {
            // Removing first keeps at most one tick pending, even when onResume and handleMessage
            // both schedule one.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }

        @Override
        public void handleMessage(Message message) {
            count++;
            if (count > 30) {
                onTimeout();
            }
            scheduleTimeout(1000);
        }
    }
}
