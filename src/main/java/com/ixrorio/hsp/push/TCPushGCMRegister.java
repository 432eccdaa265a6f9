/*
 * Talks to the push server for GCM registration and the ad-push agreement. post adds the member,
 * ticket, game and push device id to each request's parameters and sends them to the pushUrl of
 * the launching info plus the path. register and unregister return a success flag and log any
 * failure. The agreement calls always answer through the callback on the UI thread and can show a
 * toast of the result.
 */
package com.ixrorio.hsp.push;

import android.widget.Toast;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPMessage;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.HSPUtil;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.DeviceInfoUtil;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The GCM push registration at the push server (the launching info's pushUrl). PushBroker calls
 * these by name; each one blocks on the network.
 */
public final class TCPushGCMRegister {
    private static final String TAG = "TCPushGCMRegister";
    private static final String DOMAIN = "PUSH";

    private static Map<String, Object> post(String path, HashMap<String, String> params) throws Exception {
        // Writes into the caller's map, so the four identity parameters are always sent and
        // override any entry of the same name.
        params.put("memberNo", String.valueOf(HSPCore.getInstance().getMemberNo()));
        params.put("ticket", HSPCore.getInstance().getTicket());
        params.put("gameNo", String.valueOf(HSPCore.getInstance().getGameNo()));
        params.put("deviceId", DeviceInfoUtil.getPushUdid(ResourceUtil.getContext()));
        return new HttpRequest(LncInfoManager.getServerUrlMap().get("pushUrl") + path, params).sendForMap();
    }

    private static boolean register(String path) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("pushType", "GCM");
            // Success is judged only by the HSPResult of the answer, and any exception from the
            // request or parsing yields false.
            return HSPResult.getResult(DOMAIN, post(path, params)).isSuccess();
        } catch (Exception e) {
            Log.e(TAG, "Failure to " + path, e);
            return false;
        }
    }

    public static boolean requestSubscription() {
        return register("/register");
    }

    public static boolean requestUnsubscription() {
        return register("/unregister");
    }

    public static void getAdPushAgreement(HSPMessage.HSPAlertAdPushAgreementCB callback) {
        adPushAgreement("/getAdAgreement", new HashMap<String, String>(), false, callback);
    }

    public static void setAdPushAgreement(boolean adPush, boolean nightAdPush, boolean showResultToast, HSPMessage.HSPAlertAdPushAgreementCB callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("adAgreement", String.valueOf(adPush));
        params.put("nightAdAgreement", String.valueOf(nightAdPush));
        adPushAgreement("/setAdAgreement", params, showResultToast, callback);
    }

    /** Posts to the push server and tells the callback the agreement it keeps, on the UI thread. */
    private static void adPushAgreement(String path, HashMap<String, String> params, final boolean showResultToast,
            final HSPMessage.HSPAlertAdPushAgreementCB callback) {
        // The flags stay null unless the answer was received and read. On failure the callback
        // gets nulls together with a network error result.
        Boolean ad = null;
        Boolean night = null;
        HSPResult result;
        try {
            Map<String, Object> answer = post(path, params);
            result = HSPResult.getResult(DOMAIN, answer);
            // The casts run inside the try. A value that is not a Boolean throws
            // ClassCastException and so reports a network error even though the server did answer.
            ad = (Boolean) answer.get("adAgreement");
            night = (Boolean) answer.get("nightAdAgreement");
        } catch (Exception e) {
            Log.e(TAG, "Failure to " + path, e);
            result = HSPResult.getResult(DOMAIN, HSPUtil.NETWORK_ERROR, "there is something wrong with Network");
        }
        final Boolean fAd = ad;
        final Boolean fNight = night;
        final HSPResult fResult = result;
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                if (showResultToast && fResult.isSuccess()) {
                    // The toast shows only when asked for and on success. A null ad flag counts as
                    // off, since only Boolean.TRUE selects the "on" text.
                    Toast.makeText(ResourceUtil.getContext(), ResourceUtil.getString(Boolean.TRUE.equals(fAd)
                            ? "hsp.push.ad.agreement.on" : "hsp.push.ad.agreement.off"), Toast.LENGTH_SHORT).show();
                }
                callback.onCheckResult(fAd, fNight, fResult);
            }
        });
    }
}
