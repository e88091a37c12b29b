/*
 * Stand-in for the Play Store's older Market billing service, the binder that
 * "com.android.vending.billing.MarketBillingService.BIND" binds; tests hand it to Robolectric's
 * bindService. It supports billing and talks to the app as the Market does, only by broadcasts to
 * the app's package. A purchase request answers OK with the purchase screen and a request id; the
 * outcome follows as a broadcast: unpaid by default, RESPONSE_CODE with USER_CANCELED for that
 * request id. Only a test's own call (setPaidPurchase) makes the next purchase of an item paid: then
 * IN_APP_NOTIFY with a notification id; GET_PURCHASE_INFORMATION and RESTORE_TRANSACTIONS answer
 * with PURCHASE_STATE_CHANGED and the orders, signed with the private key whose public half is the
 * manifest's android.publickey; CONFIRM_NOTIFICATIONS settles the notifications.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int DEVELOPER_ERROR = 5;

    private static final Set<String> paid = new HashSet<String>();
    /** notification id -> order JSON, until confirmed. */
    private static final Map<String, JSONObject> notified = new LinkedHashMap<String, JSONObject>();
    /** Every paid order, for RESTORE_TRANSACTIONS. */
    private static final ArrayList<JSONObject> history = new ArrayList<JSONObject>();
    private static long requests;

    private final Context context;

    public MarketBillingStandIn(Context context) {
        this.context = context;
    }

    /** Test call: forgets every purchase. */
    public static synchronized void reset() {
        paid.clear();
        notified.clear();
        history.clear();
    }

    /** Test call: the next purchase request of itemId is paid. */
    public static synchronized void setPaidPurchase(String itemId) {
        paid.add(itemId);
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        Bundle reply = new Bundle();
        reply.putLong("REQUEST_ID", ++requests);
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        int code = OK;
        try {
            if ("CHECK_BILLING_SUPPORTED".equals(method)) {
                code = OK;
            } else if ("REQUEST_PURCHASE".equals(method)) {
                code = purchase(packageName, request.getString("ITEM_ID"), reply);
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                ArrayList<JSONObject> orders = new ArrayList<JSONObject>();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (notified.containsKey(id)) {
                        orders.add(notified.get(id));
                    }
                }
                deliver(packageName, request.getLong("NONCE"), orders);
            } else if ("RESTORE_TRANSACTIONS".equals(method)) {
                deliver(packageName, request.getLong("NONCE"), history);
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    notified.remove(id);
                }
            } else {
                code = DEVELOPER_ERROR;
            }
        } catch (JSONException e) {
            code = DEVELOPER_ERROR;
        }
        // Only a canceled purchase gets a RESPONSE_CODE broadcast. The Market also broadcasts a
        // response code for every other request id, which here is answered only in this returned
        // bundle.
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }

    private int purchase(String packageName, String itemId, Bundle reply) throws JSONException {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        reply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE));
        // The outcome is broadcast during this request call, before the purchase screen is even
        // started. The Market decides it only once the user finishes that screen.
        if (!paid.remove(itemId)) {
            context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
                    .setPackage(packageName).putExtra("request_id", requests)
                    .putExtra("response_code", USER_CANCELED));
            return OK;
        }
        String notifyId = "notify-" + requests;
        JSONObject order = new JSONObject().put("notificationId", notifyId)
                .put("orderId", "order-" + requests).put("packageName", packageName)
                .put("productId", itemId).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0);
        notified.put(notifyId, order);
        history.add(order);
        context.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
                .setPackage(packageName).putExtra("notification_id", notifyId));
        return OK;
    }

    private void deliver(String packageName, long nonce, ArrayList<JSONObject> orders) throws JSONException {
        String data = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(orders)).toString();
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .setPackage(packageName)
                .putExtra("inapp_signed_data", data)
                .putExtra("inapp_signature", PurchaseSigner.sign(data)));
    }
}
