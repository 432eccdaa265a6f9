/*
 * Runs the prepare step of a purchase by sending the current PaymentHeader to the server. On
 * success it stores the returned transaction id on that header, records a CL200 success status and
 * launches the purchase UI registered as "payment.rakuten.purchase". Each failure, including an
 * unregistered UI and a thrown exception, is reported through PaymentUtil.runPurchaseCallback with
 * its own stage, status code and user message, and the UI is not opened.
 */
package com.ixrorio.hsp.payment.rakuten.command;

import android.app.Activity;

import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

public class RakutenPrepareCommand implements Runnable
{
    private final String TAG = "RakutenPrepareCommand";
    private final Activity mActivity;

    public RakutenPrepareCommand(final Activity activity)
    {
        mActivity = activity;
    }

    public void run()
    {
        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
        // One status object serves every outcome, the success status update included, so each
        // branch sets its own detail message before using it.
        ClientStatusData failData = new ClientStatusData(paymentHeader);

        try
        {
            HSPPaymentResult result = ServerRequestManager.requestPrepare(paymentHeader, "");

            // This server code is handled as no response and reported under a different code,
            // 528384, with the network timeout message.
            if(result.getCode() == 528389)
            {
                failData.setDetailMessage("Server has responded incorrectly");
                PaymentUtil.runPurchaseCallback(failData, paymentHeader.getProductId(),  
                        ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.NO_RESPONSE, 528384, failData.getDetailMessage(),
                        ResourceUtil.getString("hsp.payment.err.msg.network.timeout"), null);
            }
            else if(result.getCode() == 0)
            {
                long txId = result.getTxId();
                // A zero transaction id fails the step even though the server returned code 0, so
                // the UI is never launched without a txId.
                if(txId == 0L)
                {
                    failData.setDetailMessage("prepareResponse txId is zero.");
                    PaymentUtil.runPurchaseCallback(failData, paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 524289, failData.getDetailMessage(), 
                            ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                    return;
                }

                // The txId is written onto the header object returned by PaymentStateManager, and
                // that header is attached again below so the status data is built from it.
                paymentHeader.setTxId(txId);

                Log.d(TAG, "Prepare success txId:" + txId);

                failData.setHeader(paymentHeader);
                failData.setDetailMessage("Prepare success");
                // Only records the status; no callback is sent here because the purchase goes on
                // in the launched UI.
                PaymentUtil.updateClientStatus(mActivity.getApplicationContext(), failData, ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.SUCCESS);

                HSPUiUri hspUri = HSPUiFactory.getUiUri("payment.rakuten.purchase");
                // A null URI means nothing is registered under that name, and this failure is
                // reported under the CL300 request stage, not CL200.
                if(hspUri == null)
                {
                    failData.setDetailMessage("HSP UiUri not registered");
                    PaymentUtil.runPurchaseCallback(failData, paymentHeader.getProductId(),  
                            ClientStatus.CL300_REQUEST_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 528387, failData.getDetailMessage(), 
                            ResourceUtil.getString("hsp.payment.err.msg.not.login"), null);
                    return;
                }

                HSPUiLauncher.getInstance().launch(hspUri);
            }
            else
            {
                // For any other code the server's message is used as both the detail and the
                // user-facing text, and its code is passed through.
                failData.setDetailMessage(result.getMessage());
                PaymentUtil.runPurchaseCallback(failData, paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE, 
                        ClientStatusCode.RESPONSE_FAIL, result.getCode(), failData.getDetailMessage(), failData.getDetailMessage(), null);
            }
        }
        catch (Exception e)
        {
            // Any exception thrown by the request or by the later steps in the try block is
            // reported as LIBRARY_EXCEPTION with the exception attached.
            failData.setDetailMessage("RakutenPrepareCommand exception");
            PaymentUtil.runPurchaseCallback(failData, paymentHeader.getProductId(),  
                    ClientStatus.CL200_PREPARE_PURCHASE, ClientStatusCode.LIBRARY_EXCEPTION, 528387, failData.getDetailMessage(), 
                    ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
        }

    }

}
