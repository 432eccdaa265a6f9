package com.ixrorio.hsp.payment.tstore.command;

import android.content.DialogInterface;

import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.util.PaymentUtil;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.ResourceUtil;

/**
 * Asks the player to confirm the T store purchase; a yes opens the payment, a no ends the purchase.
 */
class TStorePrepareCommand$1$1 implements Runnable, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final TStorePrepareCommand$1 prepare;

    TStorePrepareCommand$1$1(TStorePrepareCommand$1 prepare) {
        this.prepare = prepare;
    }

    public void run() {
        DialogManager.showAlertDialogWithOkCancelButton(prepare.bodyText, ResourceUtil.getString("hsp.payment.btn.yes"), this,
                ResourceUtil.getString("hsp.payment.btn.no"), this, this);
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            prepare.command.launchPurchase(prepare.hspUri, prepare.appId, prepare.productName);
        } else {
            onCancel(dialog);
        }
    }

    public void onCancel(DialogInterface dialog) {
        DialogManager.closeProgressDialog();
        prepare.clientStatusData.setDetailMessage("Cancel payment before the start of TStore Purchase.");
        PaymentUtil.runPurchaseCallback(prepare.clientStatusData, prepare.paymentHeader.getProductId(), ClientStatus.CL200_PREPARE_PURCHASE,
                ClientStatusCode.USER_CANCELED, 524296, prepare.clientStatusData.getDetailMessage(),
                ResourceUtil.getString("hsp.payment.err.msg.purchase.canceled"), null);
    }
}
