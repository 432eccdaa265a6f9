package com.ixrorio.hsp.payment.core;

import android.app.Activity;

import com.ixrorio.hsp.HSPConfiguration;
import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.payment.core.constant.ClientApiType;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.constant.StoreId;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.payment.rakuten.RakutenPurchase;
import com.ixrorio.hsp.payment.tstore.TStorePurchase;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * The game's purchases, through the store of the store setting.
 */
public class PaymentService {
    /** Told how a purchase ended: code 0 is success. */
    public interface HSPPaymentCB {
        void onPurchase(String productId, int code, String detail, String userMessage);
    }

    private static final PaymentService instance = new PaymentService();
    private StoreAction mStoreAction;
    private StoreId mStoreId;

    public static PaymentService getInstance() {
        return instance;
    }

    /**
     * The store's current action; HSP's start creates it. A store action that was released is
     * made anew, and sets the store up again.
     */
    public synchronized StoreAction getStoreAction() {
        // The store is chosen once, from the store setting: TSTORE, in any case, gives
        // TStorePurchase, anything else RakutenPurchase.
        if (mStoreAction == null) {
            boolean tstore = "TSTORE".equalsIgnoreCase(HSPConfiguration.getInstance(ResourceUtil.getContext()).getStore());
            mStoreId = tstore ? StoreId.TSTORE : StoreId.RAKUTEN;
            mStoreAction = tstore ? new TStorePurchase() : new RakutenPurchase();
        }
        // Called on every access, not just after creation, so the store decides whether the held
        // action is still usable.
        mStoreAction = mStoreAction.getInstance();
        return mStoreAction;
    }

    /** The member buys the product in the store; the callback hears how it ended. */
    public boolean purchase(Activity activity, String productId, HSPPaymentCB callback) {
        StoreAction store = getStoreAction();
        HSPCore core = HSPCore.getInstance();
        // One clock reading serves as the client transaction number and all three times, so they
        // match exactly.
        long now = System.currentTimeMillis();
        PaymentHeader header = new PaymentHeader();
        header.setEventNo(1);
        header.setMemberNo(core.getMemberNo());
        header.setReceiverMemberNo(core.getMemberNo());
        header.setGameNo(core.getGameNo());
        header.setProductId(productId);
        header.setStoreId(mStoreId.getValue());
        header.setClientTxNo(now);
        header.setRequestTime(now);
        header.setCurrentTime(now);
        header.setRequester("PaymentAndroidClient");
        header.setStatus(ClientStatus.CL200_PREPARE_PURCHASE.getValue());
        header.setCode(ClientStatusCode.SUCCESS.getValue());
        header.setApiType(ClientApiType.PURCHASE);
        // The header, a NONE result and the callback must be in place before the store starts,
        // since the store reads the current purchase from PaymentStateManager.
        PaymentStateManager.setCurrentPaymentHeader(header);
        PaymentStateManager.setPurchaseResult(PaymentStateManager.PurchaseResult.NONE);
        PaymentStateManager.setPurchaseCallback(callback);
        return store.purchase(activity);
    }
}
