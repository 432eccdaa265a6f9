package com.cynebex.hsp.auth.login;

import com.ixrorio.hsp.HSPResult;

/**
 * Told how a token login at the login server ended.
 */
public abstract class LoginUtilCB {
    /** The login ended; the result says how. */
    protected abstract void onOAuthLoginListener(HSPResult hspResult);

    /** The login server refused the identity provider's token: the provider's session ends too. */
    protected abstract void onIdpLogout();
}
