package com.cynebex.hsp.auth.login;

import java.util.HashMap;

/**
 * The login services of the identity providers, by provider name.
 */
public class ToastLoginService {
    public static final HashMap<String, IdpLoginServiceAbstract> mIdpLoginMap = new HashMap<String, IdpLoginServiceAbstract>();
}
