/*
 * Runs a Rakuten in-app purchase inside a content view, reading the current payment header from
 * PaymentStateManager and the IabHelper from the RakutenPurchase store action. onCreate looks up
 * the product's title and price, then asks the helper asynchronously for owned purchases: an owned
 * one goes straight to consumption, otherwise an optional confirm dialog leads to
 * launchPurchaseFlow. The billing screen's result returns through onActivityResult to the helper,
 * which reports to mIabPurchaseFinishedListener; a successful purchase is consumed, and
 * mConsumeFinishedListener then locks HSPInternalState and hands the purchase to
 * RakutenAddItemCommand. Most failure paths report through PaymentUtil.runPurchaseCallback and
 * then closePurchaseView, while onClose reports a user cancel when no purchase result was recorded
 * and clears the shared payment header.
 */
package com.ixrorio.hsp.payment.rakuten;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;

import com.ixrorio.hsp.core.HSPInternalState;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.CacheManager;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.rakuten.command.RakutenAddItemCommand;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.rakuten.appmarket.billing.util.IabHelper;
import jp.co.rakuten.appmarket.billing.util.IabResult;
import jp.co.rakuten.appmarket.billing.util.Inventory;
import jp.co.rakuten.appmarket.billing.util.Purchase;
import jp.co.rakuten.appmarket.billing.util.SkuDetails;

/**
 * 라쿠텐 결제 Content View
 * 
 */
public class RakutenPurchaseView extends ContentViewContainer {
    private static final String TAG = "RakutenPurchaseView";

    /**
     * Set once in onCreate from the payment header; it selects the owned purchase, is the product
     * passed to the billing flow, and is compared with the bought SKU before consuming.
     */
    private String mProductId = null;
    /**
     * Obtained from the RakutenPurchase store action in onCreate; onClose and onActivityResult
     * dereference it, so they rely on onCreate having got that far.
     */
    private IabHelper mIabHelper = null;
    /**
     * Store action cast to the Rakuten type; its getData and getReceipt fill the status records
     * built by both listeners.
     */
    private RakutenPurchase mRakutenPurchase = null;

    /**
     * Rakuten Purchase View 생성자
     */
    public RakutenPurchaseView(HSPUiUri uri) {
        super(uri);
        
        // Only a layout is set here; what the user interacts with comes from the confirm dialog
        // and the billing screen launched later.
        setView(ResourceUtil.getLayout("hsp_payment_translucent"));
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        
        // Read before the try so the catch block can build its status record from the same header.
        final PaymentHeader payParams = PaymentStateManager.getCurrentPaymentHeader();

        try {
            mProductId = payParams.getProductId();
            Log.d(TAG, "product ID : " + mProductId);
                    
            // If the store action is not a RakutenPurchase, the cast throws and the catch below
            // reports it as a LIBRARY_EXCEPTION.
            mRakutenPurchase = (RakutenPurchase) PaymentService.getInstance().getStoreAction();
            mIabHelper = mRakutenPurchase.getIabHelper();
            
            // A one-element list holding only the requested product, so the synchronous query
            // returns details for that single SKU.
            List<String> productIds = new ArrayList<String>();
            productIds.add(mProductId);
            // This blocking query exists only to obtain the title and price used in the confirm
            // message; any exception from it or from the lookups below lands in the catch.
            Inventory inv = mIabHelper.queryInventory(true, productIds);
            SkuDetails sku = inv.getSkuDetails(mProductId);
            final String productName = sku.getTitle();
            final String productPrice = sku.getPrice();

            // A second, asynchronous query checks ownership; its listener runs after onCreate has
            // returned, so the surrounding catch does not cover the listener body.
            mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(final IabResult result,
                        final Inventory inventory) {
                    
                    Log.d(TAG, "Query inventory finished.");
                    
                    // On a failed query the detail message, including the response code, is
                    // written to the server on a pool thread and processing stops here.
                    if (result.isFailure()) {
                        Log.e(TAG, "Failed to query inventory: " + result);
                        HSPThreadPoolManager.execute(new Runnable() {

                            @Override
                            public void run() {
                                ClientStatusData clientStatusData = new ClientStatusData(PaymentStateManager.getCurrentPaymentHeader());
                                clientStatusData.setDetailMessage("Failed to query inventory: " + result+"("+result.getResponse()+")");
                                ServerRequestManager.writeLog(clientStatusData);
                            }
                        });

                        return;
                    }
                    
                    // An owned purchase of the same product is consumed instead of buying again;
                    // since verifyDeveloperPayload returns true, any owned purchase qualifies, and
                    // mConsumeFinishedListener then grants it like a new purchase.
                    Purchase purchase = inventory.getPurchase(mProductId);
                    if ( purchase!=null && verifyDeveloperPayload(purchase) ) {
                        Log.d(TAG, "We have [" + mProductId + "] Consuming it.");
                        mIabHelper.consumeAsync(inventory.getPurchase(mProductId), mConsumeFinishedListener);
                        
                    } else {
                        // The cached flag decides between asking the user first and launching the
                        // billing flow directly.
                        if ( CacheManager.isUseConfirmPopup() ) {
                            Log.d(TAG, "launchPurchaseFlow - isUseConfirmPopup: true");
                            String alertMessage = ResourceUtil.getString("hsp.payment.rakuten.purchase.confirm");
                            // String.replace substitutes every literal occurrence; for example a
                            // title "Gem Pack" and price "¥120" turn "Buy ${productName} for
                            // ${price}?" into "Buy Gem Pack for ¥120?".
                            alertMessage = alertMessage.replace("${productName}", productName);
                            alertMessage = alertMessage.replace("${price}", productPrice);
                            
                            DialogManager.showAlertDialogWithOkCancelButton(
                                    alertMessage, 
                                    ResourceUtil.getString("hsp.payment.btn.yes"),              
                                    new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The dialog is dismissed before the billing screen
                                                // is launched.
                                                dialog.dismiss();
                                                launchPurchaseFlow();
                                            }
                                    }, 
                                    ResourceUtil.getString("hsp.payment.btn.no"),              
                                    new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Choosing No logs the cancel on a pool thread and
                                                // closes all views; no purchase callback is run in
                                                // this handler.
                                                HSPThreadPoolManager.execute(new Runnable() {
                                                    
                                                    @Override
                                                    public void run() {
                                                        ClientStatusData clientStatusData = new ClientStatusData(PaymentStateManager.getCurrentPaymentHeader());
                                                        clientStatusData.setDetailMessage("Cancel payment before the start of Rakuten Purchase.");
                                                        ServerRequestManager.writeLog(clientStatusData);
                                                    }
                                                });
                                                RakutenPurchaseView.closePurchaseView();
                                            }
                                    }, 
                                    new DialogInterface.OnCancelListener() {
                                        // Dismissing the dialog by cancel is handled exactly like
                                        // the No button.
                                        public void onCancel(DialogInterface dialog) {
                                            HSPThreadPoolManager.execute(new Runnable() {
                                                
                                                @Override
                                                public void run() {
                                                    ClientStatusData clientStatusData = new ClientStatusData(PaymentStateManager.getCurrentPaymentHeader());
                                                    clientStatusData.setDetailMessage("Cancel payment before the start of Rakuten Purchase.");
                                                    ServerRequestManager.writeLog(clientStatusData);
                                                }
                                            });
                                            RakutenPurchaseView.closePurchaseView();
                                        }
                                    }
                            );
                        } else {
                            Log.d(TAG, "launchPurchaseFlow - isUseConfirmPopup: false");
                            launchPurchaseFlow();
                        }
                    }
                    
                }
            });
        
        } catch (Exception e) {
            // Reached when anything in onCreate throws before the asynchronous listener is
            // registered; the client reports CL200_PREPARE_PURCHASE with a library-exception code.
            ClientStatusData clientStatusData = new ClientStatusData(payParams);
            clientStatusData.setDetailMessage("RakutenPurchaseView exception");
            
            PaymentUtil.runPurchaseCallback(
                    clientStatusData,
                    payParams.getProductId(), 
                    ClientStatus.CL200_PREPARE_PURCHASE,    
                    ClientStatusCode.LIBRARY_EXCEPTION,
                    528387, 
                    clientStatusData.getDetailMessage(), 
                    ResourceUtil.getString("hsp.payment.err.msg.exception"), 
                    e
            );
            closePurchaseView();
        }
    }
    
    
    /**
     * RakutenPurchaseView 를 종료하는 메소드
     */
    public static void closePurchaseView() {
        // Static so dialog handlers and listeners can call it; the steps share one try, so an
        // exception in an earlier step skips the later ones and is only logged.
        try {
            // Releases the lock taken in mConsumeFinishedListener before starting
            // RakutenAddItemCommand.
            HSPInternalState.unlock();
            DialogManager.closeProgressDialog();
            PaymentStateManager.setShowingProgressDialog(false);
            HSPUiLauncher.getInstance().closeAllView();
        } catch (Exception e) {
            Log.e(TAG, "onPurchaseStateChange error", e);
        }
    }


    private void launchPurchaseFlow() {
        Log.d(TAG, "launchPurchase() start");
        // Each launch builds a fresh status record from the current header; the catch below reuses
        // it.
        final PaymentHeader payParams = PaymentStateManager.getCurrentPaymentHeader();
        final ClientStatusData clientStatusData = new ClientStatusData(payParams);
        
        try {
            final String devPayload;

            // The start-of-payment log is written off the calling thread so the billing launch is
            // not held up by the server request.
            HSPThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    clientStatusData.setDetailMessage("Start rakuten payments.");
                    ServerRequestManager.writeLog(clientStatusData);
                }
            });
            
            // The developer payload map is built from the header, serialized to JSON and
            // Base64-encoded with NO_WRAP so no line breaks are added; for example the JSON "{}"
            // becomes "e30=".
            Map<String, Object> devPayloadMap = PaymentUtil.makeDeveloperPayloadMapForGoogle(payParams);
            String devPayloadString = PaymentUtil.makeJSONString(devPayloadMap);
            devPayload = new String(Base64.encode(devPayloadString.getBytes(), Base64.NO_WRAP));
            Log.d(TAG, "developerPayload: " + devPayloadString + 
                    "byte: " + devPayload + "len: " + devPayload.length());
            
            // The request code is the transaction id narrowed to int, which keeps its low 32 bits
            // (4294967297 becomes 1); the same code comes back to onActivityResult for the helper
            // to recognize.
            mIabHelper.launchPurchaseFlow(ResourceUtil.getActivity(), 
                    mProductId, (int) payParams.getTxId()
                    , mIabPurchaseFinishedListener, devPayload);

        } catch (Exception e) {
            // Any failure while building the payload or launching the flow is reported as
            // CL200_PREPARE_PURCHASE with a library-exception code.
            clientStatusData.setDetailMessage("Fail to start Rakuten Purchase view.");
            PaymentUtil.runPurchaseCallback(
                    clientStatusData,
                    payParams.getProductId(), 
                    ClientStatus.CL200_PREPARE_PURCHASE,
                    ClientStatusCode.LIBRARY_EXCEPTION,
                    528387, 
                    clientStatusData.getDetailMessage(), 
                    ResourceUtil.getString("hsp.payment.err.msg.exception"), 
                    e
            );
            
            closePurchaseView();
            // After closing, a RESULT_OK with no data under the transaction's request code is
            // passed to onActivityResult, which forwards it to the helper.
            onActivityResult((int) payParams.getTxId(), Activity.RESULT_OK, null);
        }
    }


    /**
     * developerPayload를 Verify하는 메소드
     * 
     * payload는 로그로만 남기고 별도 검증은 하지 않는다.
     * 
     * @param p Purchase 객체
     * @return 항상 true
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String developerPayload = p.getDeveloperPayload();
        Log.d(TAG, "verifyDeveloperPayload payload : " + developerPayload);

        return true;
    }

    @Override
    public void onResume() {
      // Exceptions from the parent's onResume are logged and not rethrown, so resuming does not
      // abort the view.
      try {
          
          Log.d(TAG, "onResume called.");
          super.onResume();
          
      } catch (Exception e) {
          Log.e(TAG, "onResume exception : ", e);
      }
    }
    
    @Override
    public void onPause() {
        Log.d(TAG, "onPause Called.");
        // The payment timer in PaymentStateManager is cancelled whenever the view pauses.
        PaymentStateManager.cancelTimer();
        super.onPause();
    }

    
    @Override
    public void onClose() {
        // Captured before the finally block sets the shared header to null, because the cancel
        // callback below still needs it.
        final PaymentHeader payParams = PaymentStateManager.getCurrentPaymentHeader();
        
        try {
            // Closing the progress dialog may throw; the finally block still runs the result check
            // and cleanup.
            DialogManager.closeProgressDialog();
            PaymentStateManager.setShowingProgressDialog(false);
            
        } catch (Exception e) {
            Log.e(TAG, "onDestroy Fail.", e);
            
        } finally {
            // NONE means no outcome was recorded for this payment, so closing is reported as a
            // user cancel using the header's own status; the -1005 branch records CANCEL so that
            // case is not reported a second time.
            if (PaymentStateManager.getPurchaseResult() == PaymentStateManager.PurchaseResult.NONE) {
                ClientStatusData clientStatusData = new ClientStatusData(payParams);
                clientStatusData.setDetailMessage("Rakuten User Canceled.");
                PaymentUtil.runPurchaseCallback(
                        clientStatusData,
                        payParams.getProductId(), 
                        ClientStatus.getClientStatus(payParams.getStatus()), 
                        ClientStatusCode.USER_CANCELED,
                        524296, 
                        clientStatusData.getDetailMessage(), 
                        ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), 
                        null);
            }

            // Clearing the shared header after the callback means a later payment must set a new
            // one before this code reads it again.
            PaymentStateManager.setCurrentPaymentHeader(null);
            // Ends the helper's purchase state and releases HSPInternalState regardless of how the
            // close came about.
            mIabHelper.finishPurchase();
            HSPInternalState.unlock();
        }

        // The parent's close runs only after the payment cleanup above has finished.
        super.onClose();
    }
    
    /**
     * 결제 완료 후 동작하는 Listener
     */
    private IabHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Called by the helper with the billing result; on success the purchase is recorded and
        // consumed, otherwise the failure is reported and the view closed.
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            final PaymentHeader payParams = PaymentStateManager.getCurrentPaymentHeader();
            final ClientStatusData clientStatusData = new ClientStatusData(payParams);
            
            // On failure the progress dialog is closed first, then the response code is logged to
            // the server in the background before the callback is chosen.
            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                
                DialogManager.closeProgressDialog();
                PaymentStateManager.setShowingProgressDialog(false);
                
                HSPThreadPoolManager.execute(new Runnable() {
                   
                    @Override
                    public void run() {
                        clientStatusData.setDetailMessage("Rakuten purchase failed. IabResult response code is " + result.getResponse());
                        ServerRequestManager.writeLog(clientStatusData);
                    }
                });
                
                // The code treats response -1005 as a user cancel: it reports
                // CL400_PREPAY_PURCHASE with USER_CANCELED and records CANCEL so onClose does not
                // report again.
                if ( result.getResponse() == -1005 ) {
                    clientStatusData.setDetailMessage("Rakuten user canceled.");
                    Log.d(TAG, "user canceled purchase : product ID " + payParams.getProductId() );
                    PaymentUtil.runPurchaseCallback(
                            clientStatusData,
                            payParams.getProductId(), 
                            ClientStatus.CL400_PREPAY_PURCHASE, //client_status
                            ClientStatusCode.USER_CANCELED,
                            524296,
                            clientStatusData.getDetailMessage(), 
                            ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"),
                            null
                    );
                    PaymentStateManager.setPurchaseResult(PaymentStateManager.PurchaseResult.CANCEL);
                } else {
                    // Every other failing response is reported as RESPONSE_FAIL with the helper's
                    // message appended to the detail text.
                    clientStatusData.setDetailMessage("Rakuten response fail.::" + result.getMessage());
                    PaymentUtil.runPurchaseCallback(
                            clientStatusData,
                            payParams.getProductId(), 
                            ClientStatus.CL400_PREPAY_PURCHASE,
                            ClientStatusCode.RESPONSE_FAIL,
                            528389,
                            clientStatusData.getDetailMessage(), 
                            ResourceUtil.getString("hsp.payment.err.msg.exception"), 
                            null
                    );
                }
                closePurchaseView();
                // Returning here keeps the success path below from touching a purchase from a
                // failed result.
                return;
            }

            Log.d(TAG, "Purchase successful.");
                        
            // The receipt is attached and the client status advanced to CL410_FINISH_PURCHASE
            // before consumption begins.
            clientStatusData.setData(mRakutenPurchase.getData());
            clientStatusData.setReceipt(mRakutenPurchase.getReceipt(purchase));
            PaymentUtil.updateClientStatus(ResourceUtil.getContext(), clientStatusData, ClientStatus.CL410_FINISH_PURCHASE, ClientStatusCode.SUCCESS);

            HSPThreadPoolManager.execute(new Runnable() {
                @Override
                public void run() {
                    clientStatusData.setDetailMessage("Rakuten purchase success.");
                    ServerRequestManager.writeLog(clientStatusData);
                }
            });

            // Consumption starts only when the bought SKU equals the requested product; otherwise
            // this listener does nothing further.
            if (purchase.getSku().equals(mProductId)) {
                // 구매한 상품을 소비 처리한다
                Log.d(TAG, "Purchase is item. Starting item consumption.");

                mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    /**
     * onConsumeFinished의 Callback 메소드
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        
        // Called by the helper after consumeAsync, both for a fresh purchase and for an owned one
        // found in onCreate.
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            final PaymentHeader payParams = PaymentStateManager.getCurrentPaymentHeader();
            // Data and receipt are attached up front so both the success and failure reports carry
            // them.
            final ClientStatusData clientStatusData = new ClientStatusData(payParams);
            clientStatusData.setData(mRakutenPurchase.getData());
            clientStatusData.setReceipt(mRakutenPurchase.getReceipt(purchase));
            
            
            if (result.isSuccess()) {
                // 소비 성공 시 아이템 지급을 시작한다
                Log.d(TAG, "Consumption successful. Provisioning.");
                    
                // A successful consume advances the client status to CL420_FINISH_CONSUME before
                // item granting starts.
                PaymentUtil.updateClientStatus(ResourceUtil.getContext(), clientStatusData
                        , ClientStatus.CL420_FINISH_CONSUME, ClientStatusCode.SUCCESS);
                
                HSPThreadPoolManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        clientStatusData.setDetailMessage("Rakuten consume success.");
                        ServerRequestManager.writeLog(clientStatusData);
                    }
                });
                // The processing dialog is shown and HSPInternalState locked before
                // RakutenAddItemCommand runs on the pool; closePurchaseView later releases both.
                PaymentUtil.showProgressDialog(ResourceUtil.getActivity(), ResourceUtil.getString("hsp.payment.msg.processing"));
                try {
                    HSPInternalState.lock();
                    HSPThreadPoolManager.execute(new RakutenAddItemCommand(purchase));
                } catch (Exception e) {
                    // If locking or scheduling the command throws, the failure is reported at
                    // CL500_ADD_ITEM as a library exception and the view is closed.
                    clientStatusData.setDetailMessage("Cannot start addItem");
                    PaymentUtil.runPurchaseCallback(
                            clientStatusData,
                            payParams.getProductId(), 
                            ClientStatus.CL500_ADD_ITEM,
                            ClientStatusCode.LIBRARY_EXCEPTION,
                            528387,
                            clientStatusData.getDetailMessage(), 
                            ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), 
                            e);
                    closePurchaseView();
                }
            }
            else {
                // A failed consume is reported at CL420_FINISH_CONSUME with an UNKNOWN code, the
                // helper's message and its response code.
                Log.e(TAG, "Error while consuming: " + result);
                clientStatusData.setDetailMessage("Error while consuming => " 
                            + result.getMessage() + "(" + result.getResponse() + ")");
                PaymentUtil.runPurchaseCallback(
                        clientStatusData, 
                        payParams.getProductId(), 
                        ClientStatus.CL420_FINISH_CONSUME,
                        ClientStatusCode.UNKNOWN,
                        528389,
                        clientStatusData.getDetailMessage(), 
                        ResourceUtil.getString("hsp.payment.err.msg.exception"), 
                        null);
                closePurchaseView();
            }
        }
    };
    
    /**
     * 결제 화면의 결과를 처리하는 콜백 메소드
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it to the parent
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // The helper returned true, meaning it recognized the request code from
            // launchPurchaseFlow and handles the result itself.
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

}
