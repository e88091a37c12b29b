/*
 * Stand-in for the Play Store's in-app billing service (API version 3), the binder that
 * "com.android.vending.billing.InAppBillingService.BIND" binds; tests hand it to Robolectric's
 * bindService. Unpaid by default: a buy answers USER_CANCELED and nothing is owned. Only a test's
 * own calls set a product's details (setSkuDetails) or a paid purchase (setPaidPurchase), which
 * is signed with the private key whose public half is the manifest's android.publickey.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, String> prices = new HashMap<String, String>();
    /** sku -> signature valid; the next buy of sku is paid. */
    private static final Map<String, Boolean> paid = new HashMap<String, Boolean>();
    /** sku -> signature valid; owned, signed when the app first asks. */
    private static final Map<String, Boolean> paidOwned = new HashMap<String, Boolean>();
    /** sku -> {purchase JSON, signature, token}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static int orders;

    private final Context context;

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    /** Test call: forgets every product and purchase. */
    public static synchronized void reset() {
        prices.clear();
        paid.clear();
        paidOwned.clear();
        owned.clear();
    }

    /** Test call: the store lists sku at price. */
    public static synchronized void setSkuDetails(String sku, String price) {
        prices.put(sku, price);
    }

    /**
     * Test call: sku is paid, owned at once or by the next buy. validSignature false signs other
     * data than the purchase's.
     */
    public static synchronized void setPaidPurchase(String sku, boolean ownedNow, boolean validSignature) {
        (ownedNow ? paidOwned : paid).put(sku, validSignature);
    }

    private static void signOwned(String packageName) {
        for (Map.Entry<String, Boolean> entry : paidOwned.entrySet()) {
            owned.put(entry.getKey(), purchase(packageName, entry.getKey(), entry.getValue()));
        }
        paidOwned.clear();
    }

    private static String[] purchase(String packageName, String sku, boolean validSignature) {
        orders++;
        String token = "token-" + orders + "-" + sku;
        try {
            String json = new JSONObject().put("orderId", "GPA.0000-" + orders)
                    .put("packageName", packageName).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", "").put("purchaseToken", token)
                    .toString();
            return new String[] {json, PurchaseSigner.sign(validSignature ? json : json + " "), token};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle reply(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here. The Play Store also answers OK for "subs" where it bills
        // subscriptions, so a subscription check sees BILLING_UNAVAILABLE.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> wanted = skus == null ? null : skus.getStringArrayList("ITEM_ID_LIST");
        if (wanted == null) {
            return reply(DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : wanted) {
            if (prices.containsKey(sku)) {
                try {
                    // Each detail holds only productId, type, price and title, with the sku used
                    // as the title. The Play Store's details also carry fields such as
                    // description, price_amount_micros and price_currency_code.
                    details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                            .put("price", prices.get(sku)).put("title", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle bundle = reply(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** The purchase screen's intent carries the result it gives back: the signed purchase. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        signOwned(packageName);
        if (owned.containsKey(sku)) {
            return reply(ITEM_ALREADY_OWNED);
        }
        Boolean validSignature = paid.remove(sku);
        if (validSignature == null) {
            return reply(USER_CANCELED);
        }
        // The purchase is made and owned as soon as the buy intent is requested, whereas the Play
        // Store records it only after the user completes the purchase screen.
        String[] purchase = purchase(packageName, sku, validSignature);
        owned.put(sku, purchase);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        Bundle bundle = reply(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        signOwned(packageName);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            skus.add(entry.getKey());
            data.add(entry.getValue()[0]);
            signatures.add(entry.getValue()[1]);
        }
        // Everything owned comes back in one reply, whatever the type or continuation token, and
        // no INAPP_CONTINUATION_TOKEN is set. The Play Store pages long lists with that token.
        Bundle bundle = reply(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            if (entry.getValue()[2].equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
