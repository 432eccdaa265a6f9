/*
 * Hosts a translucent view that sends an in-app payment request through the store's IapPlugin and
 * turns its reply into payment status updates and callbacks. The constructor reads the app id from
 * the URI and the product id from the current PaymentHeader, so a header must be set before the
 * view is built. onCreate restarts the plugin and sends the request. A success reply records
 * CL410, logs to the server off-thread, locks internal state and starts TStoreAddItemCommand.
 * Other replies, errors and failed sends report a failure and call closeTStoreIAPView. onClose
 * reports a user cancel when no purchase result was recorded and clears the current header.
 */
package com.ixrorio.hsp.payment.tstore;

import android.os.Bundle;

import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.tstore.command.TStoreAddItemCommand;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.SecurityUtil;
import com.ixrorio.hsp.util.StringUtil;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TStoreIAPView extends ContentViewContainer
{
    private static final String TAG = "TStoreIAPView";
    /**
     * Captured once at construction from the header current at that time. The request sends this
     * value, while the callbacks read the header again.
     */
    private String mProductId = null;
    private String mAppId = null;
    private String mProductName = null;
    
    public TStoreIAPView(HSPUiUri uri)
    {
        super(uri);
        setView(ResourceUtil.getLayout("hsp_payment_translucent"));
        mAppId = uri.getParameter("appid");
        mProductName = uri.getParameter("product_name");
        mProductId = PaymentStateManager.getCurrentPaymentHeader().getProductId();
    }

    @Override
    protected void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate called." );
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("appid", mAppId);
        parms.put("product_id", mProductId);

        String parameter = StringUtil.makeParamString(parms);
        ((TStorePurchase)PaymentService.getInstance().getStoreAction()).getPlugin().exit();
        ((TStorePurchase)PaymentService.getInstance().getStoreAction()).setPlugin(ResourceUtil.getActivity());

        Log.d(TAG, "TStorePurchase sendPaymentRequest called. parameter : " + parameter);
        // Sends through the plugin recreated just above on the current activity. The returned
        // Bundle only acknowledges the request, and the reply arrives later in onResponse or
        // onError.
        Bundle req = ((TStorePurchase)PaymentService.getInstance().getStoreAction()).getPlugin().sendPaymentRequest(parameter, new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse data)
            {
                // The header is read again when the reply arrives, not taken from the fields, so
                // the status reflects the PaymentHeader current at that moment.
                PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
                ClientStatusData tStoreStatusData = new ClientStatusData(paymentHeader);

                String code = null;
                String msg = null;

                // The progress dialog is closed before any branch, so it is gone whatever the
                // reply holds.
                DialogManager.closeProgressDialog();
                PaymentStateManager.setShowingProgressDialog(false);

                // A non-null reply with zero content length is treated the same as a null reply.
                if (data != null && data.getContentLength() > 0)
                {
                    try
                    {
                        // Expects an object with a "result" member holding "code", and on success
                        // also "receipt" and "txid". Any missing member throws JSONException and
                        // lands in the catch below.
                        JSONObject jsonMain = new JSONObject(data.getContentToString());
                        JSONObject jsonResult = jsonMain.getJSONObject("result");
                        code = jsonResult.getString("code");
                        // "0000" is the only success code, and codes are compared as strings, so
                        // "0" would not match.
                        if (code.equals("0000"))
                        {
                            final String receipt = jsonResult.getString("receipt");
                            // Lowercasing the literal means the key actually read is "txid".
                            final String txid = jsonResult.getString("txId".toLowerCase());
                            tStoreStatusData.setDetailMessage("TStore purchase success.");
                            tStoreStatusData.setData(txid);
                            tStoreStatusData.setReceipt(receipt);
                            // receipt and txid are read before this call, so a reply lacking
                            // either fails as invalid before CL410 is recorded.
                            PaymentUtil.updateClientStatus(ResourceUtil.getContext(), tStoreStatusData, ClientStatus.CL410_FINISH_PURCHASE, ClientStatusCode.SUCCESS);
                            // The server log is written on the thread pool so this callback does
                            // not wait for it.
                            HSPThreadPoolManager.execute(new Runnable(){

                                @Override
                                public void run()
                                {
                                    ServerRequestManager.writeLog(tStoreStatusData);
                                }
                            });
                            Log.d(TAG, tStoreStatusData.getDetailMessage());
                            try
                            {
                                // Internal state stays locked while add-item runs, and the
                                // matching unlock is in closeTStoreIAPView.
                                HSPInternalState.lock();
                                PaymentUtil.showProgressDialog(ResourceUtil.getActivity(), ResourceUtil.getString("hsp.payment.msg.processing"));
                                // On this path the view is not closed here; only a failure to
                                // start the command closes it below.
                                HSPThreadPoolManager.execute(new TStoreAddItemCommand(mAppId, receipt, txid));
                            }
                            catch (Exception e)
                            {
                                // Before reporting, the data field is replaced by an MD5 hash of
                                // the member number, a fixed string and the header's txId. The
                                // failure is then reported under CL500_ADD_ITEM.
                                tStoreStatusData.setData(SecurityUtil.makeMD5(paymentHeader.getMemberNo() + "MSIShgJS" + paymentHeader.getTxId()));
                                tStoreStatusData.setDetailMessage("Cannot start addItem");
                                PaymentUtil.runPurchaseCallback((tStoreStatusData), paymentHeader.getProductId(),
                                        ClientStatus.CL500_ADD_ITEM, ClientStatusCode.LIBRARY_EXCEPTION, 528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), e);
                                closeTStoreIAPView();
                            }
                        }
                        else
                        {
                            msg = jsonResult.getString("message");
                            Log.d(TAG, "TStore onResponse code:" + code + " msg:" + msg);
                            // Code "9100" is only logged and no failure callback is sent, but the
                            // view still closes below like the other codes.
                            if(code.equals("9100"))
                            {
                                Log.d(TAG, "user canceled purchase : product ID " + paymentHeader.getProductId() );
                            } 
                            else
                            {                               
                                // Any other non-success code is reported as a CL400 RESPONSE_FAIL
                                // with the store's code and message in the detail text.
                                tStoreStatusData.setDetailMessage("TStore onResponse code:" + code  + " msg:" + msg);
                                PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE,
                                        ClientStatusCode.RESPONSE_FAIL, 528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                            }
                            closeTStoreIAPView();
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed response is reported as a failure, then the view closes.
                        e.printStackTrace();
                        tStoreStatusData.setDetailMessage("TStore onResponse() response data is invalid");
                        PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(),  ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL,
                                528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                        closeTStoreIAPView();
                    }
                }
                else
                {
                    tStoreStatusData.setDetailMessage("TStore onResponse() response data is null");
                    PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(),  ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL,
                            528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                    closeTStoreIAPView();
                }
            }

            @Override
            public void onError(String reqid, String errcode, String errmsg)
            {
                PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
                ClientStatusData tStoreStatusData = new ClientStatusData(paymentHeader);

                // If reporting the error itself throws, a second report is sent as
                // LIBRARY_EXCEPTION with the exception attached.
                try
                {
                    Log.d(TAG, "onError() identifier:" + reqid + " code:" + errcode + " msg:" + errmsg);
                    tStoreStatusData.setDetailMessage("TStore onError identifier:" + reqid + " code:" + errcode + " msg:" + errmsg);
                    PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(),  ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL,
                            528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "onError Exception", e);
                    tStoreStatusData.setDetailMessage("TStoreView exception");
                    PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, 
                            ClientStatusCode.LIBRARY_EXCEPTION, 528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), e);
                }
                // Runs after either branch, so the view closes on every error.
                closeTStoreIAPView();
            }
        });
        // A null Bundle is reported as a failure and the view is closed without reading a request
        // id.
        if (req == null)
        {
            PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
            ClientStatusData tStoreStatusData = new ClientStatusData(paymentHeader);
            
            tStoreStatusData.setDetailMessage("TStore req is null!!");
            PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 
                    528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
            closeTStoreIAPView();
            return;
        }

        // The request id is read only to check that the plugin issued one; its value is not used
        // otherwise.
        String requestId = req.getString("req.id");
        if (requestId == null || requestId.length() == 0)
        {
            PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
            ClientStatusData tStoreStatusData = new ClientStatusData(paymentHeader);
            
            tStoreStatusData.setDetailMessage("TStore requestId is empty!!");
            PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(), ClientStatus.CL400_PREPAY_PURCHASE, ClientStatusCode.RESPONSE_FAIL, 
                    528387, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
            closeTStoreIAPView();
        }
    }

    @Override
    public void onResume()
    {
        // Exceptions from the superclass resume are logged and swallowed, so one raised there does
        // not propagate.
        try
        {
            Log.d(TAG, "onResume called." );
            super.onResume();
        }
        catch (Exception e)
        {
            Log.e(TAG, "onResume exception : ", e);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause Called." );
        // Pausing closes the progress dialog and cancels the PaymentStateManager timer without
        // closing the view.
        DialogManager.closeProgressDialog();
        PaymentStateManager.cancelTimer();
    }

    @Override
    public void onClose()
    {
        super.onClose();
        Log.d(TAG, "onClose Called." );
        // Read before the try so the finally block can still use it if closing the dialog throws.
        PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
        try
        {
            DialogManager.closeProgressDialog();
            PaymentStateManager.setShowingProgressDialog(false);
        } catch (Exception e)
        {
            Log.e(TAG, "onDestroy Fail.", e);
        } finally 
        {
            // NONE means no result was recorded for this purchase, so closing is reported as
            // USER_CANCELED under the stage taken from the header's current status.
            if(PaymentStateManager.getPurchaseResult() == PaymentStateManager.PurchaseResult.NONE)
            {
                ClientStatusData tStoreStatusData = new ClientStatusData(paymentHeader);
                tStoreStatusData.setDetailMessage("TStore User Canceled.");
                PaymentUtil.runPurchaseCallback(tStoreStatusData, paymentHeader.getProductId(), ClientStatus.getClientStatus(paymentHeader.getStatus()), 
                        ClientStatusCode.USER_CANCELED, 524296, tStoreStatusData.getDetailMessage(), ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), null);
            }
            // The current header is cleared on every close, after any cancel report has used it.
            PaymentStateManager.setCurrentPaymentHeader(null);
        }
    }

    /**
     * Shared close path for the branches above that end the flow. It releases the lock taken on
     * the success path, hides the progress dialog and closes all views, and exceptions are logged,
     * not rethrown.
     */
    public static void closeTStoreIAPView()
    {
        Log.d(TAG, "closeTStoreIAPView Called." );
        try
        {
            HSPInternalState.unlock();
            DialogManager.closeProgressDialog();
            PaymentStateManager.setShowingProgressDialog(false);
            HSPUiLauncher.getInstance().closeAllView();
        } catch (Exception e)
        {
            Log.e(TAG, "onPurchaseStateChange error", e);
        }
    }
}
