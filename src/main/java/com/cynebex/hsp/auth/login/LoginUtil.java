package com.cynebex.hsp.auth.login;

import com.ixrorio.hsp.HSPCore;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.cgp.request.HttpRequest;
import com.ixrorio.hsp.util.Log;

import java.util.Map;

public class LoginUtil {
    private static final String TAG = "LoginUtil";
    public static final String DOMAIN = "LOGIN";
    public static final int LOGIN_FAILED = 0x10001;

    /** The result of the last login, with a detail of how far it came. */
    public static HSPResult mResultObj = HSPResult.getResult(DOMAIN, LOGIN_FAILED, "not logged in");

    /**
     * Logs in at the login server with an identity provider's token (a URL of the launching
     * info's toastLoginUrl). On success HSPCore is online with the member and ticket of the answer.
     * Blocks: call it off the UI thread.
     */
    public static void loginByOAuthWithTokenUrl(String url, LoginUtilCB callback) {
        HSPResult result;
        try {
            Map<String, Object> answer = new HttpRequest(url, null).sendForMap();
            result = HSPResult.getResult(DOMAIN, answer);
            if (result.isSuccess()) {
                // The casts assume memberNo is a Long and ticket a String. Any other type throws
                // ClassCastException, which the catch below reports as the network failure.
                HSPCore.getInstance().setOnline((Long) answer.get("memberNo"), (String) answer.get("ticket"));
            }
        } catch (Exception e) {
            Log.e(TAG, "token login failed", e);
            result = HSPResult.getResult(DOMAIN, LOGIN_FAILED, "there is something wrong with Network");
        }
        // Stored before the callbacks so that a callback closing the view lets autoAndManualLogin
        // read this result.
        mResultObj = result;
        // On a failure, onIdpLogout always runs before onOAuthLoginListener.
        if (!result.isSuccess()) {
            callback.onIdpLogout();
        }
        callback.onOAuthLoginListener(result);
    }
}
