/*
 * Shared steps of the payment flow, all static and stateless. runPurchaseCallback ends a purchase:
 * it records success or failure in PaymentStateManager and stores the status row through
 * updateClientStatus on the caller's thread. It then reports the row to the server on a pool
 * thread and calls the game's callback on the UI thread. The other helpers show a progress dialog
 * with a 60-second auto-close, read manifest meta-data, and turn header fields into the JSON and
 * maps the stores keep.
 */
package com.ixrorio.hsp.payment.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.payment.core.PaymentService;
import com.ixrorio.hsp.payment.core.constant.ClientStatus;
import com.ixrorio.hsp.payment.core.constant.ClientStatusCode;
import com.ixrorio.hsp.payment.core.db.PaymentDBManager;
import com.ixrorio.hsp.payment.core.manager.PaymentStateManager;
import com.ixrorio.hsp.payment.core.manager.ServerRequestManager;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.ui.DialogManager;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

public class PaymentUtil {
    private static final String TAG = "PaymentUtil";
    /**
     * 60000 ms, so a progress dialog that nothing closes is dismissed 60 seconds after it was
     * shown.
     */
    private static final long PROGRESS_TIMEOUT_MILLIS = 60000;

    /**
     * Ends a purchase: keeps how it ended, stores its status, sends it to the payment server and
     * tells the game's callback the code and the messages.
     */
    public static void runPurchaseCallback(final ClientStatusData clientStatusData, final String productId, ClientStatus status,
            ClientStatusCode statusCode, final int code, final String detail, final String userMessage, Throwable e) {
        if (e != null) {
            Log.e(TAG, detail, e);
        }
        // Only code 0 counts as success, and any other value, negative included, is recorded as
        // FAIL. The result is set before the callback is posted, so the callback can already read
        // it.
        PaymentStateManager.setPurchaseResult(code == 0 ? PaymentStateManager.PurchaseResult.SUCCESS : PaymentStateManager.PurchaseResult.FAIL);
        // Runs synchronously, so the status and code are in the header and the database before the
        // server send and the game callback start.
        updateClientStatus(ResourceUtil.getContext(), clientStatusData, status, statusCode);
        // The server send runs on a pool thread and the callback on the UI thread. Neither waits
        // for the other, so the game may hear the result before the server does.
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                ServerRequestManager.sendClientStatus(clientStatusData);
            }
        });
        // Without a registered callback the game is not told, but the state, the database row and
        // the server report are still updated.
        final PaymentService.HSPPaymentCB callback = PaymentStateManager.getPurchaseCallback();
        if (callback != null) {
            UiThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                    callback.onPurchase(productId, code, detail, userMessage);
                }
            });
        }
    }

    /** Writes the step and its code into the purchase and stores its status row. */
    public static boolean updateClientStatus(Context context, ClientStatusData clientStatusData, ClientStatus status, ClientStatusCode statusCode) {
        PaymentHeader header = clientStatusData.getHeader();
        // Mutates the caller's header in place, so the same status and code travel on in the
        // ClientStatusData afterwards.
        header.setStatus(status.getValue());
        header.setCode(statusCode.getValue());
        ClientStatusData stored = PaymentDBManager.selectClientStatus(context, header.getTxId());
        // Rows are looked up by txId but replaced only when the client transaction number also
        // matches. A stored row for txId 5 with clientTxNo 7 meets a header with clientTxNo 8, so
        // a new row is inserted instead of overwriting.
        if (stored != null && stored.getHeader().getClientTxNo() == header.getClientTxNo()) {
            return PaymentDBManager.updateClientStatus(context, clientStatusData);
        }
        return PaymentDBManager.insertClientStatus(context, clientStatusData);
    }

    /** Shows the purchase's progress dialog; it closes by itself when the purchase stalls. */
    public static void showProgressDialog(Activity activity, String message) {
        DialogManager.showProgressDialog(activity, message);
        // Marks the dialog as showing so PaymentStateManager knows one is up, and the timer below
        // clears the mark.
        PaymentStateManager.setShowingProgressDialog(true);
        // The timer calls closeProgressDialog, which dismisses the newest progress dialog. That is
        // this one unless another was shown after it within the 60 seconds.
        PaymentStateManager.startTimer(new TimerTask() {
            public void run() {
                DialogManager.closeProgressDialog();
                PaymentStateManager.setShowingProgressDialog(false);
            }
        }, PROGRESS_TIMEOUT_MILLIS);
    }

    /** A string meta-data of the manifest, or null. */
    public static String getMetadataApplicationId(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the application has no meta-data bundle or the key is absent, and
            // also, through the catch, when the package cannot be found.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String makeJSONString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /** The purchase as the store keeps it in the developer payload; the numbers stay numbers. */
    public static Map<String, Object> makeDeveloperPayloadMapForGoogle(PaymentHeader header) {
        // Short keys as the store payload uses them. The values stay boxed Integer and Long, so
        // the JSON built from this map writes them as numbers, not strings.
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("gno", header.getGameNo());
        payload.put("memberNo", header.getMemberNo());
        payload.put("rcv", header.getReceiverMemberNo());
        payload.put("rt", header.getRequestTime());
        payload.put("rqr", header.getRequester());
        payload.put("orderSeq", header.getTxId());
        payload.put("transactionId", header.getClientTxNo());
        return payload;
    }
}
