/*
 * Parses one purchase's signed JSON once, at construction. It keeps the raw text and signature for
 * signature checks, and the product id, time and token for callers. Malformed JSON or a missing
 * productId throws JSONException.
 */
package game.syronor.billing.gplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned in-app purchase as the billing service reports it: the signed JSON and its signature.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final long purchaseTime;
    /** The token the service consumes the purchase by. */
    final String token;

    Purchase(String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        this.originalJson = originalJson;
        this.signature = signature;
        this.sku = o.getString("productId");
        // optLong and optString give 0 and "" when a field is absent, so only productId is
        // required.
        this.purchaseTime = o.optLong("purchaseTime");
        this.token = o.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }
}
