/*
 * Handles push notifications on the HSP platform. The device's subscription is set through
 * HSPPushManager and its state is kept in preferences. Pushes to other members are posted to the
 * server of the launching info's pushUrl on HSPThreadPoolManager, with the result delivered on the
 * UI thread. The ad push agreement is asked for in a dialog on the UI thread, and the answer is
 * handed to PushBroker on the pool. Sending and subscribing read the member, ticket and game
 * number from HSPCore, so HSPCore.initialize must have run first.
 */
package com.ixrorio.hsp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.push.HSPPushManager;
import com.ixrorio.hsp.push.PushBroker;
import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.PreferenceUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Push notifications: the device's subscription, pushes to other members through the push
 * server (the launching info's pushUrl), and the ad push agreement.
 */
public class HSPMessage {
    private static final String TAG = "HSPMessage";
    private static final String DOMAIN = "HSPMESSAGE";
    /**
     * The preference key holds "Y" or "N"; only setPushNotification writes it.
     */
    private static final String PUSH_ENABLED = "hsp.push.enabled";

    public interface HSPSendPushNotificationCB {
        void onPushNotificationSend(HSPResult result);
    }

    public interface HSPAlertAdPushAgreementCB {
        void onCheckResult(Boolean agreedForAD, Boolean agreedForNightTimeAD, HSPResult result);
    }

    public interface HSPReceivePushNotificationListener {
        void onPushNotificationReceive(Map<String, Object> pushData);
    }

    public static boolean isEnablePushNotification() {
        // A missing preference reads as "N", so this is false until setPushNotification(true)
        // succeeds.
        return "Y".equals(PreferenceUtil.getPreferences().getString(PUSH_ENABLED, "N"));
    }

    /** Subscribes or unsubscribes the device at the push server; the setting is kept when that worked. */
    public static boolean setPushNotification(boolean enable) {
        try {
            HSPPushManager manager = HSPPushManager.getInstance();
            // Subscribing passes the game number as a string; unsubscribing needs only the
            // context.
            boolean done = enable
                    ? manager.requestSubscription(ResourceUtil.getContext(), String.valueOf(HSPCore.getInstance().getGameNo()))
                    : manager.requestUnsubscription(ResourceUtil.getContext());
            // The preference changes only on success; a false answer or a RuntimeException leaves
            // it as it was.
            if (done) {
                PreferenceUtil.savePreference(PUSH_ENABLED, enable ? "Y" : "N");
            }
            return done;
        } catch (RuntimeException e) {
            Log.e(TAG, "Failure to set the push notification", e);
            return false;
        }
    }

    public static void sendPushNotification(long memberNo, String content, Map<String, String> extra, final HSPSendPushNotificationCB callback) {
        final HashMap<String, String> params = new HashMap<String, String>();
        // The sender is the logged-in member with their ticket, read at call time; the memberNo
        // argument becomes the receiver.
        params.put("memberNo", String.valueOf(HSPCore.getInstance().getMemberNo()));
        params.put("ticket", HSPCore.getInstance().getTicket());
        params.put("gameNo", String.valueOf(HSPCore.getInstance().getGameNo()));
        params.put("receiverNo", String.valueOf(memberNo));
        params.put("content", content);
        // extra is sent as a JSON object string; a null extra is sent as "{}".
        params.put("extra", new JSONObject(extra == null ? new HashMap<String, String>() : extra).toString());
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                HSPResult result;
                try {
                    // Posted to the pushUrl server plus "/send". Any exception becomes a
                    // NETWORK_ERROR result.
                    result = HSPResult.getResult(DOMAIN, new HttpRequest(HSPUtil.serverUrl("pushUrl") + "/send", params).sendForMap());
                } catch (Exception e) {
                    Log.e(TAG, "Failure to send the push", e);
                    result = HSPResult.getResult(DOMAIN, HSPUtil.NETWORK_ERROR, "there is something wrong with Network");
                }
                final HSPResult fResult = result;
                // The callback is called on the UI thread on both success and failure, so it must
                // not be null.
                UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onPushNotificationSend(fResult);
                    }
                });
            }
        });
    }

    /** Asks the member for the ad push agreement (day and night) and keeps the answer. */
    public static void alertAdPushAgreement(final Activity activity, final HSPAlertAdPushAgreementCB callback) {
        // The dialog must be built on the UI thread, so the call can come from any thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            public void run() {
                // Shared by the check listener and the OK button: index 0 is the day ad agreement
                // and index 1 the night one. Both start unticked.
                final boolean[] checked = {false, false};
                new AlertDialog.Builder(activity)
                        .setTitle(ResourceUtil.getString("hsp.push.ad.agreement.title"))
                        .setMultiChoiceItems(new String[] {ResourceUtil.getString("hsp.push.ad.agreement.ad"),
                                ResourceUtil.getString("hsp.push.ad.agreement.night")}, checked,
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        checked[which] = isChecked;
                                    }
                                })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK sends the ticked state with showedResultToast set to true.
                                setAdPushAgreement(activity, checked[0], checked[1], true, callback);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel changes nothing and fetches the current agreement
                                // instead, so the callback still gets an answer.
                                // setCancelable(false) below keeps the dialog from being dismissed
                                // without one of the two buttons.
                                getAdPushAgreement(callback);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    public static void setAdPushAgreement(Activity activity, final boolean adPush, final boolean nightAdPush,
            final boolean showedResultToast, final HSPAlertAdPushAgreementCB callback) {
        // PushBroker is called on a pool thread.
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                PushBroker.getInstance().setAdPushAgreement(adPush, nightAdPush, showedResultToast, callback);
            }
        });
    }

    public static void getAdPushAgreement(final HSPAlertAdPushAgreementCB callback) {
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                PushBroker.getInstance().getAdPushAgreement(callback);
            }
        });
    }
}
