/*
 * Stand-in for the Rakuten billing library's SkuDetails: a product's title and price.
 */
package jp.co.rakuten.appmarket.billing.util;

public class SkuDetails {
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String title, String price) {
        mTitle = title;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
