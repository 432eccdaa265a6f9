/*
 * Web login view for the "ixrorio" page: it builds the page URL and sets the names of the token
 * parameters inherited from ToastLoginWebView.
 */
package com.obdano.hsp.auth.hanlogin.view;

import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.util.Log;
import com.cynebex.hsp.auth.login.view.ToastLoginWebView;

/**
 * 한게임 (toast) <br> 로그인 .
 */

public class IxrorioLoginView extends ToastLoginWebView {
	private static final String TAG = "IxrorioLoginView";

	public IxrorioLoginView(HSPUiUri hspUri) {
		super(hspUri);
		Log.d(TAG, "IxrorioLoginView");
		initLoginType(hspUri);
	    // These are assigned after super(hspUri) returns, so code run inside that constructor
	    // still sees the earlier values.
	    ACCESS_TOKEN_PARAM = "token";
	    ACCESS_TOKEN_SECRET_PARAM = "tokenSecret";
	}

	@Override
	protected String getWebUrl() {
		String url = AuthPageUrlUtil.getToastLoginPageUrl("ixrorio") + "&agreeYn=N";
		Log.d(TAG, "getWebUrl : " + url);
		return url;
	}
}
