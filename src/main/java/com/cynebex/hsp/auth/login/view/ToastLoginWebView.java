package com.cynebex.hsp.auth.login.view;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cynebex.hsp.auth.login.IdpLoginServiceAbstract;
import com.cynebex.hsp.auth.login.LoginUtil;
import com.cynebex.hsp.auth.login.LoginUtilCB;
import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.auth.AuthPageUrlUtil;
import com.ixrorio.hsp.auth.lnc.LncInfoManager;
import com.ixrorio.hsp.core.HSPThreadPoolManager;
import com.ixrorio.hsp.ui.ContentViewContainer;
import com.ixrorio.hsp.ui.HSPUiLauncher;
import com.ixrorio.hsp.ui.HSPUiUri;
import com.ixrorio.hsp.ui.UiThreadUtil;
import com.ixrorio.hsp.util.Log;
import com.ixrorio.hsp.util.StringUtil;

/**
 * The login server's login page in a web view. The page ends on a URL that carries the token and
 * its secret; the view takes them, logs in at the login server with them and closes.
 */
public class ToastLoginWebView extends ContentViewContainer {
    private static final String TAG = "ToastLoginWebView";

    /** The names of the token and its secret in the URL the page ends on. */
    protected String ACCESS_TOKEN_PARAM = "access_token";
    protected String ACCESS_TOKEN_SECRET_PARAM = "access_token_secret";

    private String mLoginType;
    private WebView mWebView;

    public ToastLoginWebView(HSPUiUri uri) {
        super(uri);
    }

    /** The identity provider, from the view's name ("auth.login.ixrorio" gives "ixrorio"). */
    protected void initLoginType(HSPUiUri uri) {
        // Takes the text after the last dot. A name without a dot gives the whole name
        // (lastIndexOf returns -1, and -1 + 1 = 0).
        mLoginType = uri.getName().substring(uri.getName().lastIndexOf('.') + 1);
    }

    protected String getWebUrl() {
        return AuthPageUrlUtil.getToastLoginPageUrl(mLoginType);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate() {
        super.onCreate();
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True keeps the web view from loading a token URL. False lets every other page
                // load normally.
                return takeToken(url);
            }
        });
        setView(mWebView);
        mWebView.loadUrl(getWebUrl());
    }

    /** A URL that carries the token ends the page, and the token logs in. */
    private boolean takeToken(String url) {
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter(ACCESS_TOKEN_PARAM);
        String tokenSecret = uri.getQueryParameter(ACCESS_TOKEN_SECRET_PARAM);
        // A page without a token loads normally. A missing secret is allowed and sent as an empty
        // string.
        if (StringUtil.isEmpty(token)) {
            return false;
        }
        Log.d(TAG, "token received for " + mLoginType);
        // The token and the secret are URL-encoded; mLoginType is appended as it is.
        final String loginUrl = LncInfoManager.getLoginUrlMap().get("toastLoginUrl")
                + "tokenLogin.nhn?agreeYn=N&returnType=JSON&snsCd=" + mLoginType
                + "&token=" + StringUtil.getUrlEncodedString(token)
                + "&tokenSecret=" + StringUtil.getUrlEncodedString(tokenSecret == null ? "" : tokenSecret);
        // loginByOAuthWithTokenUrl blocks on the network, so it runs on the pool instead of the
        // web view's UI thread.
        HSPThreadPoolManager.execute(new Runnable() {
            public void run() {
                LoginUtil.loginByOAuthWithTokenUrl(loginUrl, new LoginUtilCB() {
                    @Override
                    protected void onOAuthLoginListener(HSPResult hspResult) {
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            public void run() {
                                // The views close whether the login worked or not. The waiting
                                // login reads its result from LoginUtil.mResultObj, which is set
                                // before this callback runs.
                                HSPUiLauncher.getInstance().closeAllView();
                            }
                        });
                    }

                    @Override
                    protected void onIdpLogout() {
                        Log.d(TAG, "the login server refused the " + mLoginType + " token");
                    }
                });
            }
        });
        return true;
    }

    @Override
    public void onClose() {
        if (mWebView != null) {
            // Null when onCreate never ran.
            mWebView.destroy();
        }
        // Releases the wait in autoAndManualLogin. Any close, with or without a token, ends that
        // login.
        IdpLoginServiceAbstract.onLoginViewClosed();
        super.onClose();
    }
}
