/*
 * Stand-in for the Rakuten billing library's Inventory: product details and unconsumed purchases.
 */
package jp.co.rakuten.appmarket.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuDetails.put(sku, details);
    }

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases.values());
    }
}
