package com.ixrorio.hsp.payment.tstore.command;

class TStorePrepareCommand$1 implements com.skplanet.dodo.IapPlugin.RequestCallback {
	final com.ixrorio.hsp.payment.tstore.command.TStorePrepareCommand command;

	final com.ixrorio.hsp.payment.core.model.PaymentHeader paymentHeader;

	final com.ixrorio.hsp.payment.core.model.ClientStatusData clientStatusData;

	final String appId;

	final String bodyText;

	final com.ixrorio.hsp.ui.HSPUiUri hspUri;

	final String productName;

	TStorePrepareCommand$1(com.ixrorio.hsp.payment.tstore.command.TStorePrepareCommand p1, com.ixrorio.hsp.payment.core.model.PaymentHeader p2, com.ixrorio.hsp.payment.core.model.ClientStatusData p3, String p4, String p5, com.ixrorio.hsp.ui.HSPUiUri p6, String p7)
	{
		this.command = p1;
		this.paymentHeader = p2;
		this.clientStatusData = p3;
		this.appId = p4;
		this.bodyText = p5;
		this.hspUri = p6;
		this.productName = p7;
		return;
	}

	public void onError(String identifier, String code, String message)
	{
		this.clientStatusData.setDetailMessage(new StringBuilder().append("TStore request_purchase_history fail. identifier:").append(identifier).append(" code:").append(code).append(" msg:").append(message).toString());
		com.ixrorio.hsp.util.Log.d("TStorePrepareTask", new StringBuilder().append("ClientStatusData:").append(this.clientStatusData.getDetailMessage()).toString());
		com.ixrorio.hsp.payment.core.util.PaymentUtil.runPurchaseCallback(this.clientStatusData, this.paymentHeader.getProductId(), com.ixrorio.hsp.payment.core.constant.ClientStatus.CL200_PREPARE_PURCHASE, com.ixrorio.hsp.payment.core.constant.ClientStatusCode.LIBRARY_EXCEPTION, 528387, this.clientStatusData.getDetailMessage(), com.ixrorio.hsp.ui.ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
		return;
	}

	public void onResponse(com.skplanet.dodo.IapResponse data)
	{
		com.ixrorio.hsp.util.Log.d("TStorePrepareTask", new StringBuilder().append("onResponse() : ").append(data.getContentToString()).toString());
		try {
			org.json.JSONObject rootObj = new org.json.JSONObject(data.getContentToString());
			org.json.JSONObject result = rootObj.getJSONObject("result");
			org.json.JSONArray list = result.getJSONArray("product");
			int validityPeriod = list.getJSONObject(0).getInt("validity");
			this.paymentHeader.setReserved(Integer.toString(validityPeriod));
			this.clientStatusData.setHeader(this.paymentHeader);
			this.clientStatusData.setDetailMessage("Prepare success");
			this.clientStatusData.setData(((com.ixrorio.hsp.payment.tstore.TStorePurchase) com.ixrorio.hsp.payment.core.PaymentService.getInstance().getStoreAction()).getStoreAddInfo(String.valueOf(this.paymentHeader.getTxId()), this.appId, this.paymentHeader.getReserved()));
			com.ixrorio.hsp.payment.core.util.PaymentUtil.updateClientStatus(this.command.mActivity.getApplicationContext(), this.clientStatusData, com.ixrorio.hsp.payment.core.constant.ClientStatus.CL200_PREPARE_PURCHASE, com.ixrorio.hsp.payment.core.constant.ClientStatusCode.SUCCESS);
			if (com.ixrorio.hsp.payment.core.manager.CacheManager.isUseConfirmPopup()) {
				this.command.mActivity.runOnUiThread(new com.ixrorio.hsp.payment.tstore.command.TStorePrepareCommand$1$1(this));
			}
			else {
				this.command.launchPurchase(this.hspUri, this.appId, this.productName);
			}
		} catch (org.json.JSONException e) {
			e.printStackTrace();
			this.clientStatusData.setDetailMessage(new StringBuilder().append("TStore request_purchase_history fail. JSONException:").append(e.getLocalizedMessage()).toString());
			com.ixrorio.hsp.util.Log.d("TStorePrepareTask", new StringBuilder().append("ClientStatusData:").append(this.clientStatusData.getDetailMessage()).toString());
			com.ixrorio.hsp.payment.core.util.PaymentUtil.runPurchaseCallback(this.clientStatusData, this.paymentHeader.getProductId(), com.ixrorio.hsp.payment.core.constant.ClientStatus.CL200_PREPARE_PURCHASE, com.ixrorio.hsp.payment.core.constant.ClientStatusCode.LIBRARY_EXCEPTION, 528387, this.clientStatusData.getDetailMessage(), com.ixrorio.hsp.ui.ResourceUtil.getString("hsp.payment.err.msg.exception"), null);
		}
		return;
	}
}
