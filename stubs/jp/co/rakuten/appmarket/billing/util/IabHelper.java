/*
 * Stand-in for the Rakuten billing library's IabHelper (the store app is not part of this build).
 * It holds a product catalogue and the purchases not consumed yet, and answers on the main
 * thread as the store would. A purchase is unpaid: the store answers the user cancel -1005,
 * unless a test's own call to answerNextPurchase says otherwise (0 pays).
 */
package jp.co.rakuten.appmarket.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static final int USER_CANCELED = -1005;

    /** The store's products: title and price. */
    public static final Map<String, SkuDetails> catalogue = new HashMap<String, SkuDetails>();
    /** Paid purchases not consumed yet. */
    public static final List<Purchase> heldPurchases = Collections.synchronizedList(new ArrayList<Purchase>());
    private static int mNextPurchaseResponse = USER_CANCELED;
    private static int mOrders = 0;

    static {
        catalogue.put("gem_100", new SkuDetails("100 Gems", "120 JPY"));
        catalogue.put("gem_500", new SkuDetails("500 Gems", "480 JPY"));
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    public IabHelper(Context context, String publicKey) {
    }

    /** How the store answers the next purchase, once: 0 pays, another code fails it. */
    public static void answerNextPurchase(int response) {
        mNextPurchaseResponse = response;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mDisposed) {
                    return;
                }
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    private void checkReady() throws IabException {
        if (mDisposed || !mSetupDone) {
            throw new IabException(mDisposed ? "IabHelper was disposed of." : "IabHelper is not set up.");
        }
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return queryInventory(querySkuDetails, moreSkus, null);
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        checkReady();
        Inventory inventory = new Inventory();
        synchronized (heldPurchases) {
            for (Purchase purchase : heldPurchases) {
                inventory.addPurchase(purchase);
            }
        }
        if (querySkuDetails && moreItemSkus != null) {
            for (String sku : moreItemSkus) {
                if (catalogue.containsKey(sku)) {
                    inventory.addSkuDetails(sku, catalogue.get(sku));
                }
            }
        }
        return inventory;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), queryInventory(false, null));
                } catch (IabException e) {
                    listener.onQueryInventoryFinished(new IabResult(-1003, e.getMessage()), null);
                }
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, final String developerPayload) {
        final int response = mNextPurchaseResponse;
        mNextPurchaseResponse = USER_CANCELED;
        mHandler.post(new Runnable() {
            public void run() {
                if (response != 0) {
                    listener.onIabPurchaseFinished(new IabResult(response, response == USER_CANCELED ? "User canceled." : "Purchase failed."), null);
                    return;
                }
                Purchase purchase = new Purchase(sku, "RK." + (++mOrders), developerPayload);
                heldPurchases.add(purchase);
                listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                boolean held = heldPurchases.remove(purchase);
                listener.onConsumeFinished(purchase, held ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(8, "Item not owned."));
            }
        });
    }

    /** The stand-in answers purchases itself: no store activity returns to the game. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void finishPurchase() {
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
    }
}
