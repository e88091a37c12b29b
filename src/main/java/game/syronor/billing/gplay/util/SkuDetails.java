/*
 * Parses one product's JSON listing. A missing productId throws JSONException; a missing price
 * leaves an empty string.
 */
package game.syronor.billing.gplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {
    final String sku;
    private final String price;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
    }

    /** The formatted price with its currency, e.g. "¥120". */
    public String getPrice() {
        return price;
    }
}
