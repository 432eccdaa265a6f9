/*
 * Stand-in for the T store IAP SDK's IapPlugin (the T store app is not part of this build). It
 * answers on the main thread as the store would: a purchase history gives the validity of each
 * product of its catalogue and leaves an unknown product out, change_product_properties succeeds, and a payment is unpaid (code "9100",
 * the user cancel) unless a test's own call gives the next answer.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class IapPlugin {
    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqId, String code, String msg);
    }

    /** The store's products and their validity in days. */
    private static final Map<String, Integer> catalogue = new HashMap<String, Integer>();
    private static final String UNPAID = "{\"result\":{\"code\":\"9100\",\"message\":\"The user canceled the payment.\"}}";
    private static String mNextPaymentAnswer;
    private static String mNextCommandAnswer;
    private static String mNextPaymentError;
    private static String mNextCommandError;
    private static String mNextRequestId;
    private static boolean mRequestIdGiven;
    private static int mRequests = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    static {
        catalogue.put("gem_100", 30);
        catalogue.put("gem_500", 30);
    }

    public IapPlugin(Context context) {
    }

    /** The content of the next payment's answer, once. */
    public static void answerNextPayment(String content) {
        mNextPaymentAnswer = content;
    }

    /** The content of the next command's answer, once. */
    public static void answerNextCommand(String content) {
        mNextCommandAnswer = content;
    }

    /** The next payment request fails with that error code, once. */
    public static void failNextPayment(String code) {
        mNextPaymentError = code;
    }

    /** The next command request fails with that error code, once. */
    public static void failNextCommand(String code) {
        mNextCommandError = code;
    }

    /** The request id of the next payment, once; null gives no request bundle. */
    public static void answerNextRequestId(String requestId) {
        mNextRequestId = requestId;
        mRequestIdGiven = true;
    }

    public void exit() {
    }

    private void answer(final String requestId, final String content, final String error, final RequestCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                if (error != null) {
                    callback.onError(requestId, error, "The request failed.");
                } else {
                    callback.onResponse(new IapResponse(content));
                }
            }
        });
    }

    public Bundle sendPaymentRequest(String param, RequestCallback callback) {
        String requestId = "req" + (++mRequests);
        if (mRequestIdGiven) {
            requestId = mNextRequestId;
            mRequestIdGiven = false;
        }
        String content = mNextPaymentAnswer != null ? mNextPaymentAnswer : UNPAID;
        mNextPaymentAnswer = null;
        answer(requestId, content, mNextPaymentError, callback);
        mNextPaymentError = null;
        if (requestId == null) {
            return null;
        }
        Bundle request = new Bundle();
        request.putString("req.id", requestId);
        return request;
    }

    public void sendCommandRequest(String request, RequestCallback callback) {
        String content = mNextCommandAnswer;
        mNextCommandAnswer = null;
        try {
            JSONObject command = new JSONObject(request);
            if (content == null && "request_purchase_history".equals(command.getString("method"))) {
                String productId = command.getJSONObject("param").getString("product_id");
                JSONArray products = new JSONArray();
                if (catalogue.containsKey(productId)) {
                    products.put(new JSONObject().put("id", productId).put("validity", catalogue.get(productId)));
                }
                content = new JSONObject().put("result", new JSONObject().put("code", "0000").put("product", products)).toString();
            } else if (content == null) {
                content = "{\"result\":{\"code\":\"0000\",\"message\":\"" + command.getString("method") + " done\"}}";
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a command request: " + request, e);
        }
        answer("cmd" + (++mRequests), content, mNextCommandError, callback);
        mNextCommandError = null;
    }
}
