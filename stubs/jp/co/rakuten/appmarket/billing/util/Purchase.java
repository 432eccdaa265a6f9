/*
 * Stand-in for the Rakuten billing library's Purchase: a paid product, with the developer payload
 * the game gave at its start.
 */
package jp.co.rakuten.appmarket.billing.util;

public class Purchase {
    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;

    public Purchase(String sku, String orderId, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return "{\"orderId\":\"" + mOrderId + "\",\"productId\":\"" + mSku + "\",\"developerPayload\":\"" + mDeveloperPayload + "\"}";
    }

    /** The store's signature of the original JSON. */
    public String getSignature() {
        // Hashes the JSON here; the library returns the signature the store sent.
        return Integer.toHexString(getOriginalJson().hashCode());
    }

    @Override
    public String toString() {
        return "Purchase: " + getOriginalJson();
    }
}
