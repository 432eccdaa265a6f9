/*
 * Forwards a URI under the launching info's webClientUrl to HttpRequest with the member number and
 * ticket, on the thread pool, and hands the raw answer body back to the game on the UI thread.
 * isSupportedURI gates process, and a refused URI is answered at once without any request.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;

import java.util.HashMap;

/**
 * Calls the platform's web API (the launching info's webClientUrl) for the member.
 */
public class HSPWebClient {
    private static final String TAG = "HSPWebClient";
    private static final String DOMAIN = "HSPWEBCLIENT";
    /**
     * Same number as HSPUtil's ADDRESS_BOOK_ERROR; the HSPWEBCLIENT domain of the result tells
     * them apart.
     */
    static final int UNSUPPORTED_URI = 0x10004;

    public interface HSPWebClientCB {
        void onResult(String resultStr, HSPResult result);
    }

    /** Whether the URI is one of the platform's web API. */
    public static boolean isSupportedURI(String uri) {
        String base = HSPUtil.serverUrl("webClientUrl");
        // The slash is required: with base B, "B/x" passes but "B" alone or "Bx" does not; the
        // answer is also false until the launching info is loaded.
        return uri != null && base != null && uri.startsWith(base + "/");
    }

    /** Calls the URI with the member's ticket and gives back the answer's body. */
    public static void process(final String uri, final HSPWebClientCB callback) {
        if (!isSupportedURI(uri)) {
            // The refusal is delivered synchronously on the calling thread, with a null body.
            callback.onResult(null, HSPResult.getResult(DOMAIN, UNSUPPORTED_URI, "not supported : " + uri));
            return;
        }
        // Built on the calling thread, so member and ticket are those at the time of the call, not
        // when the pool runs the task.
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("memberNo", String.valueOf(HSPCore.getInstance().getMemberNo()));
        params.put("ticket", HSPCore.getInstance().getTicket());
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                String body = null;
                HSPResult result;
                try {
                    body = new HttpRequest(uri, params).send();
                    result = HSPResult.getSuccessResult(DOMAIN);
                } catch (Exception e) {
                    Log.e(TAG, "Failure to process " + uri, e);
                    // Any failure reuses HSPUtil's NETWORK_ERROR under this class's domain, with
                    // the exception message and a null body; the body is never parsed, so an error
                    // code inside it still comes back as success.
                    result = HSPResult.getResult(DOMAIN, HSPUtil.NETWORK_ERROR, e.getMessage());
                }
                final String fBody = body;
                final HSPResult fResult = result;
                UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onResult(fBody, fResult);
                    }
                });
            }
        });
    }
}
