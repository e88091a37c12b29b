package game.syronor.billing.gplay.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What a query found: the owned purchases and the product details, by SKU.
 */
public class Inventory {
    final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
