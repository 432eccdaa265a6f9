/*
 * Runs the item-grant step of a TStore purchase on whatever thread executes it. It reads the
 * current payment header, builds a JSON receipt from the store signature and an MD5 digest, and
 * asks the payment server to add the item. The server's result code picks the path: code 0 sends a
 * follow-up command through the TStore plugin, whose asynchronous callback reports the outcome,
 * while other codes and exceptions report failure at once. Each branch ends with one
 * PaymentUtil.runPurchaseCallback call and closes the TStore IAP view. Failure branches first
 * rebuild the store data using the header's reserved value.
 */
package com.ixrorio.hsp.payment.tstore.command;

import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.payment.tstore.TStoreIAPView;
import com.ixrorio.hsp.payment.tstore.TStorePurchase;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.SecurityUtil;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.HashMap;
import java.util.Map;

public class TStoreAddItemCommand implements Runnable {

	private final String TAG = "TStoreAddItemTask";

	/**
	 * Mixed into the receipt digest between the member number and the temporary transaction id.
	 */
	private final String SEED_KEY = "RECEIPT_SALT_PLACEHOLDER";

	private String mAppId;

	/**
	 * Goes into the "signature" field of the receipt JSON unchanged.
	 */
	private String mReceipt;

	/**
	 * Store transaction id, passed to every getStoreAddInfo call.
	 */
	private String mTxid;

	/**
	 * Only stores the arguments; the payment header is read later in run(), so the current header
	 * must be set before the command executes.
	 */
	public TStoreAddItemCommand(String appId, String receipt, String txid) {
		this.mAppId = appId;
		this.mReceipt = receipt;
		this.mTxid = txid;

	}

	@Override
	public void run() {

		// These reads sit before the try block, so a failure here is not turned into a purchase
		// callback by the catch below.
		PaymentHeader paymentHeader = PaymentStateManager.getCurrentPaymentHeader();
		ClientStatusData data = new ClientStatusData(paymentHeader);

		long tstoreTempTxid = paymentHeader.getTxId();
		long memberNo = paymentHeader.getMemberNo();
		String jsonData = null;
		String storeAddInfo;

		try {
			Map<String, Object> receiptInfo = new HashMap<String, Object>();
			receiptInfo.put("signature", mReceipt);
			// The digest input is plain string concatenation: member number 12 and temporary txid
			// 345 give "12", then the seed, then "345".
			receiptInfo.put("receipt", SecurityUtil.makeMD5(memberNo + SEED_KEY + tstoreTempTxid));
			jsonData = PaymentUtil.makeJSONString(receiptInfo);
			Log.d(TAG, "Encrypted Data : " + jsonData);

			// The first store info is built with "0" as its third argument; every failure branch
			// rebuilds it with the header's reserved value instead.
			storeAddInfo = ((TStorePurchase) PaymentService.getInstance().getStoreAction()).getStoreAddInfo(mTxid,
					mAppId, "0");
			Log.d(TAG, "storeAddInfo : " + storeAddInfo);

			data.setReceipt(jsonData);
			data.setData(storeAddInfo);

			HSPPaymentResult result = ServerRequestManager.requestAddItem(paymentHeader, storeAddInfo, jsonData);
			String status = result.getPaymentStatus();
			final int code = result.getCode();
			final String message = result.getMessage();

			Log.d(TAG, "status : " + status);
			Log.d(TAG, "code : " + code);
			Log.d(TAG, "message : " + message);

			// This code is handled as a missing server response and reported upward with code
			// 528384, not the code that triggered it.
			if (code == 528389) {
				Log.d(TAG, "requestAddItem responseMap : null");

				storeAddInfo = ((TStorePurchase) PaymentService.getInstance().getStoreAction()).getStoreAddInfo(mTxid,
						mAppId, paymentHeader.getReserved());
				data.setData(storeAddInfo);
				data.setDetailMessage("Server has responded incorrectly");
				PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
						ClientStatus.CL500_ADD_ITEM, ClientStatusCode.NO_RESPONSE, 528384, data.getDetailMessage(),
						ResourceUtil.getString("hsp.payment.err.msg.network.timeout"), null);
				TStoreIAPView.closeTStoreIAPView();
			}

			else {
				// Zero is the only code treated as a successful grant on the server side.
				if (code == 0) {
					Log.d(TAG, "storegateway AddItem success");

					// The request names the product, the app id and two action strings;
					// sendCommandRequest answers through the callback, so run() can return before
					// the purchase callback fires.
					final String request = ((TStorePurchase) PaymentService.getInstance().getStoreAction())
							.getCommand(paymentHeader.getProductId(), mAppId, "subtract_points",
									"change_product_properties");
					Log.d(TAG, "request : " + request);

					((TStorePurchase) PaymentService.getInstance().getStoreAction()).getPlugin().sendCommandRequest(
							request, new IapPlugin.RequestCallback() {

								@Override
								public void onResponse(IapResponse iapData) {
									Log.d(TAG, "onResponse() : " + iapData.getContentToString());
									// On success the server's code and message are reported, not
									// anything from the plugin response.
									data.setDetailMessage(message);
									PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
											ClientStatus.CL500_ADD_ITEM, ClientStatusCode.SUCCESS, code, message, null,
											null);
									TStoreIAPView.closeTStoreIAPView();
								}

								// 에러리턴 시 STORE_AddItem return code를
								// 유지시켜주기 위해 return code는 명시하지 않음
								@Override
								public void onError(String identifier, String errcode, String msg) {
									String storeAddInfo = ((TStorePurchase) PaymentService.getInstance()
											.getStoreAction()).getStoreAddInfo(mTxid, mAppId, paymentHeader
											.getReserved());
									data.setData(storeAddInfo);
									Log.d(TAG, "onError() identifier:" + identifier + " code:" + errcode + " msg:" + msg);
									// The plugin's identifier, error code and message survive only
									// in this detail text; the reported code stays the server's.
									data.setDetailMessage("TStore change_product_properties fail. identifier:"
											+ identifier + " code:" + errcode + " msg:" + msg);
									PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
											ClientStatus.CL500_ADD_ITEM, ClientStatusCode.RESPONSE_FAIL, code, msg,
											ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), null);
									TStoreIAPView.closeTStoreIAPView();
								}

							});
				} else {
					// Reached for every nonzero code other than 528389.
					Log.d(TAG, "storegateway AddItem fail");
					storeAddInfo = ((TStorePurchase) PaymentService.getInstance().getStoreAction()).getStoreAddInfo(
							mTxid, mAppId, paymentHeader.getReserved());
					data.setData(storeAddInfo);
					data.setDetailMessage("AddItem fail. status : " + status + "code : " + code + "message : " + message);
					PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
							ClientStatus.CL500_ADD_ITEM, ClientStatusCode.RESPONSE_FAIL, code, data.getDetailMessage(),
							ResourceUtil.getString("hsp.payment.err.msg.give.item.fail"), null);
					TStoreIAPView.closeTStoreIAPView();

				}

			}

		} catch (Exception e) {
			// Any exception from the receipt build, the server request or the plugin call ends
			// here and is reported with code 528387, with the exception passed to the callback.
			data.setDetailMessage("TStoreAddItemTask exception");
			storeAddInfo = ((TStorePurchase) PaymentService.getInstance().getStoreAction()).getStoreAddInfo(mTxid,
					mAppId, paymentHeader.getReserved());
			data.setData(storeAddInfo);
			PaymentUtil.runPurchaseCallback(data, paymentHeader.getProductId(),
					ClientStatus.CL500_ADD_ITEM, ClientStatusCode.LIBRARY_EXCEPTION, 528387,
					data.getDetailMessage(), ResourceUtil
							.getString("hsp.payment.err.msg.give.item.fail"), e);
			TStoreIAPView.closeTStoreIAPView();
		}
	}

}
