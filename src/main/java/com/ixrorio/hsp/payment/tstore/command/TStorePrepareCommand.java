package com.ixrorio.hsp.payment.tstore.command;

import android.app.Activity;

import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.tstore.TStorePurchase;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Registers the purchase with the payment server, then asks the T store plugin for the product's
 * purchase history; TStorePrepareCommand$1 takes the answer. It has no inner classes: their
 * names would be those of the callback classes beside it.
 */
public class TStorePrepareCommand implements Runnable {
    final Activity mActivity;

    public TStorePrepareCommand(Activity activity) {
        mActivity = activity;
    }

    public void run() {
        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
        ClientStatusData failData = new ClientStatusData(paymentHeader);
        String productId = paymentHeader.getProductId();
        try {
            HSPPaymentResult result = ServerRequestManager.requestPrepare(paymentHeader, "");
            if (result.getCode() == ServerRequestManager.NO_RESPONSE) {
                failData.setDetailMessage("Server has responded incorrectly");
                PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.NO_RESPONSE,
                        528384, failData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.network.timeout"), null);
            } else if (result.getCode() != 0) {
                failData.setDetailMessage(result.getMessage());
                PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.RESPONSE_FAIL,
                        result.getCode(), failData.getDetailMessage(), failData.getDetailMessage(), null);
            } else if (result.getTxId() == 0L) {
                failData.setDetailMessage("prepareResponse txId is zero.");
                PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.RESPONSE_FAIL,
                        524289, failData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
            } else {
                paymentHeader.setTxId(result.getTxId());
                String appId = PaymentUtil.getMetadataApplicationId(mActivity, "com.skplanet.tstore.appid");
                String bodyText = ResourceUtil.getString("hsp.payment.tstore.purchase.confirm").replace("${productName}", productId);
                HSPUiUri hspUri = HSPUiFactory.getUiUri("payment.tstore.purchase");
                TStorePurchase store = (TStorePurchase) PaymentService.getInstance().getStoreAction();
                store.getPlugin().sendCommandRequest(store.getCommand(productId, appId, "", "request_purchase_history"),
                        new TStorePrepareCommand$1(this, paymentHeader, failData, appId, bodyText, hspUri, productId));
            }
        } catch (Exception e) {
            failData.setDetailMessage("TStorePrepareCommand exception");
            PaymentUtil.runPurchaseCallback(failData, productId, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.LIBRARY_EXCEPTION,
                    528387, failData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
        }
    }

    /** Opens TStoreIAPView for the app's product. */
    void launchPurchase(HSPUiUri hspUri, String appId, String productName) {
        hspUri.setParameter("appid", appId);
        hspUri.setParameter("product_name", productName);
        HSPUiLauncher.getInstance().launch(hspUri);
    }
}
