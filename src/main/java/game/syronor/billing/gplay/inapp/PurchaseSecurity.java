/*
 * Keeps a process-wide set of outstanding nonces and checks signed purchase data against it.
 * generateNonce records each nonce it hands out. verifyPurchase checks the signature with
 * SignatureVerifier and the manifest key, then removes the data's nonce from the set, so a reply
 * is accepted only once, and then parses the orders into PurchaseRecords. removeNonce drops a
 * nonce that will not be answered. Every access to the set is synchronized on the class.
 */
package game.syronor.billing.gplay.inapp;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import game.syronor.billing.gplay.inapp.BillingConstants.PurchaseState;
import game.syronor.billing.gplay.util.SignatureVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks the Market's purchase-state data: its signature against the app's public key (the
 * manifest's android.publickey) and its nonce against the nonces this app sent.
 */
public class PurchaseSecurity {
    private static final String TAG = "PurchaseSecurity";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Guarded by the class lock, since it is only touched through the synchronized static methods.
     */
    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    /** One order of the signed data. */
    public static class PurchaseRecord {
        public PurchaseState purchaseState;
        public String notificationId;
        public String productId;
        public long purchaseTime;
    }

    public static synchronized long generateNonce() {
        long nonce = RANDOM.nextLong();
        // Should nextLong repeat a value, the set holds it only once.
        knownNonces.add(nonce);
        return nonce;
    }

    public static synchronized void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }

    private static synchronized boolean takeNonce(long nonce) {
        // remove is true only for a nonce that was present; taking it makes a second identical
        // reply fail.
        return knownNonces.remove(nonce);
    }

    private static String publicKey() {
        Application app = ActivityThread.currentApplication();
        try {
            // Missing package info or meta-data gives null, which is passed on to
            // SignatureVerifier.
            return app.getPackageManager().getApplicationInfo(app.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("android.publickey");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The orders of signedData, or null when the signature does not fit, the nonce is not one this
     * app sent (each nonce is good once), or the data does not parse.
     */
    public static ArrayList<PurchaseRecord> verifyPurchase(String signedData, String signature) {
        // The signature is checked before any JSON parsing; null signedData fails without calling
        // the verifier.
        if (signedData == null || !SignatureVerifier.verifyPurchase(publicKey(), signedData, signature)) {
            Log.w(TAG, "signature does not match data");
            return null;
        }
        ArrayList<PurchaseRecord> records = new ArrayList<PurchaseRecord>();
        try {
            JSONObject data = new JSONObject(signedData);
            // optLong gives 0 when the nonce field is missing, so such data passes only if 0 was
            // generated and is still stored.
            if (!takeNonce(data.optLong("nonce"))) {
                Log.w(TAG, "nonce not found: " + data.optLong("nonce"));
                return null;
            }
            JSONArray orders = data.optJSONArray("orders");
            // Missing orders gives an empty list, not null, once the nonce has been taken.
            int count = orders == null ? 0 : orders.length();
            for (int i = 0; i < count; i++) {
                JSONObject order = orders.getJSONObject(i);
                PurchaseRecord record = new PurchaseRecord();
                int state = order.getInt("purchaseState");
                PurchaseState[] states = PurchaseState.values();
                // States 0, 1 and 2 map to PURCHASED, CANCELED and REFUNDED; an out-of-range value
                // such as 3 becomes CANCELED.
                record.purchaseState = state >= 0 && state < states.length
                        ? states[state] : PurchaseState.CANCELED;
                record.productId = order.getString("productId");
                record.purchaseTime = order.getLong("purchaseTime");
                record.notificationId = order.has("notificationId")
                        ? order.getString("notificationId") : null;
                records.add(record);
            }
        } catch (JSONException e) {
            // A parse error here comes after takeNonce, so the nonce is already used up.
            return null;
        }
        return records;
    }
}
