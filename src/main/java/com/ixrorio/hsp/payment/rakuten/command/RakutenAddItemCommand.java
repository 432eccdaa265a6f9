/*
 * Completes a store purchase by asking the server to grant the bought item, then reports the
 * outcome and closes the purchase view. The constructor takes the active store action from the
 * PaymentService singleton and casts it to RakutenPurchase, so it must be one when the command is
 * built. run() gets back the PaymentHeader carried in the purchase payload and attaches data and
 * receipt. It then sends the add-item request and passes the result to
 * PaymentUtil.runPurchaseCallback under the CL500_ADD_ITEM stage.
 */
package com.ixrorio.hsp.payment.rakuten.command;

import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.rakuten.RakutenPurchase;
import com.ixrorio.hsp.payment.rakuten.RakutenPurchaseView;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import jp.co.rakuten.appmarket.billing.util.Purchase;

public class RakutenAddItemCommand implements Runnable{
    private final String TAG = "RakutenAddItemCommand"; 

    private final Purchase mPurchase;
    private RakutenPurchase mRakutenPurchase = null;

    public RakutenAddItemCommand(final Purchase purchase){
        mPurchase = purchase;
        // The cast happens once here, so a store action of another type throws ClassCastException
        // at construction rather than in run().
        mRakutenPurchase = (RakutenPurchase) PaymentService.getInstance().getStoreAction();
    }

    @Override
    public void run() {

        PaymentHeader prepareHeader = PaymentStateManager.getCurrentPaymentHeader();
        // A null result means the payload could not be turned into a header, so the failure is
        // reported against the header held by PaymentStateManager instead.
        PaymentHeader payloadHeader = mRakutenPurchase.getPaymentHeader(mPurchase);
        if(payloadHeader == null)
        {
            ClientStatusData failData = new ClientStatusData(prepareHeader);
            failData.setDetailMessage("AddItem fail. PaymentHeader parsing is failed.");
            PaymentUtil.runPurchaseCallback ( failData, prepareHeader.getProductId() , ClientStatus.CL500_ADD_ITEM , ClientStatusCode.RESPONSE_FAIL, 528386 , failData.getDetailMessage(), 
                    ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), null );
            RakutenPurchaseView.closePurchaseView();
            return;
        }
        
        ClientStatusData paymentStatusData = new ClientStatusData(payloadHeader);
        paymentStatusData.setData(mRakutenPurchase.getData());
        // Data and receipt are attached before the request so the callback carries them whether
        // add-item succeeds or fails.
        paymentStatusData.setReceipt(mRakutenPurchase.getReceipt(mPurchase));
        
        HSPPaymentResult result = mRakutenPurchase.requestAddItem(mPurchase, payloadHeader);
        String status = result.getPaymentStatus();
        int code = result.getCode();
        String message = result.getMessage();

        Log.d(TAG, "status : " + status);
        Log.d(TAG, "code : " + code);
        Log.d(TAG, "message : " + message);
        
        // Only code 0 counts as success. Any other value, negative included, is reported as
        // RESPONSE_FAIL and passed through unchanged as the callback code, with status, code and
        // message folded into the detail text.
        if(code == 0) // Success
        {
            paymentStatusData.setDetailMessage(message);
            PaymentUtil.runPurchaseCallback(paymentStatusData, payloadHeader.getProductId(),  ClientStatus.CL500_ADD_ITEM, ClientStatusCode.SUCCESS, code, message, null, null );
        }
        else
        {
            paymentStatusData.setDetailMessage("AddItem fail. status : " + status + ", code : " + code  + ", message : " + message);
            PaymentUtil.runPurchaseCallback (  paymentStatusData , payloadHeader.getProductId(), ClientStatus.CL500_ADD_ITEM, ClientStatusCode.RESPONSE_FAIL, code, paymentStatusData.getDetailMessage(), 
                    ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), null );
        }
        // Reached on both branches, so the view closes after every outcome of the request.
        RakutenPurchaseView.closePurchaseView();
    }
}
