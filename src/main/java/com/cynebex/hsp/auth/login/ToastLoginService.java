package com.cynebex.hsp.auth.login;

import android.app.Activity;

import com.ixrorio.hsp.HSPResult;

import java.util.HashMap;

/**
 * The login services of the identity providers, by provider name.
 */
public class ToastLoginService {
    /**
     * Keyed by the provider name passed to login. An unregistered name gives the failure result
     * below instead of throwing.
     */
    public static final HashMap<String, IdpLoginServiceAbstract> mIdpLoginMap = new HashMap<String, IdpLoginServiceAbstract>();

    /** Logs in through the provider's login service. Blocks: call it off the UI thread. */
    public static HSPResult login(Activity activity, String oAuthProvider) {
        IdpLoginServiceAbstract service = mIdpLoginMap.get(oAuthProvider);
        if (service == null) {
            return HSPResult.getResult(LoginUtil.DOMAIN, LoginUtil.LOGIN_FAILED, "no login service for " + oAuthProvider);
        }
        // The service's login may block, as autoAndManualLogin does.
        return service.login(activity, oAuthProvider);
    }
}
