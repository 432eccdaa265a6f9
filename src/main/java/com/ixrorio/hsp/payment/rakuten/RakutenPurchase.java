/*
 * Wraps the store's in-app billing helper (IabHelper) for purchases and for recovering purchases
 * that were never consumed. The first construction reads a public key from application metadata,
 * creates one shared helper and starts its setup. Once setup succeeds, restoreTransaction runs.
 * purchase() refuses to start until setup has finished, then shows a progress dialog and hands the
 * work to RakutenPrepareCommand on the thread pool. Restored purchases are rebuilt into a
 * PaymentHeader from their Base64 JSON developer payload, logged to the server, consumed, and then
 * granted through requestAddItem. Helper, setup flag, last receipt and singleton are all static,
 * so releaseInstance resets them together.
 */
package com.ixrorio.hsp.payment.rakuten;

import android.app.Activity;
import android.util.Base64;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.StoreAction;
import com.ixrorio.hsp.payment.core.constant.ClientApiType;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.constant.StoreId;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.rakuten.command.RakutenPrepareCommand;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.SimpleJsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.rakuten.appmarket.billing.util.IabException;
import jp.co.rakuten.appmarket.billing.util.IabHelper;
import jp.co.rakuten.appmarket.billing.util.IabResult;
import jp.co.rakuten.appmarket.billing.util.Inventory;
import jp.co.rakuten.appmarket.billing.util.Purchase;

public class RakutenPurchase extends StoreAction {
	private static final String TAG = "RakutenPurchase";
	/**
	 * Singleton built lazily by getInstance; restoreTransaction dereferences it directly, so it
	 * must be set before restoration runs.
	 */
	private static RakutenPurchase instance = null;
	/**
	 * Shared by every instance; the constructor only initializes while this is null, and a failed
	 * setup sets it back to null so getIabHelper can retry.
	 */
	private static IabHelper mIabHelper = null;
	private static String mPublicKey = null;
	/**
	 * Application metadata key whose value is read as the public key.
	 */
	private static String mPublicKey_MetaData = "jp.co.rakuten.appk.publickey";
	/**
	 * Receipt JSON from the most recent getReceipt(Purchase) call; empty until the first receipt
	 * is built.
	 */
	private static String mReceiptInfo = "";
	/**
	 * Becomes true only in the successful setup callback and false again in releaseInstance.
	 */
	private static boolean mIsIabSetup = false;
	
	
	/**
	 * A null activity returns false without any callback; true only means the work was queued on
	 * the UI thread, and the outcome arrives through the purchase callback.
	 */
	@Override
	public boolean purchase(Activity activity) {
		if (activity == null) {
			Log.e(TAG, "param : activity is null!!");
			return false;
		}
		
		// Setup failure reports the error through the purchase callback and ends the purchase.
		if (mIabHelper == null || !mIsIabSetup) {
			Log.d(TAG, "IabHelper : " + mIabHelper);
			Log.d(TAG, "IsIabSetup : " + mIsIabSetup);
			
			// The current session header supplies the product id reported in the failure callback.
			PaymentHeader sessionPaymentHeader  = PaymentStateManager.getCurrentPaymentHeader();
			ClientStatusData clientStatusData = new ClientStatusData(sessionPaymentHeader);
			clientStatusData.setDetailMessage("Fail to start RakutenPrepareCommand");
			PaymentUtil.runPurchaseCallback(clientStatusData, sessionPaymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE
					, ClientStatusCode.LIBRARY_EXCEPTION, 528387, clientStatusData.getDetailMessage(),ResourceUtil.getString("Rakuten SDK is not setup."), null);
			return false;
		}
		
		// The dialog is shown on the UI thread, while the prepare command itself runs on the
		// thread pool.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PaymentHeader purchaseHeader = null;
				purchaseHeader = PaymentStateManager.getCurrentPaymentHeader();
				PaymentUtil.showProgressDialog(activity, ResourceUtil.getString("hsp.payment.msg.processing"));
			
				// Only exceptions from creating or submitting the command are caught here;
				// failures inside the command are not handled by this block.
				try {
					Runnable command = new RakutenPrepareCommand(activity);
					HSPThreadPoolManager.execute(command);
				} catch (Exception e){
					ClientStatusData clientStatusData = new ClientStatusData(purchaseHeader);
					clientStatusData.setDetailMessage("Fail to start RakutenPrepareCommand");
					PaymentUtil.runPurchaseCallback(clientStatusData, purchaseHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE
							, ClientStatusCode.LIBRARY_EXCEPTION, 528387, clientStatusData.getDetailMessage(),ResourceUtil.getString("hsp.payment.err.msg.exception"),e);
				}
			}
		});
		return true;
	}
	

	/**
	 * Registers the purchase UI route and starts initialization only while no helper exists, so
	 * later constructions reuse the existing helper.
	 */
	public RakutenPurchase(){
		if (mIabHelper == null){
			Log.d(TAG, "RakutenPurchase initialize!!!!!");
			HSPUiFactory.registerUiUri("payment.rakuten.purchase", "com.ixrorio.hsp.payment.rakuten.RakutenPurchaseView", "_topbarShow=false&_gnbShow=false");
			initialize();
		}
	}
	

	private void initialize(){

		// The key is read from metadata and passed unchanged to the IabHelper constructor.
		mPublicKey = PaymentUtil.getMetadataApplicationId(ResourceUtil.getContext() ,mPublicKey_MetaData);
		Log.d(TAG, mPublicKey_MetaData + ":" + mPublicKey);
		
		mIabHelper = new IabHelper(ResourceUtil.getContext(), mPublicKey);
		// Debug logging is turned off only in the real launching zone.
		if(HSPConfiguration.getInstance(ResourceUtil.getContext()).isRealLaunchingZone()){
			mIabHelper.enableDebugLogging(false);
		}else{
			mIabHelper.enableDebugLogging(true);
		}
		
		Log.d(TAG , "Starting setup.");
		// Setup completes asynchronously, so mIsIabSetup stays false until this listener reports
		// success.
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Clearing the helper makes the next getIabHelper call or construction run
					// initialize again.
					mIabHelper = null;
					Log.e(TAG, "Problem setting up Rakuten in-app billing: " + result);
					return;
				}
				
				// Hooray, IAB is fully set up.
				Log.d(TAG,"Setup successful");
				// The flag is set before restoring, so purchase() accepts new purchases even while
				// restoration is still running.
				mIsIabSetup = true;
				// Rakuten billing 초기화후 최종 결재 결재 데이터의 조회(getPurchases) 및 확정(consume) 동작을 자동 수행한다.
				RakutenPurchase.restoreTransaction();
			}
		});
	}
	
	/**
	 * Rakuten Payment IabHelper를 반환 한다..
	 * @return getIabHelper
	 */
	public IabHelper getIabHelper(){
		// Re-initializes after a failed setup or a release, but initialize returns before setup
		// finishes, so the returned helper may not be ready yet.
		if (mIabHelper == null){
			Log.d(TAG, "mIabHelper is null");
			initialize();
		}
		return mIabHelper;
	}
	
	/**
	 * As a side effect, getReceipt(p) also replaces the stored mReceiptInfo.
	 */
	public HSPPaymentResult requestAddItem(Purchase p, PaymentHeader paymentheader){
		HSPPaymentResult paymentResultObject = ServerRequestManager.requestAddItem(paymentheader, getData(), getReceipt(p));
		return paymentResultObject;

	}
	
	public String getReceipt(Purchase p){
		// The receipt is a JSON object with two keys: signedData holds the purchase's original
		// JSON and signature holds its signature.
		Map<String, Object> reqStoreAddInfoMap = new HashMap<String, Object>(3);
		reqStoreAddInfoMap.put("signedData", p.getOriginalJson());
		reqStoreAddInfoMap.put("signature", p.getSignature());
		String receiptInfo = PaymentUtil.makeJSONString(reqStoreAddInfoMap);
		mReceiptInfo = receiptInfo;
		Log.d(TAG, "requestReceiptInfo : " + receiptInfo );
		return receiptInfo;
	}
	
	// 마지막으로 getReceipt(Purchase) 에서 만든 영수증 정보를 반환한다.
	public String getReceipt(){
		Log.d(TAG, "call getReceipt() : " + mReceiptInfo );
		return mReceiptInfo;
	}
	
	/**
	 * Always produces the same one-key JSON, with inAppBillingVersion set to "3".
	 */
	public String getData(){
		String storeAddInfo = null;
		Map<String, Object> addInfoMap = getAddInfoMap();
		storeAddInfo = PaymentUtil.makeJSONString(addInfoMap);
		Log.d(TAG, "requestStoreAddInfo : " + storeAddInfo );
		return storeAddInfo;
	}
	
	/**
	 * 스토어 추가 정보 Map 생성
	 * 
	 * @return addInfoMap(Map<String, Object>)
	 */
	private Map<String, Object> getAddInfoMap() {
		
		Map<String, Object> addInfoMap = new HashMap<String, Object>();		
		
		// Rakuten 상점 API 버전
		addInfoMap.put(
				"inAppBillingVersion", "3");
		return addInfoMap;
	}
	
	/**
	 * Decodes the developer payload and reads gno, memberNo, rcv, rt, rqr, orderSeq and
	 * transactionId from it. A non-Long value for a numeric field throws ClassCastException, which
	 * is caught so the method returns null. The product id comes from the purchase SKU, and status
	 * and store id are fixed.
	 */
	public PaymentHeader getPaymentHeader(Purchase purchase){
		String developerPayload = purchase.getDeveloperPayload();
		Map<String, Object> payload = null;
		PaymentHeader paymentheader = new PaymentHeader();
		try {
			// A null or malformed payload throws here too, so the method returns null.
			payload = SimpleJsonParser.json2Map(new String(
					Base64.decode(developerPayload.getBytes(),
							Base64.NO_WRAP)));
			paymentheader.setCode(ClientStatusCode.SUCCESS.getValue());
			paymentheader.setCurrentTime(System.currentTimeMillis());
			paymentheader.setEventNo(1);
			// The game number is narrowed from Long to int.
			paymentheader.setGameNo(((Long)payload.get("gno")).intValue());
			paymentheader.setMemberNo((Long)payload.get("memberNo"));
			paymentheader.setReceiverMemberNo((Long)payload.get("rcv"));
			paymentheader.setProductId(purchase.getSku());
			paymentheader.setRequestTime((Long)payload.get("rt"));
			paymentheader.setRequester((String)payload.get("rqr"));
			paymentheader.setStatus(ClientStatus.CL400_PREPAY_PURCHASE.getValue());
			paymentheader.setStoreId(StoreId.RAKUTEN.getValue());
			paymentheader.setTxId((Long)payload.get("orderSeq"));
			paymentheader.setClientTxNo((Long)payload.get("transactionId"));
			paymentheader.setApiType(ClientApiType.PURCHASE);
			Log.d(TAG, "payloadHeader : " + paymentheader.toString());
		} catch (Exception e) {
			paymentheader = null;
			Log.e(TAG, "getPayloadHeader parsing exception", e);
		}
		return paymentheader;
	}
	
	/**
	 * 랙텐에서는 별도의 처리를 하지 않민다.
	 * @return true 
	 * */
	private boolean verifyDeveloperPayload(Purchase p) {
	    // Performs no check; the payload is only logged.
	    String payload = p.getDeveloperPayload();
	    Log.d(TAG, "verifyDeveloperPayload payload : " + payload);
	    return true;
	}
	
	/**
	 * Synchronized on the object it is called on; the first call creates the singleton, which runs
	 * the constructor's initialization.
	 */
	@Override
	public synchronized StoreAction getInstance() {
		Log.d(TAG, "calll getInstance !! ");
		if (instance == null) {
			instance = new RakutenPurchase();
		}
		return instance;
	}
	

	/**
	 * Disposes the helper and clears all static state, so the next construction runs setup again.
	 */
	public static void releaseInstance(){
		Log.d(TAG , "Destroying helper.");
		if (mIabHelper != null) {
			mIabHelper.dispose();
	      }
		mIsIabSetup = false;
		mIabHelper = null;
		instance = null;
	}

	/**
	 * There is nothing to close, so this always reports success.
	 */
	@Override
	public boolean closePaymentService() {
		return true;
	}

	/**
	 * Restore the finished transactions.
	 */
	public static void restoreTransaction() {
		// Queries the inventory synchronously without SKU details; an IabException ends the whole
		// restore after its stack trace is printed.
		Log.d(TAG, "restoreTransaction()");

		try {
			// getAllPurchases() 메소드로, 미확정(미사용)된 아이템 구매 정보(SKU)를 모두 가져온다.
			Inventory inv = (instance.getIabHelper()).queryInventory(false, null, null);
			List<Purchase> purchaseList = inv.getAllPurchases();

			// 구매 정보(SKU)를 모두 조회한 후 구매한 아이템별로 개별처리한다.
			for (final Purchase purchase : purchaseList) {
				// A purchase with a null or empty order id is only logged and skipped.
				if(!(purchase.getOrderId()==null || purchase.getOrderId().isEmpty())) {
					Log.d(TAG , "!!!!!!!!!!!!!!!!!!  purchase.toString() !!...." + purchase.toString());

					// A null header from an unreadable payload skips the purchase entirely, with
					// no status log and no consume.
					final PaymentHeader paymentheader =  instance.getPaymentHeader(purchase);

					ClientStatusData  csd = null;
					if (paymentheader != null){
						csd = new ClientStatusData(paymentheader);

						// Marks the status as a retry target by prefixing "G" to its value.
						csd.getHeader().setStatus("G" + ClientStatus.RTRY_RETRY_TARGET.getValue());

						//==========================================
						// getData, getReceipt 함수 내부에 비즈니스 로직에 맞게 처리한다.
						//===========================================
						csd.setData(instance.getData());
						// This call also overwrites the stored mReceiptInfo with this purchase's
						// receipt.
						csd.setReceipt(instance.getReceipt(purchase));

						// 랙텐은 별도의 ADDITEM 전처리가 필요하지 않음으로 바로 실행시키도록 한다.
						csd.setDetailMessage("Rakuten RTRY Purchase Start!!");
						Log.d(TAG, "ClientStatusData:" + csd.getDetailMessage());

						// 클라이언트 상태 정보를 서버로 전송함.
						ServerRequestManager.writeLog(csd);

						// Rakuten consume 함수를 실행한다.
						(instance.getIabHelper()).consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {

							// The grant request is made only after a successful consume and runs
							// on the thread pool, not inside the listener.
							public void onConsumeFinished(final Purchase purchase, IabResult result) {
								// 아이템 소비 결과를 처리한다. (consume 결과를 확인)
								if (result.isSuccess()) {
									// 아이템 소비에 성공한 경우 서버에 아이템 지급을 요청한다.
									HSPThreadPoolManager.execute(new Runnable() {

										@Override
										public void run() {
											// The header is rebuilt from the purchase passed to
											// the listener rather than reusing the one built
											// before consume.
											final PaymentHeader paymentheader =  instance.getPaymentHeader(purchase);
											ClientStatusData  csd = new ClientStatusData(paymentheader);
											csd.getHeader().setStatus("G" + ClientStatus.RTRY_RETRY_TARGET.getValue());

											//==========================================
											// getData, getReceipt 함수 내부에 비즈니스 로직에 맞게 처리한다.
											//===========================================
											csd.setData(instance.getData());
											csd.setReceipt(instance.getReceipt(purchase));

											// 랙텐은 별도의 ADDITEM 전처리가 필요하지 않음으로 바로 실행시키도록 한다.
											HSPPaymentResult paymentResult = instance.requestAddItem(purchase, paymentheader);
											String status = paymentResult.getPaymentStatus();
											int code = paymentResult.getCode();
											String message = paymentResult.getMessage();
											Log.d(TAG, "status : " + status);
											Log.d(TAG, "code : " + code);
											Log.d(TAG, "message : " + message);

											// The detail message depends on the code: 0 gives
											// "Rakuten RetryAddItem Success", 528389 gives a fixed
											// message, and any other code appends the server's
											// message.
											if(code == 528389) {
												csd.setDetailMessage("Rakuten RetryAddItem purchaseResultMap : null");
											}else if(code == 0){
												csd.setDetailMessage("Rakuten RetryAddItem Success");
											}else {
												csd.setDetailMessage("Rakuten RetryAddItem Fail="+message);
											}
											Log.d(TAG, "ClientStatusData:"+csd.getDetailMessage());

											// 각 케이스별 결과를 담아 클라이언트 상태 정보를 서버로 전송함.
											ServerRequestManager.sendClientStatus(csd);
										}
									});

								} else {
									// When consume fails, the result is only logged and no
									// add-item request is sent for that purchase.
									Log.d(TAG, "consumeAsync Fail="+result.getMessage());
								}
							}
						});
					}
				}else {
					Log.d(TAG, "purchase.getOrderId is null. ["+purchase.getOrderId()+"]");
				}
			}
		} catch (IabException e) {
			// The exception is only printed and restoreTransaction returns normally.
			e.printStackTrace();
		}
	}
	
}
