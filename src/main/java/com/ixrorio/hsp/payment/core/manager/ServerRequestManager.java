/*
 * Turns a PaymentHeader into form parameters and posts them to the launching info's paymentUrl
 * plus a path. The JSON answer is wrapped in an HSPPaymentResult. Prepare and addItem return that
 * result. The /log and /clientStatus reports drop it, and they log runtime failures instead of
 * throwing them. Any answer that carries useConfirmPopup also updates CacheManager.
 */
package com.ixrorio.hsp.payment.core.manager;

import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.payment.core.model.ClientStatusData;
import com.ixrorio.hsp.payment.core.model.HSPPaymentResult;
import com.ixrorio.hsp.payment.core.model.PaymentHeader;
import com.ixrorio.hsp.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The calls to the payment server (the launching info's paymentUrl). Each one blocks. A server
 * that does not answer gives the code 528389; an answer that cannot be read throws.
 */
public class ServerRequestManager {
    private static final String TAG = "ServerRequestManager";
    /**
     * Set locally, not by the server, whenever the post throws IOException. That covers timeouts
     * and non-200 answers from HttpRequest.send.
     */
    public static final int NO_RESPONSE = 528389;

    /**
     * Every call sends these nine header fields as decimal or plain strings. A null productId,
     * storeId or status stays null in the map.
     */
    private static HashMap<String, String> params(PaymentHeader header) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("txId", String.valueOf(header.getTxId()));
        params.put("clientTxNo", String.valueOf(header.getClientTxNo()));
        params.put("memberNo", String.valueOf(header.getMemberNo()));
        params.put("gameNo", String.valueOf(header.getGameNo()));
        params.put("productId", header.getProductId());
        params.put("storeId", header.getStoreId());
        params.put("status", header.getStatus());
        params.put("code", String.valueOf(header.getCode()));
        params.put("requestTime", String.valueOf(header.getRequestTime()));
        return params;
    }

    private static HSPPaymentResult request(String path, HashMap<String, String> params) {
        Map<String, Object> answer;
        try {
            // The base URL is looked up on every call. Without a paymentUrl entry the string
            // becomes "null/prepare", which new URL rejects with MalformedURLException, an
            // IOException, so the result is NO_RESPONSE.
            answer = new HttpRequest(LncInfoManager.getServerUrlMap().get("paymentUrl") + path, params).sendForMap();
        } catch (IOException e) {
            Log.e(TAG, "no answer to " + path, e);
            return new HSPPaymentResult(NO_RESPONSE, "there is something wrong with Network", null, 0);
        }
        Object txId = answer.get("txId");
        // The cache changes only when the key is present. Any value other than Boolean.TRUE,
        // including the string "true", turns the confirm popup off.
        if (answer.containsKey("useConfirmPopup")) {
            CacheManager.setUseConfirmPopup(Boolean.TRUE.equals(answer.get("useConfirmPopup")));
        }
        // A missing resultCode throws NullPointerException and a non-numeric one throws
        // ClassCastException. txId falls back to 0 when it is absent or not a number, for example
        // the string "12".
        return new HSPPaymentResult(((Number) answer.get("resultCode")).intValue(), (String) answer.get("resultMessage"),
                (String) answer.get("status"), txId instanceof Number ? ((Number) txId).longValue() : 0);
    }

    /** Registers the purchase; the answer carries its transaction id. */
    public static HSPPaymentResult requestPrepare(PaymentHeader header, String storeAddInfo) {
        HashMap<String, String> params = params(header);
        // storeAddInfo is added to the nine header fields; addItem adds the receipt as well.
        params.put("storeAddInfo", storeAddInfo);
        return request("/prepare", params);
    }

    /** Asks the server to grant the item of a paid purchase. */
    public static HSPPaymentResult requestAddItem(PaymentHeader header, String storeAddInfo, String receipt) {
        HashMap<String, String> params = params(header);
        params.put("storeAddInfo", storeAddInfo);
        params.put("receipt", receipt);
        return request("/addItem", params);
    }

    private static void report(String path, ClientStatusData data) {
        HashMap<String, String> params = params(data.getHeader());
        // Only the header fields and the detail are sent. The data, receipt, retry count and
        // reserved value of ClientStatusData are not.
        params.put("detail", data.getDetailMessage());
        try {
            // request already turns an IOException into a NO_RESPONSE result, so this catch only
            // covers runtime failures such as an unreadable answer. The result is dropped in both
            // cases.
            request(path, params);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failure to report " + path, e);
        }
    }

    public static void writeLog(ClientStatusData data) {
        report("/log", data);
    }

    public static void sendClientStatus(ClientStatusData data) {
        report("/clientStatus", data);
    }
}
