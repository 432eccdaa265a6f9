package com.ixrorio.hsp.payment.tstore;

import android.app.Activity;

import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.StoreAction;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.tstore.command.TStorePrepareCommand;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The T store purchase, through the T store IAP plugin.
 */
public class TStorePurchase extends StoreAction {
    private static TStorePurchase instance = null;
    private IapPlugin mPlugin;

    public TStorePurchase() {
        // TStorePrepareCommand looks this view up by the same name, so the two strings must stay
        // equal.
        HSPUiFactory.registerUiUri("payment.tstore.purchase", TStoreIAPView.class.getName(), "_topbarShow=false&_gnbShow=false");
        mPlugin = new IapPlugin(ResourceUtil.getActivity());
    }

    @Override
    public boolean purchase(final Activity activity) {
        // Returns at once; the purchase's result reaches the game only through
        // PaymentUtil.runPurchaseCallback.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                PaymentUtil.showProgressDialog(activity, ResourceUtil.getString("hsp.payment.msg.processing"));
                // The prepare command waits on the payment server, so it runs on the pool after
                // the dialog is queued.
                HSPThreadPoolManager.execute(new TStorePrepareCommand(activity));
            }
        });
        return true;
    }

    public IapPlugin getPlugin() {
        return mPlugin;
    }

    /** A new plugin for the activity that shows the payment. */
    public void setPlugin(Activity activity) {
        mPlugin = new IapPlugin(activity);
    }

    /** What the payment server keeps of the T store purchase: its T store id, the app and the reserved value. */
    public String getStoreAddInfo(String txId, String appId, String reserved) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("txid", txId);
        info.put("appid", appId);
        info.put("reserved", reserved);
        return PaymentUtil.makeJSONString(info);
    }

    /** A command request of the plugin: the method, and the action on the app's product. */
    public String getCommand(String productId, String appId, String action, String method) {
        try {
            // Example:
            // {"method":"request_purchase_history","param":{"appid":"A","product_id":"P","action":""}}.
            // A JSONException comes out unchecked.
            return new JSONObject().put("method", method)
                    .put("param", new JSONObject().put("appid", appId).put("product_id", productId).put("action", action)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public synchronized StoreAction getInstance() {
        // The first instance that calls this stays the one returned, whichever instance calls
        // later.
        if (instance == null) {
            instance = this;
        }
        return instance;
    }

    @Override
    public boolean closePaymentService() {
        mPlugin.exit();
        return true;
    }
}
