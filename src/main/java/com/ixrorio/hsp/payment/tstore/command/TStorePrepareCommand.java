/*
 * Runs on a pool thread to start a T store purchase. It asks the payment server to prepare the
 * current PaymentHeader, and any server failure, zero txId or exception ends the purchase through
 * PaymentUtil.runPurchaseCallback at the CL200 step. On success it asks the T store plugin for the
 * product's purchase history. PurchaseHistoryCallback then stores the product's validity and the
 * store info and marks CL200 as successful. It either shows PurchaseConfirmation or goes straight
 * to launchPurchase, which opens the T store purchase view. A refusal in the confirmation ends the
 * purchase as canceled.
 */
package com.ixrorio.hsp.payment.tstore.command;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.CacheManager;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.tstore.TStorePurchase;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the purchase with the payment server, then asks the T store plugin for the product's
 * purchase history; PurchaseHistoryCallback takes the answer.
 */
public class TStorePrepareCommand implements Runnable {
    /**
     * Used both to read the manifest meta-data and, through the callback, to post the confirmation
     * to this activity's UI thread.
     */
    final Activity mActivity;

    public TStorePrepareCommand(Activity activity) {
        mActivity = activity;
    }

    public void run() {
        // Reads the purchase that PaymentStateManager holds as current, so a purchase must have
        // been set up there before this command runs.
        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
        // One status object serves every exit. Each failure fills its detail message, and the
        // success path reuses it as the record of the prepare step.
        ClientStatusData failData = new ClientStatusData(paymentHeader);
        String productId = paymentHeader.getProductId();
        try {
            // Blocks on the network, which is why the command runs on a pool thread rather than
            // the UI thread.
            HSPPaymentResult result = ServerRequestManager.requestPrepare(paymentHeader, "");
            // The branches are checked in order: no response, then any nonzero server code, then a
            // zero txId. A response with code 0 and txId 0 therefore reaches the third branch.
            if (result.getCode() == ServerRequestManager.NO_RESPONSE) {
                failData.setDetailMessage("Server has responded incorrectly");
                PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.NO_RESPONSE,
                        528384, failData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.network.timeout"), null);
            } else if (result.getCode() != 0) {
                // The server's own message serves as both the detail and the message shown to the
                // player, and the server's code is passed through unchanged.
                failData.setDetailMessage(result.getMessage());
                PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.RESPONSE_FAIL,
                        result.getCode(), failData.getDetailMessage(), failData.getDetailMessage(), null);
            } else if (result.getTxId() == 0L) {
                failData.setDetailMessage("prepareResponse txId is zero.");
                PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.RESPONSE_FAIL,
                        524289, failData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
            } else {
                // Stores the server's transaction id in the shared header before the plugin call,
                // so the callback and the saved store info use it.
                paymentHeader.setTxId(result.getTxId());
                // The T store application id comes from the manifest meta-data and is null when
                // that entry is missing.
                String appId = PaymentUtil.getMetadataApplicationId(mActivity, "com.skplanet.tstore.appid");
                // The placeholder is replaced with the product id, so the confirmation text names
                // the product by its id.
                String bodyText = ResourceUtil.getString("hsp.payment.tstore.purchase.confirm").replace("${productName}", productId);
                HSPUiUri hspUri = HSPUiFactory.getUiUri("payment.tstore.purchase");
                TStorePurchase store = (TStorePurchase) PaymentService.getInstance().getStoreAction();
                // The history request has an empty action. The plugin answers asynchronously
                // through the callback, so run returns here without ending the purchase.
                store.getPlugin().sendCommandRequest(store.getCommand(productId, appId, "", "request_purchase_history"),
                        new PurchaseHistoryCallback(this, paymentHeader, failData, appId, bodyText, hspUri, productId));
            }
        } catch (Exception e) {
            failData.setDetailMessage("TStorePrepareCommand exception");
            // Any exception thrown before the plugin call is sent ends the purchase here as a
            // library exception and passes the exception to the log.
            PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.LIBRARY_EXCEPTION,
                    528387, failData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
        }
    }

    /** Opens TStoreIAPView for the app's product. */
    void launchPurchase(HSPUiUri hspUri, String appId, String productName) {
        // Sets the app id and the product on the view's URI before launching, so TStoreIAPView
        // receives them as parameters.
        hspUri.setParameter("appid", appId);
        hspUri.setParameter("product_name", productName);
        HSPUiLauncher.getInstance().launch(hspUri);
    }

    /**
     * Holds everything run had gathered, so the plugin's answer can finish the prepare step and
     * PurchaseConfirmation can reach the command, header, URI and texts.
     */
    static class PurchaseHistoryCallback implements IapPlugin.RequestCallback {
        final TStorePrepareCommand command;

        final PaymentHeader paymentHeader;

        final ClientStatusData clientStatusData;

        final String appId;

        final String bodyText;

        final HSPUiUri hspUri;

        final String productName;

        PurchaseHistoryCallback(TStorePrepareCommand command, PaymentHeader paymentHeader, ClientStatusData clientStatusData, String appId, String bodyText, HSPUiUri hspUri, String productName) {
            this.command = command;
            this.paymentHeader = paymentHeader;
            this.clientStatusData = clientStatusData;
            this.appId = appId;
            this.bodyText = bodyText;
            this.hspUri = hspUri;
            this.productName = productName;
        }

        public void onError(String identifier, String code, String message) {
            this.clientStatusData.setDetailMessage("TStore request_purchase_history fail. identifier:" + identifier + " code:" + code + " msg:" + message);
            Log.d("TStorePrepareTask", "ClientStatusData:" + this.clientStatusData.getDetailMessage());
            // A plugin error ends the purchase at the CL200 step with the plugin's identifier,
            // code and message kept in the detail.
            PaymentUtil.runPurchaseCallback(this.clientStatusData, this.paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.LIBRARY_EXCEPTION, 528387, this.clientStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
        }

        public void onResponse(IapResponse data) {
            Log.d("TStorePrepareTask", "onResponse() : " + data.getContentToString());
            try {
                JSONObject rootObj = new JSONObject(data.getContentToString());
                // Expects result.product to be an array whose first entry has an integer validity.
                // A missing key, an empty array or a non-integer value throws JSONException and
                // ends the purchase below.
                JSONObject result = rootObj.getJSONObject("result");
                JSONArray list = result.getJSONArray("product");
                int validityPeriod = list.getJSONObject(0).getInt("validity");
                // Only the first product's validity is used, kept as text in reserved.
                this.paymentHeader.setReserved(Integer.toString(validityPeriod));
                this.clientStatusData.setHeader(this.paymentHeader);
                this.clientStatusData.setDetailMessage("Prepare success");
                // The txId goes into the store info as a string, together with the app id and the
                // reserved validity.
                this.clientStatusData.setData(((TStorePurchase) PaymentService.getInstance().getStoreAction()).getStoreAddInfo(String.valueOf(this.paymentHeader.getTxId()), this.appId, this.paymentHeader.getReserved()));
                // Saves CL200 as successful before the player is asked, so a purchase that is
                // declined later still has its prepare step recorded.
                PaymentUtil.updateClientStatus(this.command.mActivity.getApplicationContext(), this.clientStatusData, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.SUCCESS);
                // The cached setting decides whether the player must confirm. The dialog is posted
                // to the activity's UI thread, while the launch without confirmation is called
                // from the plugin's callback thread.
                if (CacheManager.isUseConfirmPopup()) {
                    this.command.mActivity.runOnUiThread(new PurchaseConfirmation(this));
                } else {
                    this.command.launchPurchase(this.hspUri, this.appId, this.productName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.clientStatusData.setDetailMessage("TStore request_purchase_history fail. JSONException:" + e.getLocalizedMessage());
                Log.d("TStorePrepareTask", "ClientStatusData:" + this.clientStatusData.getDetailMessage());
                // A malformed or incomplete history answer ends the purchase the same way as a
                // plugin error, with the JSON message in the detail.
                PaymentUtil.runPurchaseCallback(this.clientStatusData, this.paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.LIBRARY_EXCEPTION, 528387, this.clientStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
            }
        }
    }

    /**
     * Asks the player to confirm the T store purchase; a yes opens the payment, a no ends the purchase.
     */
    static class PurchaseConfirmation implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        final PurchaseHistoryCallback prepare;

        PurchaseConfirmation(PurchaseHistoryCallback prepare) {
            this.prepare = prepare;
        }

        public void run() {
            // This one object is the listener for both buttons and for cancel, so onClick tells
            // them apart by the button.
            DialogManager.showAlertDialogWithOkCancelButton(prepare.bodyText, ResourceUtil.getString("hsp.payment.btn.yes"), this,
                    ResourceUtil.getString("hsp.payment.btn.no"), this, this);
        }

        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button launches the purchase. The negative button takes the same
            // path as dismissing the dialog.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                prepare.command.launchPurchase(prepare.hspUri, prepare.appId, prepare.productName);
            } else {
                onCancel(dialog);
            }
        }

        public void onCancel(DialogInterface dialog) {
            // Closes the newest progress dialog, normally the one shown when the purchase began,
            // before the game is told of the cancel.
            DialogManager.closeProgressDialog();
            prepare.clientStatusData.setDetailMessage("Cancel payment before the start of TStore Purchase.");
            PaymentUtil.runPurchaseCallback(prepare.clientStatusData, prepare.paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE,
                    ClientStatusCode.USER_CANCELED, 524296, prepare.clientStatusData.getDetailMessage(),
                    ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), null);
        }
    }
}
