package com.obdano.hsp.auth.hanlogin;

import android.app.Activity;
import android.content.Context;

import com.ixrorio.hsp.HSPOAuthProvider;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.ui.HSPUiFactory;
import com.ixrorio.hsp.util.Log;
import com.obdano.hsp.auth.hanlogin.view.IxrorioLoginView;
import com.cynebex.hsp.auth.login.IdpLoginServiceAbstract;
import com.cynebex.hsp.auth.login.ToastLoginService;

/**
 * Login provider for the Ixrorio identity provider; the actual login flow is inherited from the
 * base class.
 */
public final class IxrorioLoginService extends IdpLoginServiceAbstract {
	private static final String TAG = "IxrorioLoginService";
	
	@Override
	public void initialize(Context context) {
		Log.d(TAG, "initialize");
		// The URI "auth.login.ixrorio" must be registered before any login opens it, or the UI
		// factory cannot build IxrorioLoginView.
		HSPUiFactory.registerUiUri("auth.login.ixrorio", IxrorioLoginView.class.getName(), "_gnbShow=false&_history=false&_topbarShow=true");
		// Registers under the provider name, so lookups by that name resolve to this instance.
		ToastLoginService.mIdpLoginMap.put(HSPOAuthProvider.IXRORIO.getName(), this);
	}

	@Override
	public HSPResult login(Activity activity, String oAuthProvider) {
		Log.d(TAG, "login : oAuthProvider : " + oAuthProvider);
		return  autoAndManualLogin(activity, oAuthProvider);
	}
}
